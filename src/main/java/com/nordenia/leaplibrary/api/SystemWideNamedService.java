/*
 * Declares e-mail subscriber calls without account scoping; login is the only one that takes an
 * accountCode. It covers signup, login, e-mail and profile checks, password reset and recovery,
 * secret question lookup and logout. The blocking forms return their result or throw
 * LeapException. All of them except secretQuestion and existProfile also have a void overload
 * ending in a SystemWideNamedServiceDelegate.
 */
package com.nordenia.leaplibrary.api;

import com.nordenia.leaplibrary.api.delegates.SystemWideNamedServiceDelegate;
import com.nordenia.leaplibrary.commons.error.LeapException;

/**
 * Named (e-mail) subscribers of the whole system.
 */
public interface SystemWideNamedService {

	/**
	 * Unlike the app-specific signup, this one has no accountCode, activationCode or corporateId
	 * parameters.
	 */
	void signup(String email, String firstName, String lastName, String pin, String secretQuestion,
			String secretAnswer) throws LeapException;

	void login(String email, String accountCode, String pin, boolean rememberPin) throws LeapException;

	boolean isEmailInUse(String email) throws LeapException;

	void resetPassword(String email, String answer) throws LeapException;

	void recoverPassword(String email) throws LeapException;

	String secretQuestion(String email) throws LeapException;

	boolean existProfile(String email) throws LeapException;

	void logout() throws LeapException;

	void signup(String email, String firstName, String lastName, String pin, String secretQuestion,
			String secretAnswer, SystemWideNamedServiceDelegate delegate);

	void login(String email, String accountCode, String pin, boolean rememberPin,
			SystemWideNamedServiceDelegate delegate);

	void isEmailInUse(String email, SystemWideNamedServiceDelegate delegate);

	void resetPassword(String email, String answer, SystemWideNamedServiceDelegate delegate);

	void recoverPassword(String email, SystemWideNamedServiceDelegate delegate);

	void logout(SystemWideNamedServiceDelegate delegate);
}
