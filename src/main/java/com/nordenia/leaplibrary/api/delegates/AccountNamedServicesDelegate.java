/*
 * Callbacks for account-named user sign-up, login, password reset and recovery, and email-in-use
 * checks, each paired as a success method and a failure method receiving a LeapError.
 */
package com.nordenia.leaplibrary.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;

/**
 * Account-named user services delegate interface.
 * 
 *
 */
public interface AccountNamedServicesDelegate {
	
	void signupAccountNamedSuccessful();
	void signupAccountNamedFailed(LeapError error);
	
	void loginAccountNamedSuccessful();
	void loginAccountNamedFailed(LeapError error);
	
	void resetPasswordAccountNamedSuccessul();
	void resetPasswordAccountNamedFailed(LeapError error);
	
	void recoverPasswordAccountNamedSuccessful();
	void recoverPasswordAccountNamedFailed(LeapError error);
	
	/**
	 * emailInUse carries the answer of the check.
	 */
	void isEmailInUseAccountNamedSuccessful(boolean emailInUse);
	void isEmailInUseAccountNamedFailed(LeapError error);
	
}
