/*
 * Shows a party row with its name, its date (read from the party's JSON data) and the number of
 * carts stored for that buyer and party. initView fills the row and stores the PartyItem as the
 * view's tag. getCountCart queries the carts content provider at once on the calling thread each
 * time it runs.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.PartyItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;

public class CatalogOrderItem extends LinearLayout {

	private TextView mLabName;
	private TextView mLabDate;
	private TextView mLabCountItems;

	private LinearLayout mLinearContainer;

	private OnItemCartClickListener onItemCartClickListener;

	public void setOnItemCartClickListener(OnItemCartClickListener cart) {
		onItemCartClickListener = cart;
	}

	private OnItemPartyClickListener onItemPartyClickListener;

	public void setOnItemPartyClickListener(OnItemPartyClickListener party) {
		onItemPartyClickListener = party;
	}

    /**
     * One Gson instance is reused to parse each party's JSON data.
     */
    protected final Gson gson = new Gson();

	public CatalogOrderItem (Context context) {
		super(context);
		inflate(context, R.layout.stencil__view_catalog_item, this);

		setOrientation(LinearLayout.HORIZONTAL); //Default for Android

		mLabName = (TextView) findViewById(R.id.stencil__lab_single_orders);
		mLabDate = (TextView) findViewById(R.id.stencil__lab_date);
		mLabCountItems = (TextView) findViewById(R.id.stencil__lab_count_carts);
	}

    /**
     * A party id other than "0" requires getJsonData to parse as a PartyPojo; PartyDate is shown
     * as it is stored.
     */
    public void initView(final PartyItem partyItem) {
        mLabName.setText(partyItem.getName());
        // Party id "0" has no party date to show
        if(partyItem.getPartyId().equals("0")) {
            mLabDate.setVisibility(GONE);
        } else {
            mLabDate.setVisibility(VISIBLE);
            PartyPojo partyPojo = gson.fromJson(partyItem.getJsonData(), PartyPojo.class);
            mLabDate.setText(partyPojo.PartyDate);
        }

        // The cart count fills a format placeholder in the stencil__catalog_list_cart string
        // resource.
        String count = getContext().getString(R.string.stencil__catalog_list_cart, getCountCart(partyItem.getSubscriberId(), partyItem.getPartyId()));
        mLabCountItems.setText(count);
        setTag(partyItem);

    }



    /**
     * This is a plain cast, so passing any view that is not a CatalogOrderItem throws
     * ClassCastException.
     */
    public static CatalogOrderItem getFromView(View view) {
        return (CatalogOrderItem) view;
    }

    public interface OnItemCartClickListener{
        public void onItemCartClick(CartItem item);
    }

    public interface OnItemPartyClickListener{
        public void onItemPartyClick(PartyItem item);
    }

    /**
     * Counts the carts rows whose buyer and party_id both match. A null cursor gives 0, and the
     * cursor is closed once its size has been read.
     */
    private int getCountCart(String buyer, String partyId){
        StencilContentUri contentUri = new StencilContentUri(getContext());
        String selection = "buyer=? AND party_id=?";
        Cursor cursor = getContext().getContentResolver().query(contentUri.getCartsUri(), CartsQuery.PROJECTION, selection, new String[]{buyer, partyId}, null);
        int count = 0;
        if(cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

}
