/*
 * Shows a cart entry with its name, an optional price split into an amount and cents, and a
 * buyer-type badge. It can also act as a drop target through setDragListeners.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

public class CartsView extends LinearLayout {

    private TextView tvCartName;
    private TextView tvCentsTitle;
    private TextView tvTotal;
    private TextView tvCents;
    private LinearLayout buyerTypeLinearlayout;

	public CartsView(Context context) {
		super(context);
		inflate(context, R.layout.stencil__view_dynamiccatalog_cart, this);
		// Have our children laid-out vertically
		setOrientation(LinearLayout.VERTICAL);
        tvCartName = (TextView) findViewById(R.id.stencil__dynamic_cart_name);
        tvCentsTitle = (TextView) findViewById(R.id.stencil__dynamic_catalog_cents);
        tvTotal = (TextView) findViewById(R.id.stencil__dynamic_cart_total);
        tvCents = (TextView) findViewById(R.id.stencil__dynamic_cart_total_cents);
        buyerTypeLinearlayout = (LinearLayout) findViewById(R.id.stencil__dynamic_catalog_buyer_type);
	}
	
	/**
	 * The name is shown unchanged, and the badge layout is filled for every buyer type, not only
	 * for hosts. When hidePriceCatalog is true, the price views are hidden and their old text is
	 * kept.
	 */
	public void set(String name, String total,  boolean hidePriceCatalog, String buyerType) {
		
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
		
		tvCartName.setText(name);

        CustomerTypes.fillBuyerTypeLinearlayout(buyerTypeLinearlayout, buyerType);
	}
    
    
    /**
     * The TargetApi annotation marks this method for API level 11 (Honeycomb), the level that
     * introduced drag listeners on views.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setDragListeners(View.OnDragListener listener) {
	    setOnDragListener(listener);
	}
    

}
