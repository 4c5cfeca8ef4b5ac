/*
 * Keeps one connection's client, credentials, URL and session id in fields, and delegates login,
 * logout and password acknowledgement to the login service held by CommunicationHubSync. login
 * stores the returned session id, acknowledges the new password under a re-entry guard, then saves
 * the new device password in the field and in the "Session" preferences. LCSubscriberServiceSync
 * reads those preferences back before it logs in again.
 */
package com.nordenia.leaplibrary.impl.communications;

import android.content.SharedPreferences;

import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.communications.vo.LCLoginResponseVO;
import com.nordenia.leaplibrary.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.jsonrpc.api.ConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCException;
import com.nordenia.leaplibrary.jsonrpc.api.NoConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.SessionException;

import org.json.JSONException;

class ProxyImpl implements Proxy {

	private JSONRPCClient jsonRpcClient;

	private String subscriberId;
	private String sessionId;
	private String applicationCode;
	private String devicePassword;
	private String channel;
	private String url;
	/**
	 * True only while login runs the acknowledgement. login is synchronized and Java monitors are
	 * re-entrant, so a nested login on the same thread sees the flag and throws instead of
	 * recursing.
	 */
	private boolean loggingIn;

	public ProxyImpl(String applicationCode, String devicePassword, String channel, String url, JSONRPCClient jsonRpcClient) {

		this.applicationCode = applicationCode;
		this.devicePassword = devicePassword;
		this.channel = channel;
		this.url = url;
		this.jsonRpcClient = jsonRpcClient;
	}

	@Override
	public JSONRPCClient getJsonRpcClient() {
		return jsonRpcClient;
	}

	@Override
	public String getSubscriberId() {
		return subscriberId;
	}
	@Override
	public String getApplicationCode() {
		return applicationCode;
	}

	@Override
	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}

	@Override
	public String getDevicePassword() {
		return devicePassword;
	}

	@Override
	public void setDevicePassword(String devicePassword) throws DataAccessException {

		this.devicePassword = devicePassword;

		SharedPreferences session = MobileLibraryFactory.getInstance().getContext()
				.getSharedPreferences("Session", 0);
		SharedPreferences.Editor editor = session.edit();
		editor.putString("devicePassword", devicePassword);
		editor.commit();
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	@Override
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public String makeConnectionUrl() {

		// Joins the two strings with no separator, so url must end where channel begins: url
		// "base/" and channel "svc" give "base/svc".
		return url + channel;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public synchronized void login() throws JSONException, JSONRPCException, ConnectionException, NoConnectionException, SessionException, DataAccessException {

		// the ack retries through login() on a session error: do not log in again within a login
		if (loggingIn)
			throw new SessionException("Device login gave no valid session");
		CommunicationHubSync communicationHub = CommunicationHubSync.getInstance();
		LCLoginServiceSync lcLoginService = communicationHub.getLCLoginService();
		LCLoginResponseVO lcLoginResponseVO = lcLoginService.login();
		// The new session id is stored before the acknowledgement call, so it is already in place
		// while that call runs.
		sessionId = lcLoginResponseVO.sessionId;
		loggingIn = true;
		try {
			lcLoginService.ackNewPassword();
		} finally {
			loggingIn = false;
		}
		// The device password is replaced only after the acknowledgement returns; if it throws,
		// the previously stored password stays.
		setDevicePassword(lcLoginResponseVO.newDevicePasswod);

		SharedPreferences session = MobileLibraryFactory.getInstance().getContext()
				.getSharedPreferences("Session", 0);
		SharedPreferences.Editor editor = session.edit();
		editor.putString("devicePassword", devicePassword);
		editor.commit();
	}
	
	@Override
	public void logout() throws JSONException, JSONRPCException, ConnectionException, NoConnectionException, SessionException, DataAccessException {
		
		// Only delegates to the hub's login service; no field here is changed, including
		// sessionId.
		CommunicationHubSync communicationHub = CommunicationHubSync.getInstance();
		communicationHub.getLCLoginService().logout();
	}
	
	@Override
	public void ackNewPassword() throws JSONException, JSONRPCException, ConnectionException, NoConnectionException, SessionException, DataAccessException{
		CommunicationHubSync communicationHub = CommunicationHubSync.getInstance();
		communicationHub.getLCLoginService().ackNewPassword();
	}
}
