/*
 * Holds one process-wide hub that keeps the Proxy and hands out an LCGatewayServiceSync bound to
 * it, built lazily; getInstance returns null until create has run.
 */
package com.nordenia.leaplibrary.messaging.impl.comunications;

import com.nordenia.leaplibrary.impl.communications.Proxy;
import com.nordenia.leaplibrary.log.Logger;

public class CommunicationMessagingHubSync
{
	private static CommunicationMessagingHubSync instance = null;
	private LCGatewayServiceSync gatewayService;
	private Proxy proxy;

	public static CommunicationMessagingHubSync getInstance()
	{
		return instance;
	}

	public static CommunicationMessagingHubSync create(Proxy proxy)
	{
		String message = "CommunicationMessagingHubSync create(proxy: \"" + proxy + "\")";
		Logger.log(0, message);

		// Each call replaces the shared instance, so callers holding the earlier hub keep its old
		// proxy and gateway service.
		instance = new CommunicationMessagingHubSync(proxy);
		return instance;
	}

	private CommunicationMessagingHubSync(Proxy proxy)
	{
		this.proxy = proxy;
	}

	public Proxy getProxy()
	{
		return this.proxy;
	}

	public LCGatewayServiceSync getLCGatewayService()
	{
		if (this.gatewayService == null)
		{
			this.gatewayService = new LCGatewayServiceSync(this.proxy);
		}
		return this.gatewayService;
	}
}
