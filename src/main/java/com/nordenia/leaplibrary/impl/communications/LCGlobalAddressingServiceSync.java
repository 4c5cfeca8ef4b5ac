/*
 * Makes synchronous global-addressing calls to LeapCentral: finding the region server for the
 * application and checking the application version. Both calls build params, send them through
 * execute (with one retry after a re-login when the session is refused) and turn any failure into
 * a logged LeapException. getLeapCentralRegion also changes the proxy's url. CommunicationHubSync
 * gives that same proxy to every module service, so afterwards all of their requests go to the new
 * region.
 */
package com.nordenia.leaplibrary.impl.communications;

import android.content.SharedPreferences;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.communications.vo.LCApplicationVersionVO;
import com.nordenia.leaplibrary.jsonrpc.api.ConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCException;
import com.nordenia.leaplibrary.jsonrpc.api.NoConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.SessionException;
import com.nordenia.leaplibrary.log.Logger;

import org.json.JSONObject;

public class LCGlobalAddressingServiceSync {

	private final String getLeapCentralRegionMethod = "GlobalAddressingService.GetLeapCentralRegion";
	private final String checkVersionMethod = "GlobalAddressingService.CheckVersion";

	private final String resultParam = "Result";

	private Proxy proxy = null;

	public LCGlobalAddressingServiceSync(Proxy proxy){
		this.proxy = proxy;
	}

	/**
	 * Same mapping as the account service: a NoConnectionException reports the outage and gets
	 * 330, a ConnectionException gets 329, a JSONRPCException keeps the server's own code, and
	 * anything else gets 0; the first matching branch wins.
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
	 * The retry after a re-login reuses the url read before the first attempt and takes only a
	 * fresh session id from the proxy. The retry runs outside the try, so its exceptions go
	 * straight to the caller.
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
	 * Asks for the LeapCentral url of the application's region and, when one is
	 * given, directs the proxy to it.
	 * 
	 * @return the region url, or "" when the current one stays
	 */
	public String getLeapCentralRegion() throws LeapException{
		try {
			JSONObject params = new JSONObject();
			// The application code comes from the proxy, not from the caller.
			params.put("applicationCode", proxy.getApplicationCode());

			JSONObject result = execute(getLeapCentralRegionMethod, params);
			// A null or missing Result becomes "", so the length test below also covers that case.
			String region = result.isNull(resultParam) ? "" : result.getString(resultParam);
			// An empty region leaves the proxy url as it is. For example, Result "" keeps the
			// current server, while any non-empty text is taken as the new url without further
			// checks.
			if (region.length() > 0) {
				proxy.setUrl(region);
			}
			return region;
		} catch (Exception e) {
			LeapException ex = processException(e);
			Logger.log(1, this, ex.toString());
			throw ex;
		}
	}

	public LCApplicationVersionVO checkVersion(String accountCode, String applicationId,
			String applicationOrigin, String deviceModel, String language) throws LeapException{
		try {
			JSONObject params = new JSONObject();
			params.put("accountCode", accountCode);
			params.put("applicationId", applicationId);
			params.put("applicationOrigin", applicationOrigin);
			params.put("deviceModel", deviceModel);
			params.put("language", language);

			JSONObject result = execute(checkVersionMethod, params);
			LCApplicationVersionVO version = new LCApplicationVersionVO();
			// The reply must carry Result as an object; otherwise the JSONException ends up as a
			// LeapException with code 0.
			version.fromJSON(result.getJSONObject(resultParam));
			return version;
		} catch (Exception e) {
			LeapException ex = processException(e);
			Logger.log(1, this, ex.toString());
			throw ex;
		}
	}
}
