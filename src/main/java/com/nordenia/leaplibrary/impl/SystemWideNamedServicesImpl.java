/*
 * Exposes account operations for the system-wide named subscriber type by handing each one to a
 * new SignupServiceImpl, LoginServiceImpl or ProfileServiceImpl. Every call passes
 * LoginServiceImpl.SUBSCRIBER_TYPE_SYSTEM_WIDE_NAMED except logout. The synchronous methods other
 * than existProfile log their entry and rethrow every failure as a LeapException after passing it
 * through processException. Each asynchronous overload starts a named thread that runs the
 * matching synchronous method and reports the outcome to a SystemWideNamedServiceDelegate. Apart
 * from what the base class holds, no state is kept between calls, because each call builds its own
 * helper service.
 */
package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.SystemWideNamedService;
import com.nordenia.leaplibrary.api.delegates.SystemWideNamedServiceDelegate;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.log.Logger;

/**
 * Joins the services oriented to non-subscribers.
 */
public class SystemWideNamedServicesImpl extends ServiceBase implements SystemWideNamedService {

	/**
	 * Every instance is built on the LocalizedStringBase singleton, which is passed to
	 * ServiceBase.
	 */
	public SystemWideNamedServicesImpl(){
		super(LocalizedStringBase.getInstance());
	}

	/**
	 * signup method service sync
	 * @param email
	 * @param firstName
	 * @param lastName
	 * @param pin
	 * @param secretQuestion
	 * @param secretAnswer
	 */
	public void signup(String email, String firstName, String lastName, String pin, String secretQuestion, String secretAnswer) throws LeapException{		
		Logger.log( 0, this, "signup()");
		try {
			// The email doubles as the login name and the access code is empty; the email is
			// passed to SignupServiceImpl a second time, just before the subscriber type.
			String loginName = email;
			String accessCode = "";
			SignupServiceImpl signupService = new SignupServiceImpl();
			signupService.signup(loginName, accessCode, "", "", firstName, lastName, pin, secretQuestion, secretAnswer , email, LoginServiceImpl.SUBSCRIBER_TYPE_SYSTEM_WIDE_NAMED);
		} catch(LeapException leapException) {
			// A LeapException raised by the signup service is logged at level 1 and passed through
			// processException before it is rethrown.
			Logger.log( 1, this, leapException.toString() );
			throw processException( leapException );
		}  catch(Exception exception) {
			// Any other exception becomes a LeapException built from code 0, with the original
			// cause kept in its exception field; it is logged and passed through processException
			// again, so callers get a LeapException rather than the raw cause.
			LeapException leapException = processException( 0 );
			leapException.exception = exception;
			Logger.log( 1, this, leapException.toString() );
			throw processException( leapException );
		}
	}

	/**
	 * login method service sync
	 * @param email
	 * @param pin
	 * @param rememberPin
	 */
	public void login(String email, String accountCode, String pin, boolean rememberPin) throws LeapException {
		Logger.log( 0, this, "login()");
		try {
			// The encrypted PIN argument is left empty, and the plain pin and rememberPin go to
			// LoginServiceImpl beside it.
			String pinEncrypted = "";
			LoginServiceImpl loginService = new LoginServiceImpl();
			loginService.login( email, accountCode, pinEncrypted, pin, rememberPin, LoginServiceImpl.SUBSCRIBER_TYPE_SYSTEM_WIDE_NAMED );
		} catch(LeapException leapException) {
			Logger.log( 1, this, leapException.toString() );
			throw processException( leapException );
		}  catch(Exception exception) {
			LeapException leapException = processException( 0 );
			leapException.exception = exception;
			Logger.log( 1, this, leapException.toString() );
			throw processException( leapException );
		}
	}

	/**
	 * isEmailInUse method service sync
	 * @param email
	 */
	public boolean isEmailInUse(String email) throws LeapException {
		Logger.log( 0, this, "isEmailInUse()");
		// The result starts false and is replaced only when the lookup returns; a failed lookup
		// throws instead of reporting false.
		boolean isEmailInUse = false;
		try {
			LoginServiceImpl veteranService = new LoginServiceImpl();
			isEmailInUse = veteranService.isEmailInUse(email, "", "", LoginServiceImpl.SUBSCRIBER_TYPE_SYSTEM_WIDE_NAMED);
		} catch(LeapException leapException) {
			Logger.log( 1, this, leapException.toString() );
			throw processException( leapException );
		}  catch(Exception exception) {
			LeapException leapException = processException( 0 );
			leapException.exception = exception;
			Logger.log( 1, this, leapException.toString() );
			throw processException( leapException );
		}
		return isEmailInUse;
	}

	/**
	 * resetPassword method service sync
	 * @param email
	 * @param answer
	 */
	public void resetPassword( String email, String answer ) throws LeapException {
		Logger.log( 0, this, "resetPassword()");
		try {
			LoginServiceImpl veteranService = new LoginServiceImpl();
			// The security answer goes through with the same empty middle arguments and subscriber
			// type as the other LoginServiceImpl calls.
			veteranService.resetPassword(email, "", "", answer, LoginServiceImpl.SUBSCRIBER_TYPE_SYSTEM_WIDE_NAMED);
		} catch(LeapException leapException) {
			Logger.log( 1, this, leapException.toString() );
			throw processException( leapException );
		}  catch(Exception exception) {
			LeapException leapException = processException( 0 );
			leapException.exception = exception;
			Logger.log( 1, this, leapException.toString() );
			throw processException( leapException );
		}
	}

	/**
	 * recoverPassword method service sync
	 * @param email
	 */
	public void recoverPassword( String email ) throws LeapException {
		Logger.log( 0, this, "recoverPassword()");
		try {
			LoginServiceImpl veteranService = new LoginServiceImpl();
			veteranService.recoverPassword(email, "", "", LoginServiceImpl.SUBSCRIBER_TYPE_SYSTEM_WIDE_NAMED);	
		} catch(LeapException leapException) {
			Logger.log( 1, this, leapException.toString() );
			throw processException( leapException );
		}  catch(Exception exception) {
			LeapException leapException = processException( 0 );
			leapException.exception = exception;
			Logger.log( 1, this, leapException.toString() );
			throw processException( leapException );
		}
	}

	/**
	 * secretQuestion method service sync
	 * @param email
	 */
	@Override
	public String secretQuestion(String email) throws LeapException {
		Logger.log( 0, this, "secretQuestion()");
		try {
			LoginServiceImpl veteranService = new LoginServiceImpl();
			// Returns from inside the try, so a failure throws through the catch blocks instead of
			// returning null.
			return veteranService.secretQuestion(email, "", "", LoginServiceImpl.SUBSCRIBER_TYPE_SYSTEM_WIDE_NAMED);	
		} catch(LeapException leapException) {
			Logger.log( 1, this, leapException.toString() );
			throw processException( leapException );
		}  catch(Exception exception) {
			LeapException leapException = processException( 0 );
			leapException.exception = exception;
			Logger.log( 1, this, leapException.toString() );
			throw processException( leapException );
		}
	}

	/**
	 * logout method
	 */
	public void logout() throws LeapException {
		Logger.log( 0, this, "logout()");
		try {
			LoginServiceImpl loginService = new LoginServiceImpl();
			// LoginServiceImpl.logout takes no subscriber type, unlike the other LoginServiceImpl
			// calls in this class.
			loginService.logout();		
		} catch(LeapException leapException) {
			Logger.log( 1, this, leapException.toString() );
			throw processException( leapException );
		}  catch(Exception exception) {
			LeapException leapException = processException( 0 );
			leapException.exception = exception;
			Logger.log( 1, this, leapException.toString() );
			throw processException( leapException );
		}
	}

	/********************************* ASYNC METHODS *********************************/
	
	/**
	 * signup async method
	 */
	@Override
	public void signup(final String email, final String firstName, final String lastName, final String pin, final String secretQuestion, final String secretAnswer, final SystemWideNamedServiceDelegate delegate) {
		// Runs the synchronous signup on a new thread named "signup" and returns at once; the
		// delegate is called on that thread, not on the caller's.
		new Thread("signup"){
			public void run() {
				LeapError leapError;
				try {
					signup( email, firstName, lastName, pin, secretQuestion, secretAnswer);
					try{
						// An exception thrown by the callback, including a NullPointerException
						// when the delegate is null, is only logged; it neither reaches the
						// failure callback nor escapes run.
						delegate.signupSystemWideNamedSuccessful();
					} catch(Exception exception){
						Logger.log( 1, this, exception.toString() );
					}
				} catch ( LeapException leapException ) {
					// A failed signup reaches the delegate as a LeapError that wraps the
					// LeapException.
					leapError = new LeapError( leapException );
					try {
						delegate.signupSystemWideNamedFailed( leapError );
					} catch(Exception exception){
						Logger.log( 1, this, exception.toString() );
					}				
				}		
			}
		}.start();
	}

	/**
	 * login async method
	 */
	@Override
	public void login(final String email, final String accountCode, final String pin, final boolean rememberPin, final SystemWideNamedServiceDelegate delegate) {
		// Follows the same pattern as async signup: the synchronous login runs on a thread named
		// "login", then exactly one of the success or failure callbacks is invoked.
		new Thread("login") {
			public void run() {
				try {
					login(email, accountCode, pin, rememberPin);
					try {
						delegate.loginSystemWideNamedSuccessful();
					} catch(Exception exception){
						Logger.log( 1, this, exception.toString() );
					}
				} catch(LeapException leapException) {
					LeapError leapError = new LeapError(leapException);
					try {
						delegate.loginSystemWideNamedFailed(leapError);
					} catch(Exception exception){
						Logger.log( 1, this, exception.toString() );
					}
				}
			}
		}.start();
	}

	/**
	 * isEmailInUse async method
	 */
	@Override
	public void isEmailInUse(final String email, final SystemWideNamedServiceDelegate delegate) {
		new Thread("isEmailInUse") {
			public void run() {
				try {
					// The boolean from the synchronous check goes unchanged to the success
					// callback; false is a real answer, not a failure.
					boolean isEmailInUse = isEmailInUse(email);
					try {
						delegate.isEmailInUseSystemWideNamedSuccessful(isEmailInUse);
					} catch(Exception exception){
						Logger.log( 1, this, exception.toString() );
					}
				} catch(LeapException leapException) {
					LeapError leapError = new LeapError(leapException);
					try {
						delegate.isEmailInUseSystemWideNamedFailed(leapError);
					} catch(Exception exception){
						Logger.log( 1, this, exception.toString() );
					}
				}
			}
		}.start();
	}

	/**
	 * resetPassword async method
	 */
	@Override
	public void resetPassword(final String email, final String answer, final SystemWideNamedServiceDelegate delegate) {
		// Runs resetPassword on its own thread, so its log entries and the delegate callbacks come
		// from that thread.
		new Thread("resetPassword") {
			public void run() {
				try {
					resetPassword(email, answer);
					try {
						delegate.resetPasswordSystemWideNamedSuccessful();
					} catch(Exception exception){
						Logger.log( 1, this, exception.toString() );
					}
				} catch(LeapException leapException) {
					LeapError leapError = new LeapError(leapException);
					try {
						delegate.resetPasswordSystemWideNamedFailed(leapError);
					} catch(Exception exception){
						Logger.log( 1, this, exception.toString() );
					}
				}
			}
		}.start();
	}

	/**
	 * recoverPassword async method
	 */
	@Override
	public void recoverPassword(final String email, final SystemWideNamedServiceDelegate delegate) {
		// Runs recoverPassword on its own thread; only a LeapException is routed to the failure
		// callback.
		new Thread("recoverPassword") {
			public void run() {
				try {
					recoverPassword(email);
					try {
						delegate.recoverPasswordSystemWideNamedSuccessful();
					} catch(Exception exception){
						Logger.log( 1, this, exception.toString() );
					}
				} catch(LeapException leapException) {
					LeapError leapError = new LeapError(leapException);
					try {
						delegate.recoverPasswordSystemWideNamedFailed(leapError);
					} catch(Exception exception){
						Logger.log( 1, this, exception.toString() );
					}
				}
			}
		}.start();
	}

	/**
	 * Unlike the other synchronous methods, exceptions from ProfileServiceImpl.existProfile are
	 * not logged at level 1 or passed through processException; they propagate exactly as thrown.
	 */
	@Override
	public boolean existProfile(String email) throws LeapException {
		Logger.log( 0, this, "existProfile()");
		ProfileServiceImpl profileService = new ProfileServiceImpl();
		return profileService.existProfile(email, "", "", LoginServiceImpl.SUBSCRIBER_TYPE_SYSTEM_WIDE_NAMED);
	}

	@Override
	public void logout(final SystemWideNamedServiceDelegate delegate) {
		// Runs logout on a thread named "logout"; a LeapException only has its stack trace
		// printed.
		new Thread("logout") {
			public void run() {
				try {
					logout();
				} catch (LeapException leapException) {
					leapException.printStackTrace();
				}
			}
		}.start();
	}

}
