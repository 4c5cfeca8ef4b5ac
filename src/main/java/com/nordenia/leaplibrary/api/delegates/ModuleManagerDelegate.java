package com.nordenia.leaplibrary.api.delegates;

import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.commons.error.LeapError;

/**
 * The ModuleManager delegate interface.
 * 
 *
 */
public interface ModuleManagerDelegate {

	/**
	 * Called upon successfully starting up a Module. Note that this call is performed asynchronously.
	 * @param module The Module.
	 */
	void startupSuccessful(Module module);
	
	/**
	 * Called upon unsuccessfully attempting to start up a Module. Note that this call is performed asynchronously.
	 * @param module The Module.
	 * @param error The error.
	 */
	void startupFailed(Module module, LeapError error);
	
	/**
	 * Called upon shutting down a Module. Note that this call is performed asynchronously.
	 * @param module The Module.
	 */
	void shutdownSuccessful(Module module);
	
	/**
	 * Called unsuccessfully attempting to shutdown a Module. Note that this call is performed asynchronously.
	 * @param module The Module.
	 * @param error The error.
	 */
	void shutdownFailed(Module module, LeapError error);
	
}
