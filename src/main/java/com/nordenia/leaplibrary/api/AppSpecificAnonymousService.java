/*
 * Offers the same signup, login and logout shape as the account-wide anonymous service, scoped to
 * account and application. Each call comes as a blocking form that returns its result or throws
 * LeapException, and as a void overload taking an AppSpecificAnonymousServiceDelegate.
 */
package com.nordenia.leaplibrary.api;

import com.nordenia.leaplibrary.api.delegates.AppSpecificAnonymousServiceDelegate;
import com.nordenia.leaplibrary.commons.error.LeapException;

/**
 * Anonymous subscribers of an account and application.
 */
public interface AppSpecificAnonymousService {

	/**
	 * The delegate overload of signup returns void, so its String is never handed back by the call
	 * itself.
	 */
	String signup(String pin, String accountCode, String activationCode) throws LeapException;

	void login(String guid, String accountCode, String pin, boolean rememberPin) throws LeapException;

	void logout() throws LeapException;

	void signup(String pin, String accountCode, String activationCode, AppSpecificAnonymousServiceDelegate delegate);

	void login(String guid, String accountCode, String pin, boolean rememberPin,
			AppSpecificAnonymousServiceDelegate delegate);

	void logout(AppSpecificAnonymousServiceDelegate delegate);
}
