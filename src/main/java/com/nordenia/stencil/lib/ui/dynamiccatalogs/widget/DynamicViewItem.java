package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.content.Context;

/**
 * A product cell of the dynamic catalog's grid: the product row view with its add-to-cart button.
 */
public class DynamicViewItem extends ProductListItem {

	public DynamicViewItem(Context context) {
		super(context);
	}
}
