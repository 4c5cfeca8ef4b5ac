/*
 * Sends a batch of clickthrough use reports to the gateway over JSON-RPC and turns every failure
 * into a LeapException. The proxy supplies the RPC client, the connection URL and the session id,
 * and it is asked to log in again when the session is rejected.
 */
package com.nordenia.leaplibrary.clickthrough.impl.communication;

import com.nordenia.leaplibrary.clickthrough.impl.LocalizedStringClickthrough;
import com.nordenia.leaplibrary.clickthrough.impl.communication.vo.LCUseReportVOList;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.communications.ComunicationFailure;
import com.nordenia.leaplibrary.impl.communications.Proxy;
import com.nordenia.leaplibrary.jsonrpc.api.ConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCException;
import com.nordenia.leaplibrary.jsonrpc.api.NoConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.SessionException;
import com.nordenia.leaplibrary.log.Logger;

import org.json.JSONObject;

public class LCClickthroughServiceSync {

	private Proxy proxy;

	public LCClickthroughServiceSync(Proxy proxy) {
		this.proxy = proxy;
	}		
	
	/**
	 * Maps a caught exception to a LeapException by type, and the first matching branch wins. A
	 * lost connection also sends the failure notification. A JSON-RPC error keeps the server's
	 * code under the LeapCentral domain. Anything else gets code 0, which this module's lookup
	 * resolves to its unknown-error text.
	 */
	private LeapException processException(Exception e) throws LeapException {
		
		LeapException error = null;
		
		if (e instanceof NoConnectionException) {
			ComunicationFailure.sendNotification();
			error = new LeapException(330, LocalizedStringClickthrough.DOMAIN_CLICK_THROUGH_MODULE, e);
		} else if (e instanceof ConnectionException) {
			error = new LeapException(329, LocalizedStringClickthrough.DOMAIN_CLICK_THROUGH_MODULE, e);
		} else if (e instanceof JSONRPCException) {
			JSONRPCException jsonRpceException = (JSONRPCException)e;
			int errorCode = jsonRpceException.getErrorCode();
			error = new LeapException(errorCode, "LeapCentral", e);
		} else {
			error = new LeapException(0, LocalizedStringClickthrough.DOMAIN_CLICK_THROUGH_MODULE, e);
		}
		
		return error;	
	}
	
	/**
	 * useReports must not be null, because it is printed before the try block. JSON building
	 * errors also reach the outer catch and become code 0.
	 */
	public void postUseReportList(LCUseReportVOList useReports, String accountCode, String applicationCode) throws LeapException {
		
		Logger.log(0, this, "postUseReportList(useReports:\"" + useReports.toString() + "\", accountCode:\"" + accountCode + "\", applicationCode:\"" + applicationCode + "\")");
		
		JSONRPCClient 	jsonRpcClient	= proxy.getJsonRpcClient();
		String 			url				= proxy.makeConnectionUrl();
		String 			sessionID		= proxy.getSessionId();

		try {
			JSONObject parameters = new JSONObject();
			parameters.put("useReports", useReports.toJSON());
			parameters.put("accountCode", accountCode);
			parameters.put("applicationCode", applicationCode);

			try {
				jsonRpcClient.execute(sessionID, url, "GatewayService.PostUseReport", parameters);
			} catch (SessionException e) {
				Logger.log(1, this, e.toString());
				proxy.login();
				sessionID = proxy.getSessionId(); 
				jsonRpcClient.execute(sessionID, url, "GatewayService.PostUseReport", parameters);
			}

		} catch (Exception e) {
			LeapException error = processException(e);
			Logger.log(1, this, error.toString());
			throw error;
		}
		
	}

}
