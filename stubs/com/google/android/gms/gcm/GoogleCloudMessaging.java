/*
 * Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm), written from its
 * caller in this project (stencil.lib.core.push.PushServiceImpl). There is no push service here:
 * register() returns a token for this install, made of the sender ids and a random id that is created
 * once and kept in the app's preferences. No message is ever delivered.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static final String PREFS = "gcm_stand_in";
	private static final String KEY_INSTALL_ID = "install_id";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** The registration token of this install for the given senders. */
	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) {
			throw new IOException("No sender id");
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String installId = prefs.getString(KEY_INSTALL_ID, null);
		if (installId == null) {
			installId = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_INSTALL_ID, installId).commit();
		}
		return TextUtils.join(",", senderIds) + ":" + installId;
	}
}
