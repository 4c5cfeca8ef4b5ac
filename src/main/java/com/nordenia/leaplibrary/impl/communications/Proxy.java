/*
 * Connection state and session operations shared by the service classes. They read the JSON-RPC
 * client, session id and endpoint URL from it before each call. On a session error they set the
 * credentials and call login to obtain a fresh session id.
 */
package com.nordenia.leaplibrary.impl.communications;

import com.nordenia.leaplibrary.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.jsonrpc.api.ConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCException;
import com.nordenia.leaplibrary.jsonrpc.api.NoConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.SessionException;

import org.json.JSONException;

public interface Proxy {

	JSONRPCClient getJsonRpcClient();
	
	String getSubscriberId();
	
	String getApplicationCode();
	
	String getDevicePassword();
	
	String getSessionId();
	
	void setSubscriberId(String subscriberId);
	
	/**
	 * Declared to throw DataAccessException because setting the password may also persist it;
	 * ProxyImpl writes it to the "Session" preferences.
	 */
	void setDevicePassword(String devicePassword) throws DataAccessException;
	
	void setSessionId(String sessionId);
	
	void setUrl(String url);
	
	String makeConnectionUrl();
	
	void login() throws JSONException, JSONRPCException, ConnectionException, NoConnectionException, SessionException, DataAccessException ;
	
	void logout() throws JSONException, JSONRPCException, ConnectionException, NoConnectionException, SessionException, DataAccessException ;
	
	void ackNewPassword() throws JSONException, JSONRPCException, ConnectionException, NoConnectionException, SessionException, DataAccessException ;
}
