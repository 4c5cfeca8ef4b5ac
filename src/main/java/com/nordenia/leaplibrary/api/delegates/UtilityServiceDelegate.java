/*
 * Callbacks for utility requests, namely version checks, base and terms URL lookups, device-in-use
 * checks and push token registration, each with success and failure methods.
 */
package com.nordenia.leaplibrary.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;

/**
 * The Utility service delegate interface.
 * 
 *
 */
public interface UtilityServiceDelegate {

	void checkVersionFailed(LeapError error);
	
	void checkVersionSuccessful();
	
	void getBaseURLFailed(LeapError error);
	
	void getBaseURLSuccessful(String baseURL);
	
	void getTermsURLFailed(LeapError error);
	
	void getTermsURLSuccessful(String termsURL);
	
	/**
	 * Version-check callback that carries two flags and a LeapException as a parameter, instead of
	 * going through the failure method.
	 */
	void checkVersionSuccessfulILocalVersionIsMinor(boolean status, boolean releaseNotes, LeapException forceUpdateException);
	
	void isDeviceInUseFailed(LeapError error);
	
	void isDeviceInUseSuccessful(boolean deviceInUse);
	
	void registerPushTokenFailed(LeapError error);
	
	void registerPushTokenSuccesful();
	
}
