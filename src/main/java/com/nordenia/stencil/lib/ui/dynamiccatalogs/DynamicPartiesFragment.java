/*
 * Lists parties from a cursor and, when one is tapped, makes that party current in both
 * CartPreferences and the shared Cart. The constructor stores the cursor and Cart, the adapter is
 * attached once the activity exists, a tap writes the party state and selects tab 1, and the close
 * button pops the back stack and selects tab 2.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.adapter.DynamicPartiesAdapter;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.PartyItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.DynamicOrderItem;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;

public class DynamicPartiesFragment extends BaseFragment implements DynamicOrderItem.OnItemPartyClickListener {

    /**
     * With the no-argument constructor both fields stay null, so no list is built and taps change
     * nothing.
     */
    public static DynamicPartiesFragment newInstance(Cursor cursor, Cart cart) {
        DynamicPartiesFragment f = new DynamicPartiesFragment(cursor, cart);
        return f;
    }

    private ListView mListParties;
    private Cursor mCursor;
    private Cart mCart;
    private DynamicPartiesAdapter mDynamicPartiesAdapter;

    public DynamicPartiesFragment() {}

    public DynamicPartiesFragment(Cursor cursor, Cart cart) {
        this.mCursor = cursor;
        this.mCart = cart;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_dynamic_parties, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListParties = (ListView) view.findViewById(R.id.stencil__parties_main_list);

        view.findViewById(R.id.stencil_img_close_fragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created only when a cursor was supplied.
        if(mCursor != null){
            mDynamicPartiesAdapter = new DynamicPartiesAdapter(getContext(), mCursor, this);
            mListParties.setAdapter(mDynamicPartiesAdapter);
        }
    }

    /**
     * Must run while attached, since it reaches the activity's fragment manager without checking.
     */
    private void closeFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStackImmediate();
        if (mCart != null) {
            mCart.setTabSelected(2);
        }
    }

    @Override
    public void onItemPartyClick(PartyItem partyItem) {
        // The tap is ignored unless Cart has a refresh-carts-list listener.
        if(mCart != null && mCart.getRefreshCartsListListener() != null){

            CartPreferences.setPartyId(getContext(), partyItem.getPartyId());
            CartPreferences.setPartyState(getContext(), partyItem.getState());

            // Stored on Cart, the same ID is also kept in preferences above; setStatusParty(true)
            // matters because DynamicOrdersFragment.onCreateCart auto-selects a cart only while
            // Cart.isStatusParty() is false.
            mCart.setPartyId(partyItem.getPartyId());
            mCart.setPartyState(partyItem.getState());
            mCart.setOrderId("");
            mCart.setRefreshCart(true);
            mCart.setStatusParty(true);
            // Tab 1 is selected only after party, order and refresh state are all set on Cart.
            mCart.setTabSelected(1);
        }
    }

}
