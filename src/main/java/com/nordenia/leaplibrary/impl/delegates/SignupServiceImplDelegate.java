/*
 * Callbacks for the signup service: one success method, and one failure method receiving a
 * LeapError.
 */
package com.nordenia.leaplibrary.impl.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;

/**
 * The SignupServiceImpl delegate interface.
 */
public interface SignupServiceImplDelegate {

	void signupSuccessful();
	void signupFailed(LeapError error);
}
