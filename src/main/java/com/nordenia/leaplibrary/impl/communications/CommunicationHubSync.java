package com.nordenia.leaplibrary.impl.communications;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.jsonrpc.impl.JSONRPCClientImpl;
import com.nordenia.leaplibrary.log.Logger;

/**
 * General communication hub of the library. It creates the proxy shared by
 * every module hub and hands out the services that make synchronous
 * requests to LeapCentral.
 */
public class CommunicationHubSync {

	/**
	 * Every service of LeapCentral answers at the server url itself: the
	 * module hubs share this proxy and only name their service in the method.
	 */
	private static final String CHANNEL = "";

	private static CommunicationHubSync instance = null;
	private Proxy proxy;

	private LCLoginServiceSync lcLoginService;
	private LCRegistrationServiceSync lcRegistrationService;
	private LCSubscriberServiceSync lcSubscriberService;
	private LCAccountServiceSync lcAccountService;
	private LCGlobalAddressingServiceSync lcGlobalAddressingService;

	/**
	 * Gets the singleton instance created
	 */
	public static CommunicationHubSync getInstance() {
		return instance;
	}

	/**
	 * Creates the hub, its proxy and, unless one is given, the JSON-RPC client
	 * 
	 * @param debug logs every request and response
	 * @param applicationCode the application code
	 * @param url the LeapCentral url
	 * @param jsonRpcClient a client to use instead of the HTTP one (tests), or null
	 */
	public static CommunicationHubSync create(boolean debug, String applicationCode, String url,
			JSONRPCClient jsonRpcClient) throws Exception {
		Logger.log(0, "CommunicationHubSync create(url: \"" + url + "\")");
		if (jsonRpcClient == null) {
			jsonRpcClient = new JSONRPCClientImpl(debug);
		}
		Context context = MobileLibraryFactory.getInstance().getContext();
		SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
		String devicePassword = session.getString("devicePassword", null);

		instance = new CommunicationHubSync(new ProxyImpl(applicationCode, devicePassword, CHANNEL, url,
				jsonRpcClient));
		return instance;
	}

	private CommunicationHubSync(Proxy proxy) {
		this.proxy = proxy;
	}

	public Proxy getProxy() {
		return proxy;
	}

	public LCLoginServiceSync getLCLoginService() {
		if (lcLoginService == null) {
			lcLoginService = new LCLoginServiceSync(proxy);
		}
		return lcLoginService;
	}

	public LCRegistrationServiceSync getLCRegistrationnService() {
		if (lcRegistrationService == null) {
			lcRegistrationService = new LCRegistrationServiceSync(proxy);
		}
		return lcRegistrationService;
	}

	public LCSubscriberServiceSync getLCSubscriberService() {
		if (lcSubscriberService == null) {
			lcSubscriberService = new LCSubscriberServiceSync(proxy);
		}
		return lcSubscriberService;
	}

	public LCAccountServiceSync getLCAccountService() {
		if (lcAccountService == null) {
			lcAccountService = new LCAccountServiceSync(proxy);
		}
		return lcAccountService;
	}

	public LCGlobalAddressingServiceSync getLCGlobalAddressingService() {
		if (lcGlobalAddressingService == null) {
			lcGlobalAddressingService = new LCGlobalAddressingServiceSync(proxy);
		}
		return lcGlobalAddressingService;
	}
}
