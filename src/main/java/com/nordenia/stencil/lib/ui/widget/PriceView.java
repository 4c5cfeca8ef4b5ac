/*
 * Shows a price split across three inflated child TextViews for the integer part, the two-digit
 * decimal part and the currency, and applies style and colour to all three together. The children
 * exist only outside edit mode, so the setters need a runtime inflate.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;

import java.text.NumberFormat;
import java.util.Locale;

public class PriceView extends LinearLayout {
	
	public PriceView(Context context) {
		super(context);
		initView(context);
	}

	public PriceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PriceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	TextView intPrice, decPrice, currPrice;

	private void initView(Context context) {
		if (!isInEditMode()) {
			inflate(context, R.layout.stencil__view_priceview, this);
			intPrice = (TextView) findViewById(R.id.stencil__price_integer);
			decPrice = (TextView) findViewById(R.id.stencil__price_dec);
			currPrice = (TextView) findViewById(R.id.stencil__price_currency);
		}
	}
	
	public void setPrice(double price) {
		NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
		// US locale formatting always yields '.' as the decimal separator and ',' for grouping.
		// For example, 1234.5 becomes "1,234.50", giving "1,234" and "50".
		formatter.setMinimumFractionDigits(2);
		formatter.setMaximumFractionDigits(2);
		formatter.setMinimumIntegerDigits(1);

		String output = formatter.format(price);
		intPrice.setText(output.substring(0, output.indexOf(".")));
		// The currency child is never filled here; only its styling is set below.
		decPrice.setText(output.substring(output.indexOf(".") + 1));
	}
	
	public void setTextAppearance(int style) {
		intPrice.setTextAppearance(getContext(), style);
		decPrice.setTextAppearance(getContext(), style);
		currPrice.setTextAppearance(getContext(), style);
	}
	
	public void setTextColor(int color) {
		intPrice.setTextColor(color);
		decPrice.setTextColor(color);
		currPrice.setTextColor(color);
	}
}
