/*
 * Declares signup, login and logout for account-scoped anonymous subscribers in two forms each: a
 * blocking call that returns its result or throws LeapException, and a void overload ending in an
 * AccountAnonymousServicesDelegate.
 */
package com.nordenia.leaplibrary.api;

import com.nordenia.leaplibrary.api.delegates.AccountAnonymousServicesDelegate;
import com.nordenia.leaplibrary.commons.error.LeapException;

/**
 * Anonymous subscribers of an account.
 */
public interface AccountAnonymousService {

	/**
	 * Only signup yields a value here, and its delegate overload returns void instead.
	 */
	String signup(String pin, String accountCode, String activationCode) throws LeapException;

	void login(String guid, String accountCode, String pin, boolean rememberPin) throws LeapException;

	void logout() throws LeapException;

	void signup(String pin, String accountCode, String activationCode, AccountAnonymousServicesDelegate delegate);

	void login(String guid, String accountCode, String pin, boolean rememberPin,
			AccountAnonymousServicesDelegate delegate);

	void logout(AccountAnonymousServicesDelegate delegate);
}
