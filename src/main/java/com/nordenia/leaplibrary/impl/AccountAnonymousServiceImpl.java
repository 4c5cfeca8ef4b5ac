/*
 * Signs anonymous subscribers up, in and out by checking their inputs and handing them to the
 * signup and login services with the anonymous subscriber type. The username is "anonymous" plus a
 * short GUID made from a random UUID, and signup returns that short GUID so the caller can pass it
 * back to login to rebuild the same username. Each failure is logged and rethrown through
 * processException, with errors that are not LeapException wrapped as code 0. The async variants
 * run the matching sync method on a new thread and report the result to the delegate.
 */
package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.AccountAnonymousService;
import com.nordenia.leaplibrary.api.delegates.AccountAnonymousServicesDelegate;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.ShortGUID;
import com.nordenia.leaplibrary.commons.utils.Validator;
import com.nordenia.leaplibrary.log.Logger;

import java.util.UUID;

public class AccountAnonymousServiceImpl extends ServiceBase implements AccountAnonymousService {

	public AccountAnonymousServiceImpl() {
		super(LocalizedStringBase.getInstance());
	}

	/**
	 * Sign up sync method
	 * @throws LeapException 
	 */
	public String signup(String pin, String accountCode, String activationCode) throws LeapException {
		Logger.log(0, this, "signup()");

		try {
			// The short form, not the full username, is what signup returns, so a client needs to
			// keep only this value to log in later.
			String uuid = UUID.randomUUID().toString();
			String shortGUID = ShortGUID.convertGUIDToShortGUID(uuid);
			String username = "anonymous" + shortGUID;

			// The account code is checked before the activation code, so with both missing the
			// caller sees 313, not 312.
			if (accountCode == null || accountCode.length() == 0)
				throw this.processException(313);
			else if (!Validator.isValidAccountCode(accountCode)) {
				throw this.processException(311);
			}

			if (activationCode == null || activationCode.length() == 0)
				throw this.processException(312);

			SignupServiceImpl ssi = new SignupServiceImpl();
			// The generated username fills two argument positions, the string fields between them
			// are empty, and any LeapException from the signup service reaches the catch below.
			ssi.signup(username, accountCode, activationCode, "", "", "", pin, null, null, username, LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS);
			return shortGUID;

		} catch (LeapException e) {
			Logger.log(1, this, e.toString());
			throw this.processException(e);
		} catch (Exception e) {
			LeapException le = this.processException(0);
			le.exception = e;
			Logger.log(1, this, le.toString());
			throw this.processException(le);
		}

	}
	
	/**
	 * Login sync
	 * @throws LeapException 
	 */
	public void login(String guid, String accountCode, String pin, boolean rememberPin) throws LeapException {
		Logger.log(0, this, "login()");

		try {
			// The username is built before the guid is checked, so a null guid gives
			// "anonymousnull" here, but the 370 check rejects it before the value is used.
			String loginUsername = "anonymous" + guid;
			
			// Because of this order, account code errors (313, 311) are reported ahead of guid
			// errors (370, 369).
			if (accountCode == null || accountCode.length() == 0)
				throw this.processException(313);
			else if (!Validator.isValidAccountCode(accountCode)) {
				throw this.processException(311);
			}
			
			if (guid == null || guid.length() == 0)
				throw this.processException(370);
			else if (!Validator.isValidShortGuid(guid)) {
				throw this.processException(369);
			}

			LoginServiceImpl lsi = new LoginServiceImpl();
			// The password argument is empty, and only the pin and rememberPin flag carry the
			// user's credentials.
			lsi.login(loginUsername, accountCode, "", pin, rememberPin, LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS);
			
		} catch (LeapException e) {
			Logger.log(1, this, e.toString());
			throw this.processException(e);
		} catch (Exception e) {
			// Unexpected exceptions become error 0 with the cause attached, so callers receive
			// only LeapException.
			LeapException le = this.processException(0);
			le.exception = e;
			Logger.log(1, this, le.toString());
			throw this.processException(le);
		}

	}
	
	/**
	 * Logout sync
	 * @throws LeapException 
	 */
	public void logout() throws LeapException {
		Logger.log(0, this, "logout()");
		try {
			LoginServiceImpl lsi = new LoginServiceImpl();
			lsi.logout();
		} catch (LeapException e) {
			Logger.log(1, this, e.toString());
			throw this.processException(e);
		} catch (Exception e) {
			LeapException le = this.processException(0);
			le.exception = e;
			Logger.log(1, this, le.toString());
			throw this.processException(le);
		}
	}

	/**
	 * Sign up async method
	 */
	public void signup(final String pin, final String accountCode, final String activationCode,
			final AccountAnonymousServicesDelegate delegate) {
		// The delegate is called on this worker thread, not the caller's, and an exception thrown
		// by the delegate is logged and swallowed.
		Thread t = new Thread("signup") {

			public void run() {
				try {
					String signupAnonymousUsername = signup(pin, accountCode, activationCode);
					try {
						delegate.signupAccountAnonymousSuccessful(signupAnonymousUsername);
					} catch (Exception e) {
						Logger.log(1, this, e.toString());
					}
				} catch (LeapException e) {
					LeapError error = new LeapError(e);
					try {
						delegate.signupAccountAnonymousFailed(error);
					} catch (Exception e2) {
						Logger.log(1, this, e2.toString());
					}
				}
			}
		};
		t.start();
	}
	
	/**
	 * Login async method
	 */
	public void login(final String guid, final String accountCode, final String pin, final boolean rememberPin, final AccountAnonymousServicesDelegate delegate) {
		Thread t = new Thread("login") {

			public void run() {
				try {
					login(guid, accountCode, pin, rememberPin);
					try {
						delegate.loginAccountAnonymousSuccessful();
					} catch (Exception e) {
						Logger.log(1, this, e.toString());
					}
				} catch (LeapException e) {
					LeapError error = new LeapError(e);
					try {
						delegate.loginAccountAnonymousFailed(error);
					} catch (Exception e2) {
						Logger.log(1, this, e2.toString());
					}
				}
			}
		};
		t.start();			
	}
	
	/**
	 * Logout async method
	 */
	public void logout(final AccountAnonymousServicesDelegate delegate) {
		// Runs logout on its own thread and returns at once, and a LeapException is printed as a
		// stack trace.
		Thread t = new Thread("logout") {
			public void run() {
				try {
					logout();
				} catch (LeapException e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

}
