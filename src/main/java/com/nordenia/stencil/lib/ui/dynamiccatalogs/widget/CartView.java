/*
 * Shows one cart as a vertical block with its name, its total split into an amount and cents, and
 * a buyer-type badge for host carts. Both set and initWithObject fill the same child views found
 * once in the constructor; set can also hide the price, while initWithObject always writes it.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

public class CartView extends LinearLayout {

    private TextView tvCartName;
    private TextView tvCentsTitle;
    private TextView tvTotal;
    private TextView tvCents;
    private LinearLayout buyerTypeLinearlayout;

	public CartView(Context context) {
		super(context);
		inflate(context, R.layout.stencil__view_cart, this);
		// Have our children laid-out vertically
		setOrientation(LinearLayout.VERTICAL);
        tvCartName = (TextView) findViewById(R.id.stencil__dynamic_cart_name);
        tvCentsTitle = (TextView) findViewById(R.id.stencil__dynamic_catalog_cents);
        tvTotal = (TextView) findViewById(R.id.stencil__dynamic_cart_total);
        tvCents = (TextView) findViewById(R.id.stencil__dynamic_cart_total_cents);
        buyerTypeLinearlayout = (LinearLayout) findViewById(R.id.stencil__dynamic_catalog_buyer_type);
	}
	
	/**
	 * NumberUtils.getDecimalNumberParts splits the total: index 0 is shown as the amount and index
	 * 1 as the cents. When hidePriceCatalog is true, the price views are hidden and their text is
	 * left unchanged.
	 */
	public void set(String cartName, String total,  boolean hidePriceCatalog, String customerType) {
		
		String[] totalParts = NumberUtils.getDecimalNumberParts(total);
		String amount = totalParts[0];
		String cents = totalParts[1];
		
		if (hidePriceCatalog) {
			tvCentsTitle.setVisibility(View.GONE);
			tvTotal.setVisibility(View.GONE);
			tvCents.setVisibility(View.GONE);
		} else {
			tvCentsTitle.setVisibility(View.VISIBLE);
			tvTotal.setVisibility(View.VISIBLE);
			tvCents.setVisibility(View.VISIBLE);

			tvTotal.setText(amount);
			tvCents.setText(cents);
		}


        if(cartName != null && cartName.length() > 0) {
            String tagTitle = "-";
            // The title stops one character before the first "-", which drops the space in front
            // of it. "Ana - Host" has its dash at index 4 and gives "Ana". A dash at index 0 keeps
            // the whole name.
            int index = cartName.indexOf(tagTitle);
            String title = cartName;
            if(index > 0) {
                title = cartName.substring(0, index - 1);
            }
            tvCartName.setText(title.trim());
        }

        // The badge is filled only for the exact value "Host"; other types leave the layout as it
        // was.
        if(customerType.equals("Host")) {
            CustomerTypes.fillBuyerTypeLinearlayout(buyerTypeLinearlayout, customerType);
        }
	}


    /**
     * Sets the total and name the same way as set, but never changes the visibility of the price
     * views, and takes host status from isHostCart.
     */
    public void initWithObject(CartItem cartItem){

        String[] totalParts = NumberUtils.getDecimalNumberParts(cartItem.getTotal());
        String amount = totalParts[0];
        String cents = totalParts[1];
        tvTotal.setText(amount);
        tvCents.setText(cents);
        String cartName = cartItem.getName();
        if(cartName != null && cartName.length() > 0) {
            String tagTitle = "-";
            int index = cartName.indexOf(tagTitle);
            String title = cartName;
            if(index > 0) {
                title = cartName.substring(0, index - 1);
            }
            tvCartName.setText(title.trim());
        }

        if(cartItem.isHostCart()) {
            CustomerTypes.fillBuyerTypeLinearlayout(buyerTypeLinearlayout, "Host");
        }

    }
}
