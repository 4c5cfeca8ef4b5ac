/*
 * An ImageView showing a buyer type's icon: setBuyerType looks the drawable up through
 * CustomerTypes and uses the type string as the content description.
 */
package com.nordenia.stencil.lib.ui.catalogs.widget;

import android.content.Context;
import android.widget.ImageView;

import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;

/**
 * Icon of one buyer type (customer type) of a product or cart.
 */
public class BuyerTypeView extends ImageView {

	public BuyerTypeView(Context context) {
		super(context);
		// 2dp turned into pixels and rounded, e.g. 3 at density 1.5, on the left and right only.
		int padding = Math.round(2 * context.getResources().getDisplayMetrics().density);
		setPadding(padding, 0, padding, 0);
	}

	public void setBuyerType(String buyerType) {
		setImageResource(CustomerTypes.getResourceIdForCustomerType(getContext(), buyerType));
		setContentDescription(buyerType);
	}
}
