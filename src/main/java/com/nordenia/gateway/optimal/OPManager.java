package com.nordenia.gateway.optimal;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.nordenia.gateway.optimal.entity.Request;
import com.nordenia.gateway.optimal.entity.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the Optimal Payments card payments REST API.
 *
 * The gateway's base URL, the merchant account and its API key ("user:password") are the app's
 * settings URL_OPTIMAL, OPTIMAL_ACCOUNT and OPTIMAL_APIKEY (string resources, looked up by name).
 */
public class OPManager {

	private static final String TYPE_AUTHS = "auths";

	private static final int TIMEOUT = 30000;

	private String mBaseUrl;
	private String mAccount;
	private String mApiKey;

	public OPManager() {
	}

	public OPManager(Context context) {
		mBaseUrl = getSetting(context, "URL_OPTIMAL");
		mAccount = getSetting(context, "OPTIMAL_ACCOUNT");
		mApiKey = getSetting(context, "OPTIMAL_APIKEY");
	}

	/**
	 * Posts the request to the gateway and returns its JSON answer.
	 *
	 * @param type "auths", "settlements" or "voidauths"
	 * @param id the authorization a settlement or a void refers to ("" for an authorization)
	 */
	public String makeRequest(Request request, String type, String id) throws IOException {
		if (mBaseUrl == null || mBaseUrl.length() == 0) {
			throw new IOException("The Optimal gateway URL (URL_OPTIMAL) is not set");
		}
		String path = mBaseUrl + (mBaseUrl.endsWith("/") ? "" : "/") + "cardpayments/v1/accounts/" + mAccount + "/";
		if (id != null && id.length() > 0) {
			path += TYPE_AUTHS + "/" + id + "/";
		}
		path += type;

		HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");
			if (mApiKey != null && mApiKey.length() > 0) {
				connection.setRequestProperty("Authorization",
						"Basic " + Base64.encodeToString(mApiKey.getBytes("UTF-8"), Base64.NO_WRAP));
			}
			OutputStream out = connection.getOutputStream();
			out.write(new Gson().toJson(request).getBytes("UTF-8"));
			out.close();

			int code = connection.getResponseCode();
			String answer = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
			if (answer.trim().length() == 0) {
				// An error without a body: answer it as the gateway answers its errors
				Response response = new Response();
				if (code >= 400) {
					response.error = new Response.Error();
					response.error.code = String.valueOf(code);
					response.error.message = connection.getResponseMessage();
				}
				answer = new Gson().toJson(response);
			}
			return answer;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The gateway's code for a card type (a CreditCardUtils.CardType name), as the trade marks setting
	 * (gatewayId) names it; "" when the gateway does not take it.
	 */
	public String getGatewayCardType(String cardType) {
		if ("VISA".equals(cardType)) {
			return "VI";
		} else if ("MASTER".equals(cardType)) {
			return "MC";
		} else if ("AMEX".equals(cardType)) {
			return "AM";
		} else if ("DISCOVER".equals(cardType)) {
			return "DI";
		}
		return "";
	}

	private static String getSetting(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id != 0 ? context.getString(id) : null;
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int count;
		while ((count = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, count);
		}
		in.close();
		return buffer.toString("UTF-8");
	}
}
