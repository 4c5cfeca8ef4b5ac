/*
 * Fills one list row either from a single cart or from a party that groups several carts. Both
 * initView overloads set the name, an amount and cents pair, and a count, then make the container
 * clickable. The cart form counts that cart's items and shows a host badge. The party form adds up
 * the totals of the party's carts and counts them. The three private helpers each run a
 * content-provider query at once and close the cursor before returning.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.PartyItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

public class DynamicOrderItem extends LinearLayout {

	private TextView mLabName;
	private TextView mLabPrice;
	private TextView mLabCents;
	private TextView mLabCountItems;

	private LinearLayout mLinearContainer;
    private LinearLayout buyerTypeLinearlayout;

	/**
	 * The listeners are read at click time, so a listener set after initView still receives
	 * clicks. A click with no listener set does nothing.
	 */
	private OnItemCartClickListener onItemCartClickListener;

	public void setOnItemCartClickListener(OnItemCartClickListener cart) {
		onItemCartClickListener = cart;
	}

	private OnItemPartyClickListener onItemPartyClickListener;

	public void setOnItemPartyClickListener(OnItemPartyClickListener party) {
		onItemPartyClickListener = party;
	}


	public DynamicOrderItem (Context context) {
		super(context);

		inflate(context, R.layout.stencil__view_item_cart_list, this);

		setOrientation(LinearLayout.HORIZONTAL); //Default for Android

		mLabName = (TextView) findViewById(R.id.stencil_lab_name_cart);
		mLabPrice = (TextView) findViewById(R.id.stencil__lab_cart_total_price);
		mLabCents = (TextView) findViewById(R.id.stencil__lab_cart_total_cents);
		mLabCountItems= (TextView) findViewById(R.id.stencil__lab_cart_count_items);
		mLinearContainer = (LinearLayout) findViewById(R.id.stencil__linear_container);
        buyerTypeLinearlayout = (LinearLayout) findViewById(R.id.stencil__dynamic_catalog_buyer_type);
	}

    /**
     * A null cartItem leaves the row unchanged and does not attach a click handler.
     */
    public void initView(final CartItem cartItem)
    {
        if(cartItem != null) {
            mLabName.setText(cartItem.getName());

            String[] totalParts = NumberUtils.getDecimalNumberParts(cartItem.getTotal());
            String amount = totalParts[0];
            String cents = totalParts[1];

            mLabPrice.setText(amount);
            mLabCents.setText(cents);
            // The item count fills a placeholder in the stencil__catalog_list_item string
            // resource.
            String count = getContext().getString(R.string.stencil__catalog_list_item, getCountItem(cartItem.getId()));
            mLabCountItems.setText(count);

            // Only the exact buyer type "Host" fills the badge; other types leave it untouched.
            if(cartItem.getBuyerType().equals("Host")) {
                CustomerTypes.fillBuyerTypeLinearlayout(buyerTypeLinearlayout, cartItem.getBuyerType());
            }

            // The listener is attached to mLinearContainer, not to this view, so only clicks on
            // the container reach the listener.
            mLinearContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemCartClickListener != null)
                        onItemCartClickListener.onItemCartClick(cartItem);
                }
            });
        }
    }

    public void initView(final PartyItem partyItem) {
        mLabName.setText(partyItem.getName());

        // The party's price is not stored on the item; it is derived by summing its carts in
        // getTotalCart before it is split into an amount and cents.
        String[] totalParts = NumberUtils.getDecimalNumberParts(getTotalCart(partyItem.getSubscriberId(), partyItem.getPartyId()));
        String amount = totalParts[0];
        String cents = totalParts[1];

        mLabPrice.setText(amount);
        mLabCents.setText(cents);

        String count = getContext().getString(R.string.stencil__catalog_list_cart, getCountCart(partyItem.getSubscriberId(), partyItem.getPartyId()));
        mLabCountItems.setText(count);

        mLinearContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onItemPartyClickListener != null)
                    onItemPartyClickListener.onItemPartyClick(partyItem);
            }
        });

    }


    /**
     * Counts the rows of the cart-items table that belong to one cart_id; a null cursor gives 0.
     */
    private int getCountItem(String cart){
        StencilContentUri contentUri = new StencilContentUri(getContext());
        String selection = "cart_id=?";
        Cursor cursor = getContext().getContentResolver().query(contentUri.getCartItemsUri(), CartItemsQuery.PROJECTION, selection, new String[]{cart}, null);
        int count = 0;
        if(cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    /**
     * Counts the carts for a buyer and party pair by reading the cursor's size, without reading
     * any columns.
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

    /**
     * Adds up the TOTAL column of each matching cart as a double, so each value must parse as a
     * number. Totals of 12.5 and 7.25 give "19.75", and a party with no carts gives "0.0".
     */
    private String getTotalCart(String buyer, String partyId){
        StencilContentUri contentUri = new StencilContentUri(getContext());
        String selection = "buyer=? AND party_id=?";
        Cursor cursor = getContext().getContentResolver().query(contentUri.getCartsUri(), CartsQuery.PROJECTION, selection, new String[]{buyer, partyId}, null);
        double total = 0;

        if(cursor != null) {

            while(cursor.moveToNext()){
                total += Double.parseDouble(cursor.getString(CartsQuery.TOTAL));
            }

            cursor.close();
        }

        return String.valueOf(total);
    }


    /**
     * This is a direct cast, so any other view type throws ClassCastException.
     */
    public static DynamicOrderItem getFromView(View view) {
        return (DynamicOrderItem) view;
    }

    public interface OnItemCartClickListener{
        public void onItemCartClick(CartItem item);
    }

    public interface OnItemPartyClickListener{
        public void onItemPartyClick(PartyItem item);
    }
}
