/*
 * Shows a list of carts from a cursor and lets the user close the list or ask the given Cart to
 * open its create-cart flow. The two-argument constructor registers the fragment as the Cart's
 * create-cart listener, so every cursor that Cart delivers arrives in onCreateCart. There the
 * cursor is swapped into the adapter and, unless Cart is in party status, one row is chosen as the
 * current cart, saved to CartPreferences and Cart, and the fragment closes itself through a queued
 * handler message. Closing pops the back stack and selects tab 2 on Cart. The title comes from a
 * parties provider lookup by the Cart's party ID.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.adapter.DynamicOrdersAdapter;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.DynamicOrderItem;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;

public class DynamicOrdersFragment extends BaseFragment implements View.OnClickListener,
        Cart.OnCreateCartListener, DynamicOrderItem.OnItemCartClickListener{

    /**
     * Read only in onClick, to fetch the discriminators for the Cart's catalog ID that go to the
     * create-cart flow.
     */
    @Inject
    private AuthenticatorService mAuthenticatorService;

    /**
     * The no-argument constructor leaves mCursor and mCart null, so no adapter is built, no title
     * is set and the create button does nothing.
     */
    public static DynamicOrdersFragment newInstance(Cursor cursor, Cart cart) {
        DynamicOrdersFragment f = new DynamicOrdersFragment(cursor, cart);
        return f;
    }

    private ListView mListCarts;
    private TextView mLabTittle;
    /**
     * Message code that the handler below treats as a request to close this fragment.
     */
    final int WHAT = 1;
    private Cursor mCursor;
    private Cart mCart;
    private DynamicOrdersAdapter mDynamicOrdersAdapter;

    public DynamicOrdersFragment() {}

    public DynamicOrdersFragment(Cursor cursor, Cart cart) {
        this.mCursor = cursor;
        this.mCart = cart;
        // cart must be non-null here because the listener is set on it directly; this registration
        // is what routes new cursors to onCreateCart.
        mCart.setOnCreateCartListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_dynamic_orders, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListCarts = (ListView) view.findViewById(R.id.stencil__orders_main_list);
        view.findViewById(R.id.stencil_img_close_fragment).setOnClickListener(this);
        view.findViewById(R.id.stencil_img_create_cart_fragment).setOnClickListener(this);

        mLabTittle = (TextView) view.findViewById(R.id.stencil__lab_title_fragment);
        if (mCart != null) mLabTittle.setText(getTittleFragment(mCart.mPartyId));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mDynamicOrdersAdapter stays null when no cursor was given, and onCreateCart checks for
        // that before swapping.
        if(mCursor != null){
            mDynamicOrdersAdapter = new DynamicOrdersAdapter(getContext(), mCursor, 0, this);
            mListCarts.setAdapter(mDynamicOrdersAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.stencil_img_close_fragment) {
            closeFragment();
        } else if (id == R.id.stencil_img_create_cart_fragment && mCart != null) {
            // Runs only when a Cart is present and passes false, the catalog's discriminators and
            // null to the Cart's create-cart flow.
            mCart.openCreateCart(false, mAuthenticatorService.getDiscriminators(
                    mCart.getCatalogId()), null);
        }
    }

    /**
     * The back stack is popped only while attached, but tab 2 is set on Cart either way.
     */
    private void closeFragment() {
        if(getActivity() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.popBackStackImmediate();
        }

        if (mCart != null) mCart.setTabSelected(2);
    }

    @Override
    public void onCreateCart(Cursor cursor) {
        // the loader closes the cursor this fragment was made with once it delivers this one
        mCursor = cursor;
        // only while the list is shown: once closed it no longer picks the cart that the catalog's reloads deliver first
        if(mDynamicOrdersAdapter != null && isAdded()){
            mDynamicOrdersAdapter.swapCursor(cursor);

            // A row is picked only if the cursor has a first row and Cart is not in party status;
            // otherwise the list just shows the new cursor.
            if(cursor != null
                    && cursor.moveToPosition(0)
                    && !mCart.isStatusParty()){
                // Column 11 of the first row chooses the row to select. For example, a value of 1
                // selects row 1 (the second row), and if that row is missing nothing is chosen;
                // any other value selects row 0.
                int isHost = cursor.getInt(11);
                if(isHost == 1){
                    if(cursor.moveToPosition(1)) {

                        CartItem cartItem = CartItem.initWithCursor(cursor);

                        if (mCart != null && cartItem != null) {

                            if (getActivity() != null) {
                                // The chosen ID is written both to CartPreferences and to Cart so
                                // that the two hold the same order.
                                CartPreferences.setOrderId(getActivity(), cartItem.getId());
                            }

                            mCart.setOrderId(cartItem.getId());
                            mCart.setCurrentCartSelected(cartItem);
                            // Closing is queued on the handler, so closeFragment runs on a later
                            // pass of its looper rather than inside this callback.
                            handler.sendEmptyMessage(WHAT);
                        }
                    }
                }else{
                    if(cursor.moveToPosition(0)) {

                        CartItem cartItem = CartItem.initWithCursor(cursor);

                        if (mCart != null && cartItem != null) {

                            if (getActivity() != null) {
                                CartPreferences.setOrderId(getActivity(), cartItem.getId());
                            }

                            mCart.setOrderId(cartItem.getId());
                            mCart.setCurrentCartSelected(cartItem);
                            handler.sendEmptyMessage(WHAT);
                        }
                    }
                }
            }
        }
    }

    /**
     * Bound to the looper of the thread that builds the fragment; messages other than WHAT are
     * ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT) {
                closeFragment();
            }
        }
    };

    /**
     * Stores the tapped cart the same way onCreateCart does, but leaves the fragment open.
     */
    @Override
    public void onItemCartClick(CartItem cartItem) {
        if(mCart != null){
            CartPreferences.setOrderId(getContext(), cartItem.getId());
            mCart.setOrderId(cartItem.getId());
            mCart.setCurrentCartSelected(cartItem);
        }
    }

    /*
    Get tittle fragment
     */
    private String getTittleFragment(String mPartyId){
        Cursor cursor;
        StencilContentUri contentUri = new StencilContentUri(getContext());
        Uri uri = contentUri.getPartiesUri();
        String WHERE = "party_id=?";

        cursor = getContext().getContentResolver().query(uri, null, WHERE, new String[]{mPartyId}, null);

        String name = "";
        if(cursor != null){
            while(cursor.moveToNext()){
                if(cursor.getString(1).equals("0")){
                    name = cursor.getString(4);
                }else{
                    name = String.format("%s's party", cursor.getString(4));
                }
            }
            cursor.close();
        }
        return name;
    }

}
