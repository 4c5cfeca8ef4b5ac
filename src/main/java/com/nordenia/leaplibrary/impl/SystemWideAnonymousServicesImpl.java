package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.SystemWideAnonymousService;
import com.nordenia.leaplibrary.api.delegates.SystemWideAnonymousServiceDelegate;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.commons.utils.ShortGUID;
import com.nordenia.leaplibrary.commons.utils.Validator;
import com.nordenia.leaplibrary.log.Logger;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Wraps SignupServiceImpl and LoginServiceImpl for system-wide anonymous subscribers, whose user
 * name is "anonymous" followed by a generated short id.
 */
public class SystemWideAnonymousServicesImpl extends ServiceBase implements SystemWideAnonymousService {

	public SystemWideAnonymousServicesImpl() {
		super(LocalizedStringBase.getInstance());
	}
	
	/**
	 * Signup method. Used to sign up a user given a PIN. The username for this user will be auto-assigned.
	 * 
     * Input Values:
     * 
     * |type							|name|description|optional|
	 * |----							|----|------|---------|
	 * |[String](#string)				|pin|The PIN.|No|
	 * 
	 * The user has a username but it is auto-generated.
	 * The only way to login is with the returned auto-generated short id.
	 * 
     * Output Values:
     * The auto-generated short id of the created user will be returned.
     * 
     * Error and Postconditions:
     * Error cases, method has the same state as before called.
     * 
     * Exceptions:
     * * [LeapException](#leapexception)
    
     * @param pin The pin. See pin param of [LoginService Login](#loginservice#login) for more details about PIN restrictions.
	 *
	 * @see SystemWideAnonymousServiceDelegate
	 */
	public String signup(String pin) throws LeapException {
		Logger.log(0, this, "signup()");
		try{
			//App assigned userName
			SecureRandom rn = new SecureRandom();
			// nextLong % 4294967296 lies strictly between -2^32 and 2^32. abs therefore gives 0 to
			// 4294967295 and cannot overflow, because the remainder is never Long.MIN_VALUE.
			long guid = Math.abs(rn.nextLong() % 4294967296L );
			GUID newGUID = new GUID(guid);
			// Lower-cased so the short id returned to the caller matches the lower-cased name that
			// SignupServiceImpl stores.
			String shortGUID = ShortGUID.convertGUIDToShortGUID(newGUID.toString()).toLowerCase(Locale.getDefault());
			String userName = "anonymous" + shortGUID;
			
			SignupServiceImpl signupService = new SignupServiceImpl();
			// Empty account and application codes are accepted because the system-wide anonymous
			// type skips activation-code validation and takes the branch that never reads them.
			// That branch also ignores the corporateId argument.
			signupService.signup(userName,"", "", "",
					"", "", pin,
					null, null, userName, SignupServiceImpl.SUBSCRIBER_TYPE_SYSTEM_WIDE_ANONYMOUS);
			// Only the short id is returned; login rebuilds the full name by adding the
			// "anonymous" prefix again.
			return shortGUID; 
		}
		catch(LeapException e){
			Logger.log(1, this, e.toString());
			throw processException(e);
		}
		catch(Exception e){
			LeapException processed = this.processException(0);
			processed.exception = e;
			Logger.log(1, this, processed.toString());
			throw processException(processed);
		}
	}

	/**
	 * Login method. Used to login an USER that has been signed up as "non-named" with its generated "short id" and a valid account for the corresponding app.
	 * 
      * Input Values:
      * 
     * |type							|name|description|optional|
	 * |----							|----|------|---------|
	 * |[String](#string)				|shortId|The "short id" that is a shortern uuid given by the signup process.|No|
	 * |[String](#string)				|accountCode|The account code.|No|
	 * |[String](#string)				|pin|The PIN for the user with "non-named" account.|No|
	 * |[boolean](#boolean)				|rememberPin|Whether the PIN should be remembered.|No|
	 * 
	 * Error and Postconditions:
	 * Error cases, method has the same state as before called. 
	 * Only if there is no error, user will have logged into the system.
	 * 
	 * Exceptions:
	 * * [LeapException](#leapexception)
	 * 
	 * @param shortId The shortId of the anonymous user.
	 * If Null or empty: Code: [370](#Error-370.)
	 * If not a valid short id: Code: [369](#Error-369.)
	 * @param accountCode The account code.
	 * If null or empty: Code: [313](#Error-313.).
	 * If not matches account pattern: Code: [311](#Error-311.).
	 * @param pin The pin. See pin param of [LoginService Login](#loginservice#login) for more details about PIN restrictions.
	 *
	 * @see SystemWideAnonymousServiceDelegate
	 */
	public void login(String shortId, String accountCode, String pin,
			boolean rememberPin) throws LeapException {
		Logger.log(0, this, "login()");
		try{
			// Concatenating a null shortId does not throw; the checks below reject null and empty
			// values before userName is used.
			String userName = "anonymous" + shortId;
			
			// The account code is checked before the short id, so when both are missing the error
			// is 313.
			if(accountCode == null || accountCode.length() == 0)
				throw this.processException(313);
			
			if(!Validator.isValidAccountCode(accountCode))
				throw this.processException(311);
			
			if(shortId == null || shortId.length() == 0)
				throw this.processException(370);
			
			if(!Validator.isValidShortGuid(shortId))
				throw this.processException(369);
			
			LoginServiceImpl loginService = new LoginServiceImpl();
			// An empty application code is passed because system-wide anonymous subscribers are
			// not tied to an application.
			loginService.login(userName, accountCode, "", pin, rememberPin, LoginServiceImpl.SUBSCRIBER_TYPE_SYSTEM_WIDE_ANONYMOUS);
		}
		catch(LeapException e){
			Logger.log(1, this, e.toString());
			throw processException(e);
		}
		catch(Exception e){
			LeapException processed = this.processException(0);
			processed.exception = e;
			Logger.log(1, this, processed.toString());
			throw processException(processed);
		}
	}

	/**
	 * Logout method. Used to logout a "not-specific" user.
	 * 
	 * It is the same method as [LoginService Logout](#loginservice#logout). For further information please see it.
	 *
	 * @see SystemWideAnonymousServiceDelegate
	 */
	public void logout() throws LeapException {
		Logger.log(0, this, "logout()");
		try{
			LoginServiceImpl loginService = new LoginServiceImpl();
			loginService.logout();
		}
		catch(LeapException e){
			Logger.log(1, this, e.toString());
			throw processException(e);
		}
		catch(Exception e){
			LeapException processed = this.processException(0);
			processed.exception = e;
			Logger.log(1, this, processed.toString());
			throw processException(processed);
		}
	}

	
	// ########## Delegated Methods ##########
	@Override
	public void signup(final String pin, final SystemWideAnonymousServiceDelegate delegate) {
		// Runs on a new thread, so the callbacks arrive on that thread. Failures inside the
		// delegate are logged and swallowed.
		new Thread("signup"){
			@Override
			public void run() {
				try {
					String userName = signup(pin);
					try {
						delegate.signupSystemWideAnonymousSuccessful(userName);
					} catch (Exception e) {
						Logger.log(1, this, e.toString());
					}

				} catch (LeapException e) {
					LeapError leapException = new LeapError(e);
					try {
						delegate.signupSystemWideAnonymousFailed(leapException);
					} catch (Exception e2) {
						Logger.log(1, this, e2.toString());
					}
				}
			}
		}.start();		
	}

	@Override
	public void login(final String shortId, final String accountCode, final String pin, final boolean rememberPin, final SystemWideAnonymousServiceDelegate delegate) {
		// Runs on a new thread, so the callbacks arrive on that thread. Failures inside the
		// delegate are logged and swallowed.
		new Thread("login"){
			@Override
			public void run() {
				try {
					login(shortId, accountCode, pin, rememberPin);
					try {
						delegate.loginSystemWideAnonymousSuccessful();
					} catch (Exception e) {
						Logger.log(1, this, e.toString());
					}

				} catch (LeapException e) {
					LeapError leapError = new LeapError(e);
					try {
						delegate.loginSystemWideAnonymousFailed(leapError);
					} catch (Exception e2) {
						Logger.log(1, this, e2.toString());
					}

				}
			}
		}.start();		
	}

	@Override
	public void logout(final SystemWideAnonymousServiceDelegate delegate) {
		new Thread("logout"){
			@Override
			public void run() {
				try {
					logout();
				} catch (LeapException e) {
					e.printStackTrace();
				}
			}
		}.start();		
	}

}
