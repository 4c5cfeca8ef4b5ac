/*
 * Writes the same warning that LeapCentral is unreachable to the Android log and to the library's
 * Logger at level 1.
 */
package com.nordenia.leaplibrary.impl.communications;

import android.util.Log;

import com.nordenia.leaplibrary.log.Logger;

/**
 * Reports that LeapCentral could not be reached.
 */
public class ComunicationFailure {

	private static final String TAG = "ComunicationFailure";

	public static void sendNotification() {
		Log.w(TAG, "LeapCentral not reachable");
		Logger.log(1, TAG, "LeapCentral not reachable");
	}
}
