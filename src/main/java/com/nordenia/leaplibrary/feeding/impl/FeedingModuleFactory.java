/*
 * Lazily creates one FeedingModuleManagerImpl on the first getInstance call and returns that same
 * object on every later call.
 */
package com.nordenia.leaplibrary.feeding.impl;

import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;

public class FeedingModuleFactory {
	
	private static FeedingModuleManager instance = null;
	
	public static FeedingModuleManager getInstance(){
		if(instance ==null){
			instance = new FeedingModuleManagerImpl();
		}
		
		return instance;
	}

}
