package com.nordenia.leaplibrary.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;

/**
 * Delegate for anonymous users of the proprietary application. Only
 * signupAppSpecificAnonymousSuccessful receives the generated anonymous Id; the login callbacks
 * carry none.
 */
public interface AppSpecificAnonymousServiceDelegate {
	
	/**
	 * Called upon successfully signing up a anonymous user through the proprietary application.
	 * @param anonymousId The generated anonymous Id of the user. 
	 */
	void signupAppSpecificAnonymousSuccessful(String anonymousId);
	
	/**
	 * Called upon unsuccessfully attempting to sign up a anonymous user through the proprietary application
	 * @param error The error.
	 */
	void signupAppSpecificAnonymousFailed(LeapError error);
	
	/**
	 * Called upon successfully logging in a anonymous user based on the proprietary application.
	 */
	void loginAppSpecificAnonymousSuccessful();
	
	/**
	 * Called upon unsuccessfully attempting to log in a anonymous user based on the proprietary application
	 * @param error The error.
	 */
	void loginAppSpecificAnonymousFailed(LeapError error);
}
