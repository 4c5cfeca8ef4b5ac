/*
 * Declares signup, login and logout for system-wide anonymous subscribers. Each comes as a
 * blocking call throwing LeapException and as a void overload with a
 * SystemWideAnonymousServiceDelegate.
 */
package com.nordenia.leaplibrary.api;

import com.nordenia.leaplibrary.api.delegates.SystemWideAnonymousServiceDelegate;
import com.nordenia.leaplibrary.commons.error.LeapException;

/**
 * Anonymous subscribers of the whole system.
 */
public interface SystemWideAnonymousService {

	/**
	 * signup needs only a PIN and returns a String, whereas login takes a shortId together with an
	 * accountCode.
	 */
	String signup(String pin) throws LeapException;

	void login(String shortId, String accountCode, String pin, boolean rememberPin) throws LeapException;

	void logout() throws LeapException;

	void signup(String pin, SystemWideAnonymousServiceDelegate delegate);

	void login(String shortId, String accountCode, String pin, boolean rememberPin,
			SystemWideAnonymousServiceDelegate delegate);

	void logout(SystemWideAnonymousServiceDelegate delegate);
}
