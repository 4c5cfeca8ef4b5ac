package com.nordenia.leaplibrary.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;

/**
 * The account based anonymous services delegate interface.
 * 
 *
 */
public interface AccountAnonymousServicesDelegate {

	/**
	 * Called upon successfully signing up a anonymous user through the account.
	 * @param anonymousId The generated anonymous Id of the user. 
	 */
	void signupAccountAnonymousSuccessful(String anonymousId);
	
	/**
	 * Called upon unsuccessfully attempting to sign up a anonymous user through the account
	 * @param error The error.
	 */
	void signupAccountAnonymousFailed(LeapError error);
	
	/**
	 * Called upon successfully logging in a anonymous user based on an account
	 */
	void loginAccountAnonymousSuccessful();
	
	/**
	 * Called upon unsuccessfully attempting to log in a anonymous user based on an account
	 * @param error The error.
	 */
	void loginAccountAnonymousFailed(LeapError error);
}
