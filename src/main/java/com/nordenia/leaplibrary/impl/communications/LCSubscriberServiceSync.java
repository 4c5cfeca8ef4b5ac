/*
 * Wraps the subscriber calls of a JSON-RPC service in blocking Java methods that return value
 * objects or nothing. Each public method takes the client, URL and session id from the shared
 * Proxy, builds a params object and makes one call. If that call throws SessionException, it
 * reloads the subscriber id and device password from the "Session" preferences, has the proxy log
 * in again, and repeats the call once with the new session id. Any failure from either attempt or
 * from parsing is turned into a LeapException by processException, logged, and thrown, so callers
 * only ever see LeapException.
 */
package com.nordenia.leaplibrary.impl.communications;

import android.content.SharedPreferences;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.communications.vo.LCActivationRequestVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCActivationResponseVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCClearanceLevelVOList;
import com.nordenia.leaplibrary.impl.communications.vo.LCDeactivationRequestVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCDeactivationResponseVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCLinkedAccountProfileVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCProfileVO;
import com.nordenia.leaplibrary.jsonrpc.api.ConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCException;
import com.nordenia.leaplibrary.jsonrpc.api.NoConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.SessionException;
import com.nordenia.leaplibrary.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LCSubscriberServiceSync {
	
	/**
	 * JSON-RPC method names sent as the method argument of execute, one per public method below.
	 */
	private final String getProfileMethod = "SubscriberService.GetProfile";
	private final String getLinkedAccountProfileMethod = "SubscriberService.GetLinkedAccountProfile";
	private final String getClearancesMethod = "SubscriberService.GetClearances";
	private final String updateProfileMethod = "SubscriberService.UpdateProfile";
	private final String updateLinkedAccountProfileMethod = "SubscriberService.UpdateLinkedAccountProfile";
	private final String activateUserAccountMethod = "SubscriberService.ActivateUserAccount";
	private final String deactivateUserAccountMethod = "SubscriberService.DeactivateUserAccount";
	private final String getWaitingSplashImgMethod = "SubscriberService.GetWaitingSplashImg";	
	private final String wipeCommandACKMethod = "SubscriberService.WipeCommandACK";
	
	/**
	 * "Result" is the key read from each response; the other constants are parameter keys put into
	 * the request params.
	 */
	private final String resultParam = "Result";
	private final String accountCodeParam = "accountCode";
	private final String updatedProfileParam = "updatedProfile";
	private final String updatedLinkedAccountProfileParam = "updatedLinkedAccountProfile";
	private final String activationRequestParam = "activationRequest";
	private final String deactivationRequestParam = "deactivationRequest";
	private final String wipeCommandIdParam = "wipeCommandId";
	
	/**
	 * Shared connection state: every call reads the client, URL and session id from it, and the
	 * retry path writes credentials into it and logs in through it.
	 */
	private Proxy proxy = null;
	
	public LCSubscriberServiceSync(Proxy proxy){
		this.proxy = proxy;
	}
	
	/**
	 * Maps a caught exception to a LeapException with a numeric code and a source label; it
	 * returns the exception instead of throwing it, so each caller logs it and then throws it.
	 */
	private LeapException processException(Exception ex) throws LeapException{
		LeapException leapException = null;
		// The instanceof checks run in this order, so an exception matching more than one type
		// gets the first branch. Only NoConnectionException also sends the communication-failure
		// notification.
		if(ex instanceof NoConnectionException){
			ComunicationFailure.sendNotification();
			leapException = new LeapException(330, "LeapMobileLibrary", ex);
		}else if(ex instanceof ConnectionException){
			leapException = new LeapException(329, "LeapMobileLibrary", ex);
		}else if(ex instanceof JSONRPCException){
			// A server-side JSON-RPC error keeps its own error code and is labelled "LeapCentral"
			// rather than "LeapMobileLibrary".
			int erroCode = ((JSONRPCException)ex).getErrorCode();
			leapException = new LeapException(erroCode, "LeapCentral", ex);
		}else{
			// All other exceptions get code 0. This includes org.json's JSONException when
			// "Result" is missing or has the wrong type, and a NullPointerException from a null
			// request object.
			leapException = new LeapException(0, "LeapMobileLibrary", ex);
		}
		return leapException;
	}
	
	public LCProfileVO getProfile() throws LeapException{
		
		// These are read once, before the try. The URL is reused for the retry, while sessionId is
		// read again after login.
		JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl();
		String sessionId = proxy.getSessionId();
		
		try {
			// GetProfile takes no arguments, so an empty params object is sent.
			JSONObject params = new JSONObject();
			
			JSONObject result;
			try {
				result = jsonRpcClient.execute(sessionId, url, getProfileMethod, params);
			} catch (SessionException e) {
				//Try to login.
				SharedPreferences prefs = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",0);
				// A missing preference key yields null, which is passed to the proxy as is.
				// ProxyImpl.setDevicePassword also writes the value back to the same preferences.
				String devicePassword = prefs.getString("devicePassword", null);
				String subscriberId = prefs.getString("currentSubscriber", null);
				proxy.setSubscriberId(subscriberId);
				proxy.setDevicePassword(devicePassword);
				// login replaces the proxy's session id. If login itself fails, that exception
				// goes to the outer catch and is converted like any other.
				proxy.login();
				sessionId = proxy.getSessionId();
				// The call is retried once only: a second SessionException is not caught here and
				// ends in processException.
				result = jsonRpcClient.execute(sessionId, url, getProfileMethod, params);
			}
	
			LCProfileVO profile = new LCProfileVO();
			// "Result" must hold a JSON object; LCProfileVO.fromJSON fills the new profile from
			// it.
			profile.fromJSON(result.getJSONObject(resultParam));
	
			return profile;
		} catch (Exception e) {	
			// Every failure, from either attempt, login or parsing, reaches this point, is logged
			// with first argument 1 and rethrown.
			LeapException ex = processException(e);	
			Logger.log(1, this, ex.toString());
	        throw ex;
		}
	}
	
	/**
	 * Same call-and-retry flow as getProfile, with accountCode as the only parameter. With
	 * org.json, a null accountCode removes the key, so the request is sent without it.
	 */
	public LCLinkedAccountProfileVO getLinkedAccountProfile(String accountCode) throws LeapException{
		
		JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl();
		String sessionId = proxy.getSessionId();
		
		try {
			JSONObject params = new JSONObject();
			params.put(accountCodeParam, accountCode);
			
			JSONObject result;
			try {
				result = jsonRpcClient.execute(sessionId, url, getLinkedAccountProfileMethod, params);
			} catch (SessionException e) {
				//Try to login.
				SharedPreferences prefs = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",0);
				String devicePassword = prefs.getString("devicePassword", null);
				String subscriberId = prefs.getString("currentSubscriber", null);
				proxy.setSubscriberId(subscriberId);
				proxy.setDevicePassword(devicePassword);
				proxy.login();
				sessionId = proxy.getSessionId();
				result = jsonRpcClient.execute(sessionId, url, getLinkedAccountProfileMethod, params);
			}
	
			LCLinkedAccountProfileVO linkedAccountProfile = new LCLinkedAccountProfileVO();
			linkedAccountProfile.fromJSON(result.getJSONObject(resultParam));
	
			return linkedAccountProfile;
		} catch (Exception e) {	
			LeapException ex = processException(e);	
			Logger.log(1, this, ex.toString());
			throw ex;
		}
	}
	
	/**
	 * Same flow with accountCode. Here "Result" must be a JSON array, which is handed whole to
	 * LCClearanceLevelVOList.fromJSON.
	 */
	public LCClearanceLevelVOList getClearances(String accountCode) throws LeapException{
		
		JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl();
		String sessionId = proxy.getSessionId();
		
		try {
			JSONObject params = new JSONObject();
			params.put(accountCodeParam, accountCode);
			
			JSONObject result;
			try {
				result = jsonRpcClient.execute(sessionId, url, getClearancesMethod, params);
			} catch (SessionException e) {
				//Try to login.
				SharedPreferences prefs = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",0);
				String devicePassword = prefs.getString("devicePassword", null);
				String subscriberId = prefs.getString("currentSubscriber", null);
				proxy.setSubscriberId(subscriberId);
				proxy.setDevicePassword(devicePassword);
				proxy.login();
				sessionId = proxy.getSessionId();
				result = jsonRpcClient.execute(sessionId, url, getClearancesMethod, params);
			}
	
			LCClearanceLevelVOList clearanceLevelList = new LCClearanceLevelVOList();
			// getJSONArray throws JSONException if "Result" is absent or not an array, which
			// processException maps to code 0.
			JSONArray obj = result.getJSONArray(resultParam);
			clearanceLevelList.fromJSON(obj);
	
			return clearanceLevelList;
		} catch (Exception e) {
			LeapException ex = processException(e);	
			Logger.log(1, this, ex.toString());
	        throw ex;
		}
	}
	
	/**
	 * Sends the profile's JSON under "updatedProfile" and reads nothing from the response.
	 * Returning normally means neither attempt threw.
	 */
	public void updateProfile(LCProfileVO updatedProfile) throws LeapException{
		
		JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl();
		String sessionId = proxy.getSessionId();
		
		try {
			JSONObject params = new JSONObject();
			// toJSON runs inside the try, so a null updatedProfile surfaces as a LeapException
			// with code 0.
			params.put(updatedProfileParam, updatedProfile.toJSON());
			
			try {
				jsonRpcClient.execute(sessionId, url, updateProfileMethod, params);
			} catch (SessionException e) {
				//Try to login.
				SharedPreferences prefs = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",0);
				String devicePassword = prefs.getString("devicePassword", null);
				String subscriberId = prefs.getString("currentSubscriber", null);
				proxy.setSubscriberId(subscriberId);
				proxy.setDevicePassword(devicePassword);
				proxy.login();
				sessionId = proxy.getSessionId();
				jsonRpcClient.execute(sessionId, url, updateProfileMethod, params);
			}
			
		} catch (Exception e) {	
			LeapException ex = processException(e);	
			Logger.log(1, this, ex.toString());
	        throw ex;
		}
	}
	
	/**
	 * Sends both the linked-account profile JSON and accountCode. The response is ignored; only
	 * exceptions report failure.
	 */
	public void updateLinkedAccountProfile(LCLinkedAccountProfileVO updatedLinkedAccountProfile, 
			String accountCode) throws LeapException{
		
		JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl();
		String sessionId = proxy.getSessionId();
		
		try {
			JSONObject params = new JSONObject();
			params.put(updatedLinkedAccountProfileParam, updatedLinkedAccountProfile.toJSON());
			params.put(accountCodeParam, accountCode);
			
			try {
				jsonRpcClient.execute(sessionId, url, updateLinkedAccountProfileMethod, params);
			} catch (SessionException e) {
				//Try to login.
				SharedPreferences prefs = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",0);
				String devicePassword = prefs.getString("devicePassword", null);
				String subscriberId = prefs.getString("currentSubscriber", null);
				proxy.setSubscriberId(subscriberId);
				proxy.setDevicePassword(devicePassword);
				proxy.login();
				sessionId = proxy.getSessionId();
				jsonRpcClient.execute(sessionId, url, updateLinkedAccountProfileMethod, params);
			}
	
			
		} catch (Exception e) {	
			LeapException ex = processException(e);	
			Logger.log(1, this, ex.toString());
	        throw ex;
		}
	}
	
	/**
	 * Sends the request object's JSON under "activationRequest". The "Result" object is parsed
	 * into a new LCActivationResponseVO.
	 */
	public LCActivationResponseVO activateUserAccount(LCActivationRequestVO activationRequest) throws LeapException{
		
		JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl();
		String sessionId = proxy.getSessionId();
		
		try {
			JSONObject params = new JSONObject();
			params.put(activationRequestParam, activationRequest.toJSON());
			
			JSONObject result;
			try {
				result = jsonRpcClient.execute(sessionId, url, activateUserAccountMethod, params);
			} catch (SessionException e) {
				//Try to login.
				SharedPreferences prefs = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",0);
				String devicePassword = prefs.getString("devicePassword", null);
				String subscriberId = prefs.getString("currentSubscriber", null);
				proxy.setSubscriberId(subscriberId);
				proxy.setDevicePassword(devicePassword);
				proxy.login();
				sessionId = proxy.getSessionId();
				result = jsonRpcClient.execute(sessionId, url, activateUserAccountMethod, params);
			}
	
			LCActivationResponseVO activationResponse = new LCActivationResponseVO();
			activationResponse.fromJSON(result.getJSONObject(resultParam));
			
			return activationResponse;
		} catch (Exception e) {	
			LeapException ex = processException(e);	
			Logger.log(1, this, ex.toString());
	        throw ex;
		}
	}
	
	/**
	 * Mirrors activateUserAccount with the deactivation request and response types.
	 */
	public LCDeactivationResponseVO deactivateUserAccount(LCDeactivationRequestVO desactivationRequest) throws LeapException{
		
		JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl();
		String sessionId = proxy.getSessionId();
		
		try {
			JSONObject params = new JSONObject();
			params.put(deactivationRequestParam, desactivationRequest.toJSON());
			
			JSONObject result;
			try {
				result = jsonRpcClient.execute(sessionId, url, deactivateUserAccountMethod, params);
			} catch (SessionException e) {
				//Try to login.
				SharedPreferences prefs = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",0);
				String devicePassword = prefs.getString("devicePassword", null);
				String subscriberId = prefs.getString("currentSubscriber", null);
				proxy.setSubscriberId(subscriberId);
				proxy.setDevicePassword(devicePassword);
				proxy.login();
				sessionId = proxy.getSessionId();
				result = jsonRpcClient.execute(sessionId, url, deactivateUserAccountMethod, params);
			}
	
			LCDeactivationResponseVO deactivationResponse = new LCDeactivationResponseVO();
			deactivationResponse.fromJSON(result.getJSONObject(resultParam));
			
			return deactivationResponse;
		} catch (Exception e) {	
			LeapException ex = processException(e);	
			Logger.log(1, this, ex.toString());
	        throw ex;
		}
	}
	
	/**
	 * Sends accountCode and returns the "Result" value read as a string rather than parsed into a
	 * value object.
	 */
	public String getWaitingSplashImg(String accountCode) throws LeapException{
		
		JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl();
		String sessionId = proxy.getSessionId();
		
		try {
			JSONObject params = new JSONObject();
			params.put(accountCodeParam, accountCode);
			
			JSONObject result;
			try {
				result = jsonRpcClient.execute(sessionId, url, getWaitingSplashImgMethod, params);
			} catch (SessionException e) {
				//Try to login.
				SharedPreferences prefs = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",0);
				String devicePassword = prefs.getString("devicePassword", null);
				String subscriberId = prefs.getString("currentSubscriber", null);
				proxy.setSubscriberId(subscriberId);
				proxy.setDevicePassword(devicePassword);
				proxy.login();
				sessionId = proxy.getSessionId();
				result = jsonRpcClient.execute(sessionId, url, getWaitingSplashImgMethod, params);
			}
	
			String response = result.getString(resultParam);
	
			return response;
		} catch (Exception e) {
			LeapException ex = processException(e);	
			Logger.log(1, this, ex.toString());
	        throw ex;
		}
	}
	
	/**
	 * Sends wipeCommandId as an acknowledgement. No response data is read, and the same single
	 * login retry applies.
	 */
	public void wipeCommandACK(String wipeCommandId) throws LeapException{
		
		JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl();
		String sessionId = proxy.getSessionId();
		
		try {
			JSONObject params = new JSONObject();
			params.put(wipeCommandIdParam, wipeCommandId);
			
			try {
				jsonRpcClient.execute(sessionId, url, wipeCommandACKMethod, params);
			} catch (SessionException e) {
				//Try to login.
				SharedPreferences prefs = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",0);
				String devicePassword = prefs.getString("devicePassword", null);
				String subscriberId = prefs.getString("currentSubscriber", null);
				proxy.setSubscriberId(subscriberId);
				proxy.setDevicePassword(devicePassword);
				proxy.login();
				sessionId = proxy.getSessionId();
				jsonRpcClient.execute(sessionId, url, wipeCommandACKMethod, params);
			}
	
			
		} catch (Exception e) {	
			LeapException ex = processException(e);	
			Logger.log(1, this, ex.toString());
	        throw ex;
		}
	}
}
