package com.nordenia.leaplibrary.commons.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nordenia.leaplibrary.impl.MobileLibraryFactory;

/**
 * Network state of the device.
 */
public class DeviceConnection {

	private static Context context;

	public static void setContext(Context aContext) {
		context = aContext;
	}

	private static NetworkInfo activeNetwork() {
		Context ctx = context != null ? context : MobileLibraryFactory.getInstance().getContext();
		if (ctx == null) {
			return null;
		}
		ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	/**
	 * @return true when the device has a connected network
	 */
	public static boolean networkReachable() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	/**
	 * @return true when the device is connected through Wi-Fi
	 */
	public static boolean networkWifiReachable() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
