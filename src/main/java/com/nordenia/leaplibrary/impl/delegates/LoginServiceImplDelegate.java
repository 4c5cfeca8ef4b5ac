/*
 * Callbacks for the login service: each of its four operations has a success method and a failure
 * method that receives the LeapError describing what went wrong.
 */
package com.nordenia.leaplibrary.impl.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;

/**
 * The LoginServiceImpl delegate interface.
 */
public interface LoginServiceImplDelegate {

	void loginSuccessful();
	void loginFailed(LeapError error);

	/**
	 * inUse tells the caller whether the checked email already belongs to an account.
	 */
	void isEmailInUseSuccessful(boolean inUse);
	void isEmailInUseFailed(LeapError error);

	void resetPasswordSuccessful();
	void resetPasswordFailed(LeapError error);

	void recoverPasswordSuccessful();
	void recoverPasswordFailed(LeapError error);
}
