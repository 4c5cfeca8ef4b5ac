package com.nordenia.leaplibrary.jsonrpc.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON-RPC 1.1 client used by the communication services.
 */
public interface JSONRPCClient {

	/**
	 * Posts a call of the given method to the url and returns the
	 * "result" object of the answer.
	 */
	public JSONObject execute(String sessionToken, String url, String method,
			JSONObject params) throws JSONRPCException, JSONException,
			ConnectionException, NoConnectionException, SessionException;
}
