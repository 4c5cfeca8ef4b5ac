/*
 * ImageView subclass with no added behaviour, used as the catalog thumbnail type in list rows and
 * as the fetcher's target view.
 */
package com.nordenia.shopfactor.vcatalogs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class VerticalCatalogImageView extends ImageView {
	
	public VerticalCatalogImageView(Context context) {
		super(context);
	}
	
	public VerticalCatalogImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalCatalogImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
