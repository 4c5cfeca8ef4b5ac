/*
 * Drives a party picker inside a given container: it finds the list, dropdown and current-party
 * label, fills the list from a cursor and toggles the dropdown. Choosing a party sets the label
 * and, if a Cart is set, stores the party id and state in CartPreferences and on the cart, marks
 * the cart for refresh and calls the refresh listener. When party planning is off the party row is
 * hidden. setCart should precede setParties(Cursor) so the current party can be matched.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.adapter.DynamicPartiesAdapter;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.PartyItem;
import com.nordenia.stencil.lib.ui.gallery3d.utils.Utils;

public class Party {

	private Context mContext;
	private Cart mCart;

	private View viewParent;
	
	private ListView mListParties;
	private LinearLayout mLinearDialogParties;
	private TextView mLabCurrentParty;

	private DynamicPartiesAdapter mDynamicPartiesAdapter;
	private DynamicCatalogListFragment.RefreshCartListContentListener mRefreshCartsListListener;
	
	public void setCart(Cart mCart) {
		this.mCart = mCart;
	}
	
	public void setRefreshCartsListListener(
			DynamicCatalogListFragment.RefreshCartListContentListener mRefreshCartsListListener) {
		this.mRefreshCartsListListener = mRefreshCartsListListener;
	}

	/**
	 * A null container leaves every view lookup null, so the list is not wired.
	 */
	public Party(Context context, RelativeLayout relativeContainer){
		this.mContext = context;
		setParties(relativeContainer);
	}
	
	private void setParties(RelativeLayout relativeContainer) {
		setContentView(relativeContainer);
		
		mListParties = (ListView) viewById(R.id.stencil__list_carts_parties);
		mLinearDialogParties = (LinearLayout) viewById(R.id.stencil__linear_dialog_parties);
		mLabCurrentParty = (TextView) viewById(R.id.stencil_lab_current_party);
		
		mDynamicPartiesAdapter = new DynamicPartiesAdapter(mContext, null);
		
		if (mListParties != null) {
			mListParties.setAdapter(mDynamicPartiesAdapter);
			mListParties.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Reads the PartyItem from the row view's tag, not from the adapter position.
					PartyItem partyItem = (PartyItem) view.getTag();
					showParties();
					
					mLabCurrentParty.setText(partyItem.getName());

					// With no cart set, a choice only changes the label and closes or opens the
					// dropdown.
					if (mCart != null) {
						CartPreferences.setPartyId(mContext, partyItem.getPartyId());
						CartPreferences.setPartyState(mContext, partyItem.getState());

						mCart.setPartyId(partyItem.getPartyId());
						mCart.setPartyState(partyItem.getState());
						mCart.setRefreshCart(true);
						if (mRefreshCartsListListener != null) {
							mRefreshCartsListListener.refreshCartList();
						}
					}		

				}
			});
		}

		LinearLayout linearParties = (LinearLayout) viewById(R.id.stencil__linear_parties);
		if (Utils.hasPP(mContext)) {
			if (linearParties != null) {
				linearParties.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showParties();
					}
				});  
			}
		} else {
			if (linearParties != null) {
				linearParties.setVisibility(View.GONE);                
			}
		}
	}
	

	
	// Shows the name of the cart's party in the current party label
	private void setCurrentParty() {

		if (mCart != null){
			Cursor cursor = mDynamicPartiesAdapter.getCursor();

			// Scans from the cursor's current position; column 1 is compared with the cart's party
			// id, and if several rows match the last one's name stays on the label.
			while(cursor.moveToNext()) {
				String partyID = cursor.getString(1);
				if (partyID.equals(mCart.getPartyId())) {
					PartyItem partyItem = PartyItem.initWithCursor(cursor);
					mLabCurrentParty.setText(partyItem.getName());
				}
			}
		}

	}
	
	private void showParties() {
		// isShown is false when the dropdown or any ancestor is hidden, so the toggle then makes
		// it visible.
		if (mLinearDialogParties.isShown()) {
			mLinearDialogParties.setVisibility(View.GONE);
		} else {
			mLinearDialogParties.setVisibility(View.VISIBLE);
		}
	}
	
	public void closeParties() {
		mLinearDialogParties.setVisibility(View.GONE);
	}
	
	/**
	 * Swaps the adapter's cursor, then relabels the current party; the list is hidden when the new
	 * cursor has no rows.
	 */
	public void setParties(Cursor parties) {
		if (mDynamicPartiesAdapter != null) {
			mDynamicPartiesAdapter.swapCursor(parties);
			setCurrentParty();
		}
		
		if (parties.getCount() > 0) {
			mListParties.setVisibility(View.VISIBLE);
		} else {
			mListParties.setVisibility(View.GONE);
		}
	}

    private void setContentView(View view) {
        if (view != null) {
            this.viewParent = view;
        }
    }

    private View viewById(int id) {
        return viewParent != null ? viewParent.findViewById(id) : null;
    }
}
