package com.nordenia.leaplibrary.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;

/**
 * The delegate interface relative to user accounts in the
 * System-wide colony.
 * 
 *
 */
public interface SystemWideAnonymousServiceDelegate {

	/**
	 * Called upon successfully signing up a anonymous user on the system-wide colony. Note that
	 * this call is performed asynchronously.
	 * @param anonymousId The generated anonymous ID of the user.
	 */
	void signupSystemWideAnonymousSuccessful(String anonymousId);
	
	/**
	 * Called upon unsuccessfully signing up a anonymous user on the system-wide colony.  Note that this call 
	 * is performed asynchronously.
	 * @param error The error.
	 */
	void signupSystemWideAnonymousFailed(LeapError error);
	
	/**
	 * Called upon successfully logging in a anonymous user on the system-wide colony.  Note that this call is 
	 * performed asynchronously.
	 */
	void loginSystemWideAnonymousSuccessful();
	
	/**
	 * Called upon unsuccessfully logging in a anonymous user on the system-wide colony.  Note that this call is 
	 * performed asynchronously.
	 * @param error The error.
	 */
	void loginSystemWideAnonymousFailed(LeapError error);
}
