/*
 * Declares e-mail subscriber calls scoped by accountCode: signup, e-mail and profile checks,
 * login, password reset and recovery, secret question lookup and logout. The blocking forms return
 * their result or throw LeapException. signup, isEmailInUse, login, resetPassword, recoverPassword
 * and logout also have a void overload ending in an AppSpecificNamedServiceDelegate. existProfile
 * and secretQuestion exist only in blocking form.
 */
package com.nordenia.leaplibrary.api;

import com.nordenia.leaplibrary.api.delegates.AppSpecificNamedServiceDelegate;
import com.nordenia.leaplibrary.commons.error.LeapException;

/**
 * Named (e-mail) subscribers of an account and application.
 */
public interface AppSpecificNamedService {

	/**
	 * Of all the calls here, only signup also takes activationCode and corporateId besides
	 * accountCode, along with the name, PIN and secret question and answer.
	 */
	void signup(String email, String firstName, String lastName, String pin, String secretQuestion,
			String secretAnswer, String accountCode, String activationCode, String corporateId) throws LeapException;

	boolean isEmailInUse(String email, String accountCode) throws LeapException;

	void login(String email, String accountCode, String pin, boolean rememberPin) throws LeapException;

	void resetPassword(String email, String accountCode, String secretAnswer) throws LeapException;

	void recoverPassword(String email, String accountCode) throws LeapException;

	boolean existProfile(String email, String accountCode) throws LeapException;

	String secretQuestion(String email, String accountCode) throws LeapException;

	void logout() throws LeapException;

	void signup(String email, String firstName, String lastName, String pin, String secretQuestion,
			String secretAnswer, String accountCode, String activationCode, String corporateId,
			AppSpecificNamedServiceDelegate delegate);

	void isEmailInUse(String email, String accountCode, AppSpecificNamedServiceDelegate delegate);

	void login(String email, String accountCode, String pin, boolean rememberPin,
			AppSpecificNamedServiceDelegate delegate);

	void resetPassword(String email, String accountCode, String secretAnswer, AppSpecificNamedServiceDelegate delegate);

	void recoverPassword(String email, String accountCode, AppSpecificNamedServiceDelegate delegate);

	void logout(AppSpecificNamedServiceDelegate delegate);
}
