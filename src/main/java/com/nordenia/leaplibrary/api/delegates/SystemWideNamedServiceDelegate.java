package com.nordenia.leaplibrary.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;

/**
 * Delegate interface relative to user accounts in the
 * System-wide colony.
 * 
 *
 */
public interface SystemWideNamedServiceDelegate {
	
	/**
	 * Called upon successfully signing up a user on the system-wide colony.  Note that this call is performed 
	 * asynchronously.
	 */
	void signupSystemWideNamedSuccessful();
	
	/**
	 * Called upon unsuccessfully signing up a user on the system-wide colony.  Note that this call is performed 
	 * asynchronously.
	 * @param error The error.
	 */
	void signupSystemWideNamedFailed(LeapError error);
	
	/**
	 * Called upon successfully logging in a user on the system-wide colony.  Note that this call is performed
	 * asynchronously.
	 */
	void loginSystemWideNamedSuccessful();
	
	/**
	 * Called upon unsuccessfully logging in a user on the system-wide colony.  Note that this call is performed 
	 * asynchronously. 
	 * @param error The error.
	 */
	void loginSystemWideNamedFailed(LeapError error);
	
	/**
	 * Called upon successfully resetting the password of a logged in user on the system-wide colony.  Note that this call is 
	 * performed asynchronously.  This flow is followed when the user enters security questions in addition to setting the new
	 * password.
	 */
	void resetPasswordSystemWideNamedSuccessful();
	
	/**
	 * Called upon unsuccessfully resetting the password of a logged in user on the system-wide colony.  Note that this call is
	 * performed asynchronously.  This flow is followed when the user enters security questions in addition to setting the new
	 * password.
	 * @param error The error.
	 */
	void resetPasswordSystemWideNamedFailed(LeapError error);
	
	/**
	 * Called upon successfully recovering the password of a user on the system-wide colony.  Note that this call is performed
	 * asynchronously.  This flow is followed when only the user email address is provided to reset the password.
	 */
	void recoverPasswordSystemWideNamedSuccessful();
	
	/**
	 * Called upon unsuccessfully recovering the password of a user on the system-wide colony.  Note that this call is performed
	 * asynchronously.  This flow is followed when only the user email address is provided to reset the password.
	 * @param error The error.
	 */
	void recoverPasswordSystemWideNamedFailed(LeapError error);

	/**
	 * Called upon detecting if an email address is in use asynchronously.
	 * @param inUse True if the email is currently in use by another user. False otherwise.
	 */
	void isEmailInUseSystemWideNamedSuccessful(boolean inUse);
	
	/**
	 * Called upon unsuccessfully attempting to detect whether or not an email address is in use.
	 * @param error The error.
	 */
	void isEmailInUseSystemWideNamedFailed(LeapError error);
	
}
