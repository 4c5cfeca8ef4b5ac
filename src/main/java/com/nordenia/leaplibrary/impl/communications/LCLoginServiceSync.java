/*
 * Performs login-related JSON-RPC calls to the central server, each built from the Proxy's client,
 * connection URL and current session id. Most calls that fail with a SessionException restore the
 * subscriber id and device password from the "Session" shared preferences, call proxy.login() and
 * retry once with the new session id. The two subscriber logins first log out any existing
 * session, then store the returned device password and subscriber id in the proxy and log in
 * again. Methods declaring LeapException map every failure through processException; login, logout
 * and ackNewPassword let raw exceptions reach the caller.
 */
package com.nordenia.leaplibrary.impl.communications;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordenia.leaplibrary.commons.device.DeviceInformation;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.communications.vo.LCDeviceVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCLoginRequestVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCLoginResponseVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCSubscriberLoginResponseVO;
import com.nordenia.leaplibrary.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.jsonrpc.api.ConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCException;
import com.nordenia.leaplibrary.jsonrpc.api.NoConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.SessionException;
import com.nordenia.leaplibrary.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LCLoginServiceSync 
{
	/**
	 * Shared, mutable state: it supplies client, URL, session id and credentials, and it is
	 * rewritten by the session-retry paths and by both subscriber logins.
	 */
	private Proxy proxy;

	public LCLoginServiceSync(Proxy proxy)
	{
		this.proxy=proxy;		
	}
	
	
	/**
	 * Maps a communication exception to a LeapException
	 */	
	private LeapException processException(Exception e) throws LeapException
	{
		LeapException ex=null;
		// The first matching branch wins, so the more specific no-connection case must stay ahead
		// of the general connection case.
		if (e instanceof NoConnectionException)
		{
			// Only a missing connection triggers the failure notification; a failed connection
			// (329) does not.
			ComunicationFailure.sendNotification();
			ex=new LeapException(330 , "LeapMobileLibrary", e);
		}
		else if (e instanceof ConnectionException)
		{
			ex=new LeapException(329 , "LeapMobileLibrary", e);
		}
		else if (e instanceof JSONRPCException)
		{
			// The server's own error code passes through unchanged and is tagged with the
			// "LeapCentral" source, while library-side failures are tagged "LeapMobileLibrary".
			int errorCode = ((JSONRPCException) e).getErrorCode();
			ex=new LeapException(errorCode , "LeapCentral", e);
		}
		else
		{
			// Everything else gets code 0, for example a JSONException when the reply lacks a
			// "Result" entry.
			ex=new LeapException(0 , "LeapMobileLibrary", e);
		}
		// The exception is returned, not thrown; callers log it and throw it themselves.
		return ex;
	}
	
	
	/**
	 * login into Central
	 * 
	 * @return LCLoginResponseVO;
	 * 
	 * Should never be called from main thread
	 */
	public LCLoginResponseVO login() throws JSONException, JSONRPCException, ConnectionException, NoConnectionException, SessionException
	{
				
		// There is no session retry here, so a SessionException goes straight to the caller.
		JSONRPCClient jsonClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl() ;
		String sID = proxy.getSessionId() ;
		
		Context context = MobileLibraryFactory.getInstance().getContext();
		String deviceUID = DeviceInformation.getDeviceId(context) ;
		String anonymousSubscriberID = proxy.getSubscriberId() ;
		String devicePassword = proxy.getDevicePassword();
		String applicationCode = proxy.getApplicationCode() ;
		
		
		// These key names are what the server reads; renaming one breaks the call.
		JSONObject params = new JSONObject();
		params.put("deviceUID", deviceUID);
		params.put("subscriberId", anonymousSubscriberID);
		params.put("devicePassword", devicePassword);
		params.put("applicationCode", applicationCode);

		
		//call Web Service
		JSONObject result = jsonClient.execute(sID, url, "LoginService.DeviceLogin", params);
		// process results
		LCLoginResponseVO response=new LCLoginResponseVO();
		// getJSONObject throws JSONException if "Result" is missing or not an object. After
		// parsing, the server's logging flag switches library-wide logging on or off before the
		// response is returned.
		response.fromJSON(result.getJSONObject("Result"));
		//set logging based on the loggingEnable attribute
		Logger.setLogEnable(response.isloggingEnabled);
		return response;
	}
	
	/**
	 * Logout
	 * @throws DataAccessException 
	 * 
	 * Should never be called from main thread
	 */
	public void logout() throws JSONException, JSONRPCException, ConnectionException, NoConnectionException, SessionException, DataAccessException
	{
		JSONRPCClient jsonClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl() ;
		String sID = proxy.getSessionId() ;
		
		JSONObject params = new JSONObject();
		// The session id is sent twice: as the call's session and as the "sessionId" parameter
		// naming the session to close.
		params.put("sessionId", sID);
		
		
		try {
			jsonClient.execute(sID, url, "LoginService.Logout", params);
			
		} catch (SessionException e)
		{

			// Missing preference keys yield null, which is handed to the proxy as is before it
			// logs in again.
			SharedPreferences prefs=MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",Context.MODE_PRIVATE);
			String devicePassword=prefs.getString("devicePassword", null);
			String sub=prefs.getString("currentSubscriber", null);
			proxy.setSubscriberId(sub);
			proxy.setDevicePassword(devicePassword);
			proxy.login();
			sID = proxy.getSessionId() ;
			// put replaces the old value, so the retry closes the new session instead of the
			// expired one.
			params.put("sessionId", sID);
			// A second SessionException is not caught and reaches the caller.
			jsonClient.execute(sID, url, "LoginService.Logout", params);
			
		}
	}
	/**
	 * Publish ack
	 * @throws DataAccessException 
	 * 
	 * Should never be called from main thread
	 */
	public void ackNewPassword() throws JSONException, JSONRPCException, ConnectionException, NoConnectionException, SessionException, DataAccessException
	{
		JSONRPCClient jsonClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl() ;
		String sID = proxy.getSessionId() ;
		String appCode = proxy.getApplicationCode();
		
		
		JSONObject params = new JSONObject();
		// The application code is the only parameter; the session passed with the call identifies
		// the device.
		params.put("applicationCode", appCode);
		try {
			jsonClient.execute(sID, url, "LoginService.AckNewPassword", params);
			
		} catch (SessionException e)
		{
			
			SharedPreferences prefs=MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",Context.MODE_PRIVATE);
			String devicePassword=prefs.getString("devicePassword", null);
			String sub=prefs.getString("currentSubscriber", null);
			proxy.setSubscriberId(sub);
			proxy.setDevicePassword(devicePassword);
			proxy.login();
			sID = proxy.getSessionId() ;
			// params holds no session id, so it is reused unchanged for the retry.
			jsonClient.execute(sID, url, "LoginService.AckNewPassword", params);
			
		}
	}
	
	/**
	 * Should never be called from main thread
	 */
	public LCSubscriberLoginResponseVO subsrciberLogin(String email, String pin,
			String accountCode) throws LeapException
	{
		LCSubscriberLoginResponseVO response=null;
		try
		{
		
			JSONRPCClient jsonClient = proxy.getJsonRpcClient();
			String url = proxy.makeConnectionUrl() ;
			String sID = proxy.getSessionId() ;
		
			Context context = MobileLibraryFactory.getInstance().getContext();
			String deviceUID = DeviceInformation.getDeviceId(context) ;
			String applicationCode = proxy.getApplicationCode() ;
			String deviceType = DeviceInformation.getDeviceType() ;
			String vendor = DeviceInformation.getVendor() ;
			String model = DeviceInformation.getModel() ;
			String os = DeviceInformation.getOS() ;
			String osVersion = DeviceInformation.getOSVersion() ;
			String provider = DeviceInformation.getProvider(context) ;
			
			
			// An open session is closed before the subscriber logs in. logout may itself log in
			// again and retry, and its failures are mapped below like any other.
			if(sID!=null && sID.length()>0){
				
				logout();
				sID=null;
				// Clearing the proxy's session means the request below normally goes out with a
				// null session id.
				proxy.setSessionId(sID);
			}
			
			
			JSONObject params = new JSONObject();
			params.put("email", email);
			params.put("pin", pin);
			params.put("accountCode", accountCode);
			params.put("applicationCode", applicationCode);
			params.put("UID", deviceUID);
			params.put("deviceType", deviceType);
			params.put("vendor", vendor);
			params.put("model", model);
			params.put("os", os);
			params.put("osVersion", osVersion);
			params.put("provider", provider);
			// The "region" parameter carries the connection URL itself.
			params.put("leapCentralRegion", url);
			
			JSONObject result;
			try {
				result = jsonClient.execute(sID, url, "LoginService.SubscriberLogin", params);
				
			} catch (SessionException e) {


				// This restores a device session from stored credentials so the subscriber login
				// can be retried with a valid session id.
				SharedPreferences prefs=context.getSharedPreferences("Session",Context.MODE_PRIVATE);
				String devicePassword=prefs.getString("devicePassword", null);
				String sub=prefs.getString("currentSubscriber", null);
				proxy.setSubscriberId(sub);
				proxy.setDevicePassword(devicePassword);
				proxy.login();
				sID = proxy.getSessionId() ;
				result = jsonClient.execute(sID, url, "LoginService.SubscriberLogin", params);
				

			}
			
		
			// process results
			response=new LCSubscriberLoginResponseVO();
			response.fromJSON(result.getJSONObject("Result"));
			
			// The returned credentials replace the proxy's and a new login starts the subscriber's
			// session. If that login fails, the exception is mapped and no response is returned.
			proxy.setDevicePassword(response.devicePassword);
			proxy.setSubscriberId(response.subscriberId);
			proxy.login();
			
		} 
		catch (Exception e)
		{
			// Any failure is caught here, including DataAccessException from logout and a
			// SessionException from the retry, then mapped, logged at level 1 and rethrown.
			LeapException ex=processException(e);
			Logger.log(1, this, ex.toString());
			throw ex;
		}
			
		return response;
	}
	
	/**
	 * Follows the same flow as subsrciberLogin but sends the login and device data as two nested
	 * objects, not flat keys.
	 */
	public LCSubscriberLoginResponseVO subsrciberLoginV2(String email, String pin,
			String accountCode) throws LeapException
	{
		LCSubscriberLoginResponseVO response=null;
		try
		{
		
			JSONRPCClient jsonClient = proxy.getJsonRpcClient();
			String url = proxy.makeConnectionUrl() ;
			String sID = proxy.getSessionId() ;
		
			Context context = MobileLibraryFactory.getInstance().getContext();
			String deviceUID = DeviceInformation.getDeviceId(context) ;
			String applicationCode = proxy.getApplicationCode() ;
			String deviceType = DeviceInformation.getDeviceType() ;
			String vendor = DeviceInformation.getVendor() ;
			String model = DeviceInformation.getModel() ;
			String os = DeviceInformation.getOS() ;
			String osVersion = DeviceInformation.getOSVersion() ;
			String provider = DeviceInformation.getProvider(context) ;
			// The return value is discarded.
			DeviceInformation.getVendorModel();
			
			
			if(sID!=null && sID.length()>0){
				
				logout();
				sID=null;
				proxy.setSessionId(sID);
			}
			
			// Carries the same values as the flat parameters in subsrciberLogin.
			LCLoginRequestVO loginInfo = new LCLoginRequestVO();
			loginInfo.accountCode = accountCode;
			loginInfo.applicationCode = applicationCode;
			loginInfo.email = email;
			loginInfo.pin = pin;
			LCDeviceVO deviceInfo = new LCDeviceVO();
			deviceInfo.deviceType = deviceType;
			deviceInfo.model = model;
			deviceInfo.os = os;
			deviceInfo.osVersion = osVersion;
			deviceInfo.provider = provider;
			deviceInfo.uid = deviceUID;
			deviceInfo.vendor = vendor;
			
			
			JSONObject params = new JSONObject();
			params.put("LoginInfo", loginInfo.toJSON());
			params.put("DeviceInfo", deviceInfo.toJSON());
			// A fixed version string is sent with every V2 request.
			params.put("LFDKVersion", "3.5");
			JSONObject result;
			try {
				result = jsonClient.execute(sID, url, "LoginService.SubscriberLoginV2", params);
				
			} catch (SessionException e) {


				SharedPreferences prefs=context.getSharedPreferences("Session",Context.MODE_PRIVATE);
				String devicePassword=prefs.getString("devicePassword", null);
				String sub=prefs.getString("currentSubscriber", null);
				proxy.setSubscriberId(sub);
				proxy.setDevicePassword(devicePassword);
				proxy.login();
				sID = proxy.getSessionId() ;
				result = jsonClient.execute(sID, url, "LoginService.SubscriberLoginV2", params);
				

			}
			
		
			// process results
			response=new LCSubscriberLoginResponseVO();
			response.fromJSON(result.getJSONObject("Result"));
			
			// The order matters: the credentials must be in place before proxy.login() uses them.
			proxy.setDevicePassword(response.devicePassword);
			proxy.setSubscriberId(response.subscriberId);
			proxy.login();
			
		} 
		catch (Exception e)
		{
			LeapException ex=processException(e);
			Logger.log(1, this, ex.toString());
			throw ex;
		}
			
		return response;
	}
	
	/**
	 * Asks the server whether the activation code is valid for the account, with one re-login
	 * retry on an expired session.
	 */
	public boolean validateActivationCode(String activationCode, String accountCode ) throws LeapException
	{
		boolean valid = false;
		try{
		JSONRPCClient jsonClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl() ;
		String sID = proxy.getSessionId() ;
		
		JSONObject params = new JSONObject();
		params.put("activationCode", activationCode);
		params.put("accountCode", accountCode);
		
		JSONObject result;
		try {
			result = jsonClient.execute(sID, url, "LoginService.ValidateActivationCode", params);
			
		} catch (SessionException e) {
			

			SharedPreferences prefs=MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",Context.MODE_PRIVATE);
			String devicePassword=prefs.getString("devicePassword", null);
			String sub=prefs.getString("currentSubscriber", null);
			proxy.setSubscriberId(sub);
			proxy.setDevicePassword(devicePassword);
			proxy.login();
			sID = proxy.getSessionId() ;
			result = jsonClient.execute(sID, url, "LoginService.ValidateActivationCode", params);
			

		}

		// Under org.json, getBoolean accepts a boolean or the strings "true"/"false"; anything
		// else throws JSONException, which maps to code 0.
		valid=result.getBoolean("Result");
		}
		catch (Exception e)
		{
			LeapException ex=processException(e);
			Logger.log(1, this, ex.toString());
			throw ex;
		}
		return valid;
	}
}
