/*
 * Builds one ClickthroughModuleManagerImpl on the first getInstance call and returns that same
 * object on every later call.
 */
package com.nordenia.leaplibrary.clickthrough.impl;

import com.nordenia.leaplibrary.clickthrough.api.ClickthroughModuleManager;

public class ClickthroughModuleFactory
{
	private static ClickthroughModuleManager	instance	= null;

	public ClickthroughModuleFactory ()
	{
	}

	public static ClickthroughModuleManager getInstance ()
	{
		if (instance == null) {
			instance = new ClickthroughModuleManagerImpl();
		}
		return instance;
	}

}
