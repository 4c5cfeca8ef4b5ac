package com.nordenia.leaplibrary.jsonrpc.api;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks whether a server answers at an url.
 */
public class TestConnection {

	private static final int TIMEOUT = 10000;

	/**
	 * @return true when the server at url answers with any HTTP status
	 */
	public static boolean test(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("GET");
			return connection.getResponseCode() > 0;
		} catch (Exception e) {
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
