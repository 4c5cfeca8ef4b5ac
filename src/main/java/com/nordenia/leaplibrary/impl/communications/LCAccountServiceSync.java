/*
 * Makes synchronous account calls to LeapCentral over the shared Proxy. Each public method builds
 * a JSON params object and passes it to execute. execute sends it through the proxy's JSON-RPC
 * client with the current session id and, if the session is refused, logs in and tries once more.
 * The method then reads the "Result" member of the reply. Any failure along the way is turned into
 * a LeapException by processException, logged and thrown.
 */
package com.nordenia.leaplibrary.impl.communications;

import android.content.SharedPreferences;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.communications.vo.LCAccountResourceVO;
import com.nordenia.leaplibrary.jsonrpc.api.ConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCException;
import com.nordenia.leaplibrary.jsonrpc.api.NoConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.SessionException;
import com.nordenia.leaplibrary.log.Logger;

import org.json.JSONObject;

public class LCAccountServiceSync {

	private final String validateSwitchMethod = "AccountService.ValidateSwitch";
	private final String getResourceMethod = "AccountService.GetResource";

	private final String resultParam = "Result";
	private final String accountCodeParam = "accountCode";
	private final String applicationCodeParam = "applicationCode";
	private final String keyNameParam = "keyName";

	private Proxy proxy = null;

	public LCAccountServiceSync(Proxy proxy){
		this.proxy = proxy;
	}

	/**
	 * Maps the failure to a code and origin. A NoConnectionException first reports the outage and
	 * becomes 330, any other ConnectionException becomes 329, and a JSON-RPC error keeps the
	 * server's code with "LeapCentral" as origin. Anything else, such as a JSONException from
	 * reading the reply, gets 0. The checks run in this order, so an exception that matches more
	 * than one branch takes the first.
	 */
	private LeapException processException(Exception ex) throws LeapException{
		LeapException leapException = null;
		if(ex instanceof NoConnectionException){
			ComunicationFailure.sendNotification();
			leapException = new LeapException(330, "LeapMobileLibrary", ex);
		}else if(ex instanceof ConnectionException){
			leapException = new LeapException(329, "LeapMobileLibrary", ex);
		}else if(ex instanceof JSONRPCException){
			int erroCode = ((JSONRPCException)ex).getErrorCode();
			leapException = new LeapException(erroCode, "LeapCentral", ex);
		}else{
			leapException = new LeapException(0, "LeapMobileLibrary", ex);
		}
		return leapException;
	}

	/**
	 * The url and session id are read before the call. On a SessionException it reloads the device
	 * password and current subscriber stored in the "Session" preferences, logs the proxy in and
	 * retries once with the new session id on the same url. A second failure, including another
	 * SessionException, is not caught here and reaches the caller's handler.
	 */
	private JSONObject execute(String method, JSONObject params) throws Exception {
		JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl();
		String sessionId = proxy.getSessionId();
		try {
			return jsonRpcClient.execute(sessionId, url, method, params);
		} catch (SessionException e) {
			//Try to login.
			SharedPreferences prefs = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",0);
			String devicePassword = prefs.getString("devicePassword", null);
			String subscriberId = prefs.getString("currentSubscriber", null);
			proxy.setSubscriberId(subscriberId);
			proxy.setDevicePassword(devicePassword);
			proxy.login();
			sessionId = proxy.getSessionId();
			return jsonRpcClient.execute(sessionId, url, method, params);
		}
	}

	/**
	 * Validates that the subscriber may switch to the account.
	 * 
	 * @return the id of a pending wipe command, or "" when there is none
	 */
	public String validateSwitch(String accountCode, String applicationCode) throws LeapException{
		try {
			JSONObject params = new JSONObject();
			params.put(accountCodeParam, accountCode);
			params.put(applicationCodeParam, applicationCode);

			JSONObject result = execute(validateSwitchMethod, params);
			// A missing or JSON-null Result means no pending command and is reported as "".
			if (result.isNull(resultParam)) {
				return "";
			}
			return result.getString(resultParam);
		} catch (Exception e) {
			LeapException ex = processException(e);
			Logger.log(1, this, ex.toString());
			throw ex;
		}
	}

	public LCAccountResourceVO getResource(String keyName, String accountCode) throws LeapException{
		try {
			JSONObject params = new JSONObject();
			params.put(keyNameParam, keyName);
			params.put(accountCodeParam, accountCode);

			JSONObject result = execute(getResourceMethod, params);
			LCAccountResourceVO resource = new LCAccountResourceVO();
			// Throws JSONException when Result is missing or is not an object, and
			// processException then maps that to code 0.
			resource.fromJSON(result.getJSONObject(resultParam));
			return resource;
		} catch (Exception e) {
			LeapException ex = processException(e);
			Logger.log(1, this, ex.toString());
			throw ex;
		}
	}
}
