/*
 * Sends one JSON-RPC 1.1 call as an HTTP POST and returns the reply's "result" object. execute
 * builds the request body, opens a connection with one-minute connect and read timeouts, writes
 * the body, and checks the status code before reading the reply. It turns an "error" member into a
 * JSONRPCException, whose code getErrorCode takes from the error message. Each call opens and
 * closes its own connection, and the debug flag only controls logging.
 */
package com.nordenia.leaplibrary.jsonrpc.impl;

import android.util.Log;

import com.nordenia.leaplibrary.jsonrpc.api.ConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCException;
import com.nordenia.leaplibrary.jsonrpc.api.NoConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.SessionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONRPCClientImpl implements JSONRPCClient {
	private static final String TAG = "JSON-RPC";
	
	/**
	 * When true, execute logs the URL with each request body and each raw response under TAG.
	 */
	boolean debug;

	public JSONRPCClientImpl(boolean showLog) throws Exception {
		this.debug = showLog;
	}

	public JSONObject execute(String sessionToken, String url, String method,
			JSONObject params) throws JSONRPCException, JSONException,
			ConnectionException, NoConnectionException, SessionException {
		HttpURLConnection connection = null;
		OutputStream os = null;
		InputStream is = null;
		
		JSONObject output = null;

		JSONObject body = new JSONObject();

		// A null token sends a JSON null id; otherwise the token is wrapped in braces, so token
		// abc gives id "{abc}".
		if (sessionToken == null) {
			body.put("id", JSONObject.NULL);
		} else {
			body.put("id", "{" + sessionToken + "}");
		}
		body.put("version", "1.1");
		body.put("method", method);
		body.put("params", params);
		
		try {
			
			if (debug) {
				Log.d(TAG, "URL= "+url+" REQUEST= "+body.toString());
			}

			/********************************************
			 * Open connection
			 ********************************************/
			// Create URL Object
			URL urlObj = null;
			// Any failure parsing the URL or opening the connection is reported as
			// NoConnectionException, not ConnectionException.
			try{
				urlObj = new URL(url);
				 connection = (HttpURLConnection) urlObj.openConnection();
                 connection.setConnectTimeout(60000);
                 connection.setReadTimeout(60000);
			} catch (Exception ex) {
				throw new NoConnectionException(ex);
			}
			// Setup Connection
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/Json");
			connection.setRequestProperty("Connection", "keep-alive");
			connection.setDoOutput(true);

			byte[] mybytearray = body.toString().getBytes("UTF-8");

			os = connection.getOutputStream();
			os.write(mybytearray);
			os.flush();
			
			// A 500 response is reported as a session error, a 408 as no connection
			if (connection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				throw new SessionException("HttpResponseCode:"+connection.getResponseCode()+
						" - HttpResponseMessage: "+connection.getResponseMessage());
			}
			
			if (connection.getResponseCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
				throw new NoConnectionException("HttpResponseCode:"+connection.getResponseCode()+
						" - HttpResponseMessage: "+connection.getResponseMessage());
			}

			// Read Response
			is = connection.getInputStream();

			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			// Reads one byte at a time until end of stream, so the whole reply is buffered before
			// it is decoded as UTF-8.
			for (;;) {
				int i = is.read();
				if (i == -1)
					break;
				bo.write(i);
			}

			byte[] bytesReceived = bo.toByteArray();

			String responseString = new String(bytesReceived, 0,
					bytesReceived.length, "UTF-8");

			if (debug) {
				Log.d(TAG, "URL= "+url+" RESPONSE= "+responseString);
			}

			bo.close();

			// An empty reply counts as success with an empty result, so the method returns an
			// empty JSONObject.
			if (responseString.length() == 0) {
				output = new JSONObject();
				output.put("result", new JSONObject());
			} else {
				// Only text beginning with "{" is parsed; anything else, including leading
				// whitespace, fails here.
				if(!responseString.startsWith("{")){
					throw new JSONRPCException("JSON-RPC response invalid");
				}else{
					output = new JSONObject(responseString);
				}
			}

		} catch(SessionException e) {
			throw e;
		} catch(NoConnectionException e) {
			throw e;
		} catch (Exception e) {
			// Every other exception from the block, including the JSONRPCException for a reply
			// that is not an object, is wrapped as ConnectionException; the two caught above pass
			// through unchanged.
			throw new ConnectionException(e);
		} finally {
			// Close failures are only printed, so they never replace the result or an exception
			// already thrown.
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// isNull is true when "error" is absent or JSON null; otherwise the error's message
		// becomes a JSONRPCException.
		if (!output.isNull("error")) {
			String msg = output.getJSONObject("error").getString("message");
			int code = getErrorCode(msg);
			throw new JSONRPCException(code,msg);
		}

		return output.getJSONObject("result");
	}
	
	/**
	 * Parses the text between the first and second commas, so "x, 12,y" gives 12; inner spaces
	 * become zeros, and any failure, such as fewer than two commas, yields 0.
	 */
	private int getErrorCode(String information ){
		int pos = information.indexOf(",");
		int pos2 = information.indexOf(",", pos+1);
		int errorCode = 0;
		try{
			errorCode = Integer.parseInt(information.substring(pos+1, pos2).trim().replace(' ', '0'));
		}catch (Exception e) {
			
		}
		return errorCode;
	}
}
