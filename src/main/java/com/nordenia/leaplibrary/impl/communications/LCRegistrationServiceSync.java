/*
 * Performs the registration-side JSON-RPC calls: checking an email, registering or reloading a
 * subscriber, resetting a password, recovering a PIN, checking device use, fetching URLs and
 * registering a push token. Each call takes the client, URL and session id from the shared Proxy
 * and builds a parameter object. isEmailValid, registerSubscriber, reloadProfile and
 * registerPushToken retry once after a SessionException by restoring credentials from the
 * "Session" preferences and logging in again; the others do not retry. Failures inside each try
 * block are mapped by processException, logged at level 1 and rethrown as LeapException.
 * registerSubscriber and reloadProfile store the returned device password in the proxy.
 */
package com.nordenia.leaplibrary.impl.communications;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordenia.leaplibrary.commons.device.DeviceInformation;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.communications.vo.LCRegistrationResponseVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCReloadProfileVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCSubscriberRegistrationVO;
import com.nordenia.leaplibrary.jsonrpc.api.ConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCException;
import com.nordenia.leaplibrary.jsonrpc.api.NoConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.SessionException;
import com.nordenia.leaplibrary.log.Logger;

import org.json.JSONObject;

public class LCRegistrationServiceSync
{
	/**
	 * The shared proxy supplies connection data and credentials, and retries and registration
	 * results write to it.
	 */
	private Proxy proxy;

	public LCRegistrationServiceSync(Proxy proxy)
	{
		this.proxy=proxy;		
	}
	
	/**
	 * Maps a communication exception to a LeapException
	 */	
	private LeapException processException(Exception e) throws LeapException
	{
		LeapException ex=null;
		// Mapping is identical to the login service: 330 with a notification, 329, the server's
		// code, or 0.
		if (e instanceof NoConnectionException)
		{
			ComunicationFailure.sendNotification();
			ex=new LeapException(330 , "LeapMobileLibrary", e);
		}
		else if (e instanceof ConnectionException)
		{
			ex=new LeapException(329 , "LeapMobileLibrary", e);
		}
		else if (e instanceof JSONRPCException)
		{
			int errorCode = ((JSONRPCException) e).getErrorCode();
			ex=new LeapException(errorCode , "LeapCentral", e);
		}
		else
		{
			ex=new LeapException(0 , "LeapMobileLibrary", e);
		}
		return ex;
	}
	
	/**
	 * check with the server whether the user's email is valid
	 * 
	 * @param email
	 * @return true/false
	 * Should never be called from main thread
	 */
	public boolean isEmailValid(String email) throws LeapException
	{
		// These reads sit outside the try block, so an exception raised here is not mapped to a
		// LeapException.
		JSONRPCClient jsonClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl() ;
		String sID = proxy.getSessionId() ;
		
		try {
			JSONObject params = new JSONObject();
			params.put("email", email);
			
			JSONObject result;
			try {
				result = jsonClient.execute(sID, url, "RegistrationService.IsEmailValid", params);
				
			} catch (SessionException e) {
				

				// Preference values may be null; they go into the proxy unchecked before it logs
				// in again.
				SharedPreferences prefs=MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",Context.MODE_PRIVATE);
				String devicePassword=prefs.getString("devicePassword", null);
				String sub=prefs.getString("currentSubscriber", null);
				proxy.setSubscriberId(sub);
				proxy.setDevicePassword(devicePassword);
				proxy.login();
				sID = proxy.getSessionId() ;
				
				result = jsonClient.execute(sID, url, "RegistrationService.IsEmailValid", params);
			
			}
			
			// The reply's "Result" must be a boolean or a "true"/"false" string, otherwise
			// JSONException leads to code 0.
			return result.getBoolean("Result");
			
		} catch (Exception ex) {
			LeapException e=processException(ex);
			Logger.log(1, this, e.toString());
			throw e;
		}
	}
	
	/**
	 * register a new subscriber in the server
	 * 
	 * @param registrationRequest: subscriber information 
	 * @return subscriber information from server and device password
	 * Should never be called from main thread
	 */
	public LCRegistrationResponseVO registerSubscriber(LCSubscriberRegistrationVO registrationRequest) throws LeapException
	{
		JSONRPCClient jsonClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl() ;
		String sID = proxy.getSessionId() ;
		
		// The caller's request object is filled in place with device data, the application code
		// and the URL, overwriting any values it held.
		Context context = MobileLibraryFactory.getInstance().getContext();
		// set device data
		registrationRequest.uid = DeviceInformation.getDeviceId(context) ;
		registrationRequest.deviceType = DeviceInformation.getDeviceType() ;
		registrationRequest.vendor = DeviceInformation.getVendor() ;
		registrationRequest.model = DeviceInformation.getModel() ;
		registrationRequest.os = DeviceInformation.getOS() ;
		registrationRequest.osVersion = DeviceInformation.getOSVersion() ;
		registrationRequest.provider = DeviceInformation.getProvider(context) ;
		registrationRequest.applicationCode = proxy.getApplicationCode();
		registrationRequest.leapCentralRegion= url;
		try {
			
			JSONObject params = new JSONObject();
			// The request is serialized once, and the retry sends the same parameters.
			params.put("registrationRequest", registrationRequest.toJSON());
			
			
			JSONObject result;
			try {
				result = jsonClient.execute(sID, url, "RegistrationService.RegisterSubscriber", params);
				
			} catch (SessionException e) {
				

				SharedPreferences prefs=context.getSharedPreferences("Session",Context.MODE_PRIVATE);
				String devicePassword=prefs.getString("devicePassword", null);
				String sub=prefs.getString("currentSubscriber", null);
				proxy.setSubscriberId(sub);
				proxy.setDevicePassword(devicePassword);
				proxy.login();
				sID = proxy.getSessionId() ;
				result = jsonClient.execute(sID, url, "RegistrationService.RegisterSubscriber", params);
			

			}
			
			// parse response
			LCRegistrationResponseVO out = new LCRegistrationResponseVO();
			out.fromJSON(result.getJSONObject("Result"));
			
			// Only the device password is stored; unlike subscriber login, the subscriber id is
			// left as is and no new login is made.
			proxy.setDevicePassword(out.devicePassword);
			return out;
			
		} catch (Exception ex) {
			LeapException e=processException(ex);
			Logger.log(1, this, e.toString());
			throw e;
		}
	}


	/**
	 * Should never be called from main thread
	 */
	public LCReloadProfileVO reloadProfile(String email, String pin) throws LeapException
	{
		
		// Collects device data outside the try block, so a failure here escapes without mapping.
		JSONRPCClient jsonClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl() ;
		Context context = MobileLibraryFactory.getInstance().getContext();
		// set device data
		String sID = proxy.getSessionId() ;
		String deviceUID = DeviceInformation.getDeviceId(context) ;
		String applicationCode = proxy.getApplicationCode() ;
		String deviceType = DeviceInformation.getDeviceType() ;
		String vendor = DeviceInformation.getVendor() ;
		String model = DeviceInformation.getModel() ;
		String os = DeviceInformation.getOS() ;
		String osVersion = DeviceInformation.getOSVersion() ;
		String provider = DeviceInformation.getProvider(context) ;
		
		try {
		
			JSONObject params = new JSONObject();
			params.put("email", email);
			params.put("pin", pin);
			params.put("applicationCode", applicationCode);
			params.put("UID", deviceUID);
			params.put("deviceType", deviceType);
			params.put("vendor", vendor);
			params.put("model", model);
			params.put("os", os);
			params.put("osVersion", osVersion);
			params.put("provider", provider);
			params.put("leapCentralRegion", url);
			
			
			
			JSONObject result;
			try {
				// An empty session id is sent as is; only a SessionException triggers the re-login
				// retry.
				result = jsonClient.execute(sID, url, "RegistrationService.ReloadProfile", params);
				
			} catch (SessionException e) {
				

				SharedPreferences prefs=context.getSharedPreferences("Session",Context.MODE_PRIVATE);
				String devicePassword=prefs.getString("devicePassword", null);
				String sub=prefs.getString("currentSubscriber", null);
				proxy.setSubscriberId(sub);
				proxy.setDevicePassword(devicePassword);
				proxy.login();
				sID = proxy.getSessionId() ;
				result = jsonClient.execute(sID, url, "RegistrationService.ReloadProfile", params);
			
			}
			
			LCReloadProfileVO out = new LCReloadProfileVO();
			out.fromJSON(result.getJSONObject("Result"));
			// The returned device password replaces the proxy's for later logins.
			proxy.setDevicePassword(out.devicePassword);
			
			return out;
			
		} catch (Exception ex) {
			LeapException e=processException(ex);
			Logger.log(1, this, e.toString());
			throw e;
		}
	}

	
	/**
	 * There is no session retry. The keys are capitalized here, unlike the other calls, to match
	 * what this service reads.
	 */
	public void resetPassword(String email, String secretAnswer) throws LeapException
	{
		JSONRPCClient jsonClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl() ;
		String sID = proxy.getSessionId() ;

		try {
			JSONObject params = new JSONObject();
			params.put("Email", email);
			params.put("SecretAnswer", secretAnswer);
			
			jsonClient.execute(sID, url, "RegistrationService.ResetPassword", params);
			
		} catch (Exception ex) {
			LeapException e=processException(ex);
			Logger.log(1, this, e.toString());
			throw e;
		}
	}
	
	/**
	 * There is no session retry; the server method is spelled "RecoverPIN".
	 */
	public void recoverPin(String email) throws LeapException
	{
		JSONRPCClient jsonClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl() ;
		String sID = proxy.getSessionId() ;
		
		try {
			JSONObject params = new JSONObject();
			params.put("email", email);
			jsonClient.execute(sID, url, "RegistrationService.RecoverPIN", params);
			
		}catch (Exception ex) {
			LeapException e=processException(ex);
			Logger.log(1, this, e.toString());
			throw e;
		}
	}
	
	/**
	 * check is device is already registered
	 * 
	 * @return true/false
	 * Should never be called from main thread
	 */
	public boolean isDeviceInUse() throws LeapException
	{
		// Sends only the device id, and an expired session fails without a retry.
		JSONRPCClient jsonClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl() ;
		String sID = proxy.getSessionId() ;
		Context context = MobileLibraryFactory.getInstance().getContext();
		String deviceUID = DeviceInformation.getDeviceId(context) ;
		
		try {
			JSONObject params = new JSONObject();
			params.put("UID", deviceUID);
			JSONObject result = jsonClient.execute(sID, url, "RegistrationService.IsDeviceInUse", params);
			
			return result.getBoolean("Result");
				
		} catch (Exception ex) {
			LeapException e=processException(ex);
			Logger.log(1, this, e.toString());
			throw e;
		}
	}

	/**
	 * Returns the server's "Result" as a string; getString throws JSONException when it is
	 * missing.
	 */
	public String getTermsURL(String requestedLanguage) throws LeapException
	{
		
		JSONRPCClient jsonClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl() ;
		String sID = proxy.getSessionId() ;
		
		try {
		
			JSONObject params = new JSONObject();
			params.put("requestedLanguage", requestedLanguage);
			JSONObject result = jsonClient.execute(sID, url, "RegistrationService.GetTermsURL", params);

			return result.getString("Result");
			
		} catch (Exception ex) {
			LeapException e=processException(ex);
			Logger.log(1, this, e.toString());
			throw e;
		}
	}
	
	/**
	 * The request is sent with an empty parameter object.
	 */
	public String getBaseURL() throws LeapException
	{
		
		JSONRPCClient jsonClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl() ;
		String sID = proxy.getSessionId() ;
		
		try {
			JSONObject params = new JSONObject();
			JSONObject result = jsonClient.execute(sID, url, "RegistrationService.GetBaseURL", params);

			return result.getString("Result");
			
		} catch (Exception ex) {
			LeapException e=processException(ex);
			Logger.log(1, this, e.toString());
			throw e;
		}
	}


	public void registerPushToken(String pushToken) throws LeapException
	{
		JSONRPCClient jsonClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl() ;
		String sID = proxy.getSessionId() ;
		// The application code is sent with the token, so the server can tell apart tokens from
		// different applications on one device.
		String applicationCode = proxy.getApplicationCode();
		
		try {
			JSONObject params = new JSONObject();
			params.put("applicationCode", applicationCode);
			params.put("pushToken", pushToken);
			try {
				jsonClient.execute(sID, url, "PushRegistrationService.RegisterToken", params);
			} catch (SessionException e) {
				// the token belongs to the session's device: log in again as the other calls do
				SharedPreferences prefs=MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",Context.MODE_PRIVATE);
				proxy.setSubscriberId(prefs.getString("currentSubscriber", null));
				proxy.setDevicePassword(prefs.getString("devicePassword", null));
				proxy.login();
				// The fresh session id is read straight from the proxy; the local sID keeps the
				// old value.
				jsonClient.execute(proxy.getSessionId(), url, "PushRegistrationService.RegisterToken", params);
			}
			
		}catch (Exception ex) {
			LeapException e=processException(ex);
			Logger.log(1, this, e.toString());
			throw e;
		}
	}

	
}
