/*
 * Keeps a single shared hub built from a proxy. getInstance() returns null until create() runs,
 * and each create() replaces it. The feed service is made lazily on first request and reuses the
 * same proxy.
 */
package com.nordenia.leaplibrary.feeding.communication;

import com.nordenia.leaplibrary.impl.communications.Proxy;

public class CommunicationFeedingHubSync {
	 private static CommunicationFeedingHubSync instance;
	 
	public static CommunicationFeedingHubSync getInstance(){
			return instance;
	 }

	public static CommunicationFeedingHubSync create(Proxy aProxy){	
		instance = new CommunicationFeedingHubSync(aProxy);
		return instance;
	}
		
	private CommunicationFeedingHubSync(Proxy aProxy) {
		this.proxy = aProxy;
	}
		
	
	private LCFeedServiceSync lcFeedService;
	private Proxy proxy;
	
	
	public LCFeedServiceSync getLCFeedService() {
		if (lcFeedService == null) 
			lcFeedService = new LCFeedServiceSync(proxy);
		return lcFeedService;

	}
	
}
