/*
 * Lazily creates and returns the one MessagingModuleManagerImpl shared by all callers, typed as
 * the MessagingModuleManager interface.
 */
package com.nordenia.leaplibrary.messaging.impl;

import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;

public class MessagingModuleFactory
{
	private static MessagingModuleManagerImpl	instance;

	public static MessagingModuleManager getInstance()
	{
		if (instance == null)
		{
			instance = new MessagingModuleManagerImpl();
		}
		return instance;
	}
}
