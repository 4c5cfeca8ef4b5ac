/*
 * A Module that also supplies the use-report service and the configured queue limit for that
 * service.
 */
package com.nordenia.leaplibrary.clickthrough.api;

import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.commons.error.LeapException;

public interface ClickthroughModuleManager
	extends Module
{

	/**
	 * @return the clickthroughService
	 * @throws LeapException
	 */
	public ClickthroughService getClickthroughService() throws LeapException;

	/**
	 * @return the maxUseReportsQueueSize
	 */
	public int getMaxUseReportsQueueSize();

}
