/*
 * Keeps one string, the customer types, in a private preferences file: setCustomerTypes stores it
 * and getCustomerTypes reads it back, giving an empty string until something is stored.
 */
package com.nordenia.stencil.lib.ui.util.bitmaps.util;

import android.content.Context;

public class Utils {

	private static final String PREFS = "customer-types";
	private static final String KEY_CUSTOMER_TYPES = "customerTypes";

	/**
	 * Stores the known customer types (as "{type=id, ...}").
	 */
	public static void setCustomerTypes(Context context, String customerTypes) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString(KEY_CUSTOMER_TYPES, customerTypes).commit();
	}

	public static String getCustomerTypes(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CUSTOMER_TYPES, "");
	}
}
