/*
 * Hands out one shared MobileLibraryManager, created as a MobileLibraryManagerImpl on the first
 * getInstance call and reused afterward.
 */
package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.MobileLibraryManager;

public class MobileLibraryFactory {

	private static MobileLibraryManager instance;
	
	public static MobileLibraryManager getInstance() {
		if (instance == null) { 
			instance = new MobileLibraryManagerImpl();
		}
		return instance;
	}
}
