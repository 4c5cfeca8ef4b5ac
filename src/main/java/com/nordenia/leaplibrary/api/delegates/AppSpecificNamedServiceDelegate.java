/*
 * Callbacks for app-specific named user sign-up, login, password reset and recovery, and
 * email-in-use checks, each paired as a success method and a failure method receiving a LeapError.
 */
package com.nordenia.leaplibrary.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;

/**
 * Proprietary application based named user delegate interface.
 * 
 *
 */
public interface AppSpecificNamedServiceDelegate {
	
	void signupAppSpecificNamedSuccessful();
	void signupAppSpecificNamedFailed(LeapError error);
	
	void loginAppSpecificNamedSuccessful();
	void loginAppSpecificNamedFailed(LeapError error);
	
	void resetPasswordAppSpecificNamedSuccessful();
	void resetPasswordAppSpecificNamedFailed(LeapError error);
	
	void recoverPasswordAppSpecificNamedSuccessful();
	void recoverPasswordAppSpecificNamedFailed(LeapError error);
	
	/**
	 * Carries the result of the email check; errors go to the failure method.
	 */
	void isEmailInUseAppSpecificNamedSuccessul(boolean emailInUse);
	void isEmailInUseAppSpecificNamedFailed(LeapError error);
	
}
