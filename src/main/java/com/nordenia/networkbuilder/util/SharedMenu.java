/*
 * Persists one menu selection string in the app's default shared preferences under a single fixed
 * key, so any instance built from a context of the same app reads what another wrote; reading
 * before any write yields "".
 */
package com.nordenia.networkbuilder.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedMenu {
	private static final String JSON_MENU_KEY = "menukey";

	public static final String MENU_ENROLL = "enroll";
	public static final String MENU_ORDERS = "orders";
	public static final String MENU_MYORDER = "myorder";

	private Context context;

	public SharedMenu(Context context) {
		this.context = context;
	}

	public String getMenuShared() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString(JSON_MENU_KEY, "");
	}

	public void setJMenuShared(String option){
		SharedPreferences  pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor =  pref.edit();
		prefEditor.putString(JSON_MENU_KEY, option);
		// commit writes to storage on the calling thread before returning.
		prefEditor.commit();
	}

}
