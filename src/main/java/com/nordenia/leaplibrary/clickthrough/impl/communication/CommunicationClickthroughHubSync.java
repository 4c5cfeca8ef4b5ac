package com.nordenia.leaplibrary.clickthrough.impl.communication;

import com.nordenia.leaplibrary.impl.communications.Proxy;
import com.nordenia.leaplibrary.log.Logger;

/**
 * General communication class for Clickthrough Hub.
 * It has the necessary methods to be able to make 
 * a synchronous request to the gateway.
 */
public class CommunicationClickthroughHubSync {

	private static CommunicationClickthroughHubSync instance			= null;
	private Proxy proxy;
	
	private LCClickthroughServiceSync lcClickthroughService;
	
	
	/**
	 * Gets the singleton instance created
	 * 
	 * @return
	 *         the singleton instance
	 */	
	public static CommunicationClickthroughHubSync getInstance() {
		// Returns null until create has been called.
		return instance;
	}
	
	/**
	 * Creates a new instance of the communication class and stores it as the singleton instance
	 * 
	 * @return
	 * 		   the communication hub
	 */
	public static CommunicationClickthroughHubSync create(Proxy proxy) {
		// Each call replaces the stored instance, so getInstance no longer returns earlier hubs or
		// their cached services.
		instance = new CommunicationClickthroughHubSync(proxy);
		return instance;
	}
	
	/**
	 * Creates an instance of the communication class
	 * 
	 */
	private CommunicationClickthroughHubSync(Proxy proxy) {
		super();
		this.proxy = proxy;
	}
	
	
	public Proxy getProxy() {
		return proxy;
	}
	
	/**
	 * Gets the service which allows to make remote calls to the gateway
	 * through a synchronous method
	 * 
	 * @return
	 * 			the service
	 */
	public LCClickthroughServiceSync getLCClickthroughService() {
		
		Logger.log(0, this, "getLCClickthroughService()");
		
		// Built once per hub and bound to the proxy passed at creation. Later calls reuse it.
		if (lcClickthroughService == null) {
			lcClickthroughService = new LCClickthroughServiceSync(proxy);
		}
		return lcClickthroughService;
	}
	
}
