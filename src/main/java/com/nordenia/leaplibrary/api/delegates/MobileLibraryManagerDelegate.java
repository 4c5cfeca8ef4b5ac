package com.nordenia.leaplibrary.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;

/**
 * Lifecycle callbacks for the MobileLibraryManager. All arrive asynchronously, so implementations
 * cannot assume they run on the calling thread. A non-critical error is reported separately from
 * startupFailed.
 */
public interface MobileLibraryManagerDelegate {

	/**
	 * Called upon initializing The MobileLibraryManager.  Note that this call is performed asynchronously.
	 */
	void startupSuccessful();
	
	/**
	 * Called unsuccessfully in attempting to initialize the MobileLibraryManager.  Note that this call is performed asynchronously.
	 * @param error The error.
	 */
	void startupFailed(LeapError error);
	
	/**
	 * Called upon non-critical error detection.  Note that this call is performed asynchronously.
	 * @param error The error.
	 */
	void startupDetectedNonCriticalError(LeapError error);
	
	/**
	 * Called upon shutting down the MobileLibraryManager. Note that this call is performed asynchronously.
	 */
	void shutdownSuccessful();
	
	/**
	 * Called unsuccessfully in attempting to shut down MobileLibraryManager. Note that this call is performed asynchronously.
	 * @param error The error.
	 */
	void shutdownFailed(LeapError error);
	
}
