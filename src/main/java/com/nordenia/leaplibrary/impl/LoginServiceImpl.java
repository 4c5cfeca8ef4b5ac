/*
 * Handles subscriber sign-in and password recovery: each public operation checks its input, builds
 * a lookup key from the lower-cased email plus the account and application codes chosen by
 * subscriber type, and then calls the remote registration service, the local profile store, or
 * both. Login uses the remote service when the network and the server URL respond, and otherwise
 * checks the PIN against hashes stored with the cached profile. Static flags reject a second call
 * of an operation while one is still running. Static counters track failed logins and impose a
 * growing wait after MAX_ATTEMPS failures. Errors become LeapException objects through the
 * inherited processException, and the delegate-taking overloads run the same synchronous methods
 * on a new thread.
 */
package com.nordenia.leaplibrary.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.device.DeviceInformation;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.Fibonacci;
import com.nordenia.leaplibrary.commons.utils.Validator;
import com.nordenia.leaplibrary.impl.communications.CommunicationHubSync;
import com.nordenia.leaplibrary.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.impl.dao.ProfileDAO;
import com.nordenia.leaplibrary.impl.dao.ProfileDAOImp;
import com.nordenia.leaplibrary.impl.delegates.LoginServiceImplDelegate;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.HashedPassword;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.jsonrpc.api.TestConnection;
import com.nordenia.leaplibrary.log.Logger;

import java.util.Date;
import java.util.Locale;

/**
 * <p>LoginServiceImpl class.</p>
 *
 */
public class LoginServiceImpl extends ServiceBase {

	/**
	 * Each subscriber type combines a scope with named or anonymous. The scope picks the key
	 * suffix: none for 0 and 3, #account for 1 and 4, #account#application for 2 and 5. The named
	 * types also require a valid email in login and a cached profile in secretQuestion.
	 */
	public static final int SUBSCRIBER_TYPE_SYSTEM_WIDE_NAMED		= 0;
	public static final int SUBSCRIBER_TYPE_ACCOUNT_NAMED			= 1;
	public static final int SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED		= 2;
	public static final int SUBSCRIBER_TYPE_SYSTEM_WIDE_ANONYMOUS	= 3;
	public static final int SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS		= 4;
	public static final int SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS	= 5;

	/**
	 * Count of consecutive failed login attempts and the time of the latest failure; being static,
	 * they are shared by every instance, including the fresh instances the background threads
	 * create.
	 */
	private static int loginAttempsNumber				= 0;
	private static Date lastFailedAttemp				= null;
	/**
	 * Number of failures allowed before canLogin starts imposing a wait; changed through
	 * setMaxAttemps.
	 */
	private static int MAX_ATTEMPS						= 5;

	/**
	 * One re-entry guard per operation: it is set when the operation starts and cleared in that
	 * operation's finally block, so a second call made while one is in progress fails at once with
	 * that operation's busy code.
	 */
	private static boolean isEmailInUseFlag			= false;
	private static boolean resetPasswordFlag		= false;
	private static boolean recoverPasswordFlag		= false;
	private static boolean loginFlag				= false;

	

	/**
	 * <p>Constructor for LoginServiceImpl.</p>
	 *
	 */
	public LoginServiceImpl() {
		// Supplies the localized string table that ServiceBase uses to fill in error domains and
		// descriptions.
		super(LocalizedStringBase.getInstance());
	}

	/**
	 * <p>isEmailInUse.</p>
	 *
	 * @param email a {@link java.lang.String} object.
	 * @param accountCode a {@link java.lang.String} object.
	 * @param applicationCode a {@link java.lang.String} object.
	 * @param subscriberType a int.
	 * @return a boolean.
	 */
	public boolean isEmailInUse(final String email, final String accountCode, final String applicationCode, final int subscriberType) throws LeapException {
		// Returns the remote service's isEmailValid answer for the composed key; an empty or
		// malformed email or an unreachable network fails before any remote call is made.
		Logger.log(0, this, "isEmailInUse()");
		boolean response = false;
		// The busy check sits before the try, so this error does not clear the flag that belongs
		// to the call already running.
		if (isEmailInUseFlag)
			throw processException(336);
		isEmailInUseFlag = true;
		try {
			if ((email == null) || (email.length() == 0))
				throw processException(308);
			if (!Validator.isValidMail(email))
				throw processException(307);
			if (!DeviceConnection.networkReachable())
				throw processException(318);

			String emailToLowerCase = email.toLowerCase(Locale.getDefault());
			if ((subscriberType == SUBSCRIBER_TYPE_ACCOUNT_NAMED) || (subscriberType == SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS)) {
				emailToLowerCase = emailToLowerCase.concat("#"+ accountCode);
			}
			if ((subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED) || (subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS)) {
				emailToLowerCase = emailToLowerCase.concat("#"+ accountCode +"#"+ applicationCode);
			}

			response = CommunicationHubSync.getInstance().getLCRegistrationnService().isEmailValid(emailToLowerCase);
		} catch (LeapException leapException) {
			Logger.log(1, this, leapException.toString());
			throw processException(leapException);
		} catch (Exception exception) {
			LeapException leapException = processException(0);
			leapException.exception = exception;
			Logger.log(1, this, leapException.toString());
			throw processException(leapException);
		} finally {
			isEmailInUseFlag = false;
		}
		return response;
	}

	/**
	 * <p>resetPassword.</p>
	 *
	 * @param email a {@link java.lang.String} object.
	 * @param accountCode a {@link java.lang.String} object.
	 * @param applicationCode a {@link java.lang.String} object.
	 * @param secretAnswer a {@link java.lang.String} object.
	 * @param subscriberType a int.
	 */
	public void resetPassword(String email, String accountCode, String applicationCode, String secretAnswer, int subscriberType) throws LeapException {
		// Asks the remote service to reset the password for the key. It then deletes the matching
		// cached profile, so a later offline login finds no profile and fails with code 317.
		Logger.log(0, this, "resetPassword()");
		if (resetPasswordFlag)
			throw processException(345);
		resetPasswordFlag = true;
		try {
			if ((email == null) || (email.length() == 0))
				throw processException(308);
			if (!Validator.isValidMail(email))
				throw processException(307);
			// The secret answer is optional: it is validated only when non-empty and is passed on
			// unchanged, null included.
			if ((secretAnswer != null) && (secretAnswer.length() != 0)) {
				if (!Validator.isValidAlphanumericWithSpaces(secretAnswer))
					throw processException(325);
			}
			if (!DeviceConnection.networkReachable())
				throw processException(318);

			String emailToLowerCase = email.toLowerCase(Locale.getDefault());
			if ((subscriberType == SUBSCRIBER_TYPE_ACCOUNT_NAMED) || (subscriberType == SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS)) {
				emailToLowerCase = emailToLowerCase.concat("#"+ accountCode);
			}
			if ((subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED) || (subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS)) {
				emailToLowerCase = emailToLowerCase.concat("#"+ accountCode +"#"+ applicationCode);
			}

			CommunicationHubSync.getInstance().getLCRegistrationnService().resetPassword(emailToLowerCase, secretAnswer);

			ProfileDAO profileDAO = new ProfileDAOImp();
			Profile profile = profileDAO.findByEmail(emailToLowerCase);
			if (profile != null){
				profileDAO.remove(profile.subscriberId);	
			}


		} catch (LeapException leapException) {
			Logger.log(1, this, leapException.toString());
			// A code-0 error from the remote side is rewrapped as code 37 in the LeapCentral
			// domain, with the original passed along. The caller therefore sees code 37 with a
			// description looked up for that code.
			if (leapException.code == 0){
				LeapException le = new LeapException(37, "LeapCentral", leapException);
				throw processException(le);
			}
			else
				throw processException(leapException);
		} catch (Exception exception) {
			LeapException leapException = processException(0);
			leapException.exception = exception;
			Logger.log(1, this, leapException.toString());
			throw processException(leapException);
		} finally {
			resetPasswordFlag = false;
		}
	}

	/**
	 * <p>recoverPassword.</p>
	 *
	 * @param email a {@link java.lang.String} object.
	 * @param accountCode a {@link java.lang.String} object.
	 * @param applicationCode a {@link java.lang.String} object.
	 * @param subscriberType a int.
	 */
	public void recoverPassword(String email, String accountCode, String applicationCode, int subscriberType) throws LeapException {
		// Uses the same checks and key as resetPassword but calls recoverPin with no secret
		// answer. The cached profile is dropped only after the remote call returns, so a remote
		// failure leaves it in place.
		Logger.log(0, this, "recoverPassword()");
		if (recoverPasswordFlag)
			throw processException(348);
		recoverPasswordFlag = true;
		try {
			if ((email == null) || (email.length() == 0))
				throw processException(308);
			if (!Validator.isValidMail(email))
				throw processException(307);
			if (!DeviceConnection.networkReachable())
				throw processException(318);

			String emailToLowerCase = email.toLowerCase(Locale.getDefault());
			if ((subscriberType == SUBSCRIBER_TYPE_ACCOUNT_NAMED) || (subscriberType == SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS)) {
				emailToLowerCase = emailToLowerCase.concat("#"+ accountCode);
			}
			if ((subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED) || (subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS)) {
				emailToLowerCase = emailToLowerCase.concat("#"+ accountCode +"#"+ applicationCode);
			}

			CommunicationHubSync.getInstance().getLCRegistrationnService().recoverPin(emailToLowerCase);

			ProfileDAO profileDAO = new ProfileDAOImp();
			Profile profile = profileDAO.findByEmail(emailToLowerCase);
			if (profile != null){
				profileDAO.remove(profile.subscriberId);	
			}
		
		} catch (LeapException leapException) {
			Logger.log(1, this, leapException.toString());
			throw processException(leapException);
		} catch (Exception exception) {
			LeapException leapException = processException(0);
			leapException.exception = exception;
			Logger.log(1, this, leapException.toString());
			throw processException(leapException);
		} finally {
			recoverPasswordFlag = false;
		}
	}

	/**
	 * <p>secretQuestion.</p>
	 *
	 * @param email a {@link java.lang.String} object.
	 * @param accountCode a {@link java.lang.String} object.
	 * @param applicationCode a {@link java.lang.String} object.
	 * @param subscriberType a int.
	 * @return a {@link java.lang.String} object.
	 */
	public String secretQuestion(String email, String accountCode, String applicationCode, int subscriberType) throws LeapException {
		// Reads only the local profile store, with no network check: returns the value of the
		// profile's secretQuestion extension, or null when the profile has no such extension.
		Logger.log(0, this, "secretQuestion()");
		try {
			if ((email == null) || (email.length() == 0))
				throw processException(308);
			if (!Validator.isValidMail(email))
				throw processException(307);

			String emailToLowerCase = email.toLowerCase(Locale.getDefault());
			if ((subscriberType == SUBSCRIBER_TYPE_ACCOUNT_NAMED) || (subscriberType == SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS)) {
				emailToLowerCase = emailToLowerCase.concat("#"+ accountCode);
			}
			if ((subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED) || (subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS)) {
				emailToLowerCase = emailToLowerCase.concat("#"+ accountCode +"#"+ applicationCode);
			}

			String secretQuestion = null;
			ProfileDAO profileDAO = new ProfileDAOImp();
			Profile profile = profileDAO.findByEmail(emailToLowerCase);
			if (profile != null) {
				Extension extension = profile.findExtension("secretQuestion", "LeapShell", "LeapShell");
				if (extension != null)
					secretQuestion = extension.value;
			} else {
				// A missing profile is an error (code 371) only for the three named types; the
				// anonymous types get null back.
				if ((subscriberType == SUBSCRIBER_TYPE_SYSTEM_WIDE_NAMED) || (subscriberType == SUBSCRIBER_TYPE_ACCOUNT_NAMED) || (subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED))
					throw processException(371);
			}
			return secretQuestion;
		} catch (LeapException leapException) {
			Logger.log(1, this, leapException.toString());
			throw processException(leapException);
		} catch (Exception exception) {
			LeapException leapException = processException(0);
			leapException.exception = exception;
			Logger.log(1, this, leapException.toString());
			throw processException(leapException);
		}
	}

	/**
	 * <p>login.</p>
	 *
	 * @param email a {@link java.lang.String} object.
	 * @param accountCode a {@link java.lang.String} object.
	 * @param applicationCode a {@link java.lang.String} object.
	 * @param pin a {@link java.lang.String} object.
	 * @param rememberPin a boolean.
	 * @param subscriberType a int.
	 */
	@SuppressWarnings("deprecation")
	public void login(String email, String accountCode, String applicationCode, String pin, boolean rememberPin, int subscriberType) throws LeapException {

		// Reports failure only by exception; success shows up as the active profile, the Session
		// preferences and the Login event.
		Logger.log(0, this, "login()");

		// The busy check and the lockout check sit outside the try, so neither counts as a failed
		// attempt. The lockout branch clears loginFlag itself because no finally block covers it.
		if (loginFlag)
			throw processException(344);

		loginFlag = true;

		if (!canLogin()) {
			loginFlag = false;
			throw processException(363);
		}

		try {
			// Anonymous types skip the email-format check but still need a non-empty email,
			// because the email forms the key.
			boolean isAnonymous = (subscriberType == SUBSCRIBER_TYPE_SYSTEM_WIDE_ANONYMOUS) ||
					(subscriberType == SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS) ||
					(subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS);

			ProfileServiceImpl profileServiceSync = new ProfileServiceImpl();
			// The logged state is set to false before any validation and back to true only after
			// the credentials pass, on either path.
			profileServiceSync.setLogged(false);
			if ((email == null) || (email.length() == 0))
				throw processException(308);
			if (!isAnonymous) {
				if (!Validator.isValidMail(email))
					throw processException(307);

			}
			if ((accountCode == null) || (accountCode.length() == 0))
				throw processException(313);
			if (!Validator.isValidAccountCode(accountCode))
				throw processException(311);
			if ((pin == null) || (pin.length() == 0))
				throw processException(304);
			if (!Validator.validationPinWithMask(pin))
				throw processException(303);

			String emailToLowerCase = email.toLowerCase(Locale.getDefault());
			if ((subscriberType == SUBSCRIBER_TYPE_ACCOUNT_NAMED) || (subscriberType == SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS)) {
				emailToLowerCase = emailToLowerCase.concat("#"+ accountCode);
			}
			if ((subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED) || (subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS)) {
				emailToLowerCase = emailToLowerCase.concat("#"+ accountCode +"#"+ applicationCode);
			}

			CommunicationHubSync communicationHubSync = CommunicationHubSync.getInstance();
			String leapCentralURL = communicationHubSync.getProxy().makeConnectionUrl();
			// The online path needs both a reachable network and a successful test of the server
			// URL; if either fails, the PIN is checked against the cached profile instead.
			if (DeviceConnection.networkReachable() && TestConnection.test(leapCentralURL)) {

				// The remote login returns the profile. The counter is reset, then the active
				// profile, the current account and both Session entries (subscriber and account)
				// are stored before the logged state turns true.
				Profile profile = profileServiceSync.subscriberLogin(emailToLowerCase, pin, accountCode);
				resetLoginAttemps();
				profileServiceSync.setActiveProfile(profile);
				AccountHandlingServiceImpl accountHanldingService = new AccountHandlingServiceImpl();
				accountHanldingService.setCurrentAccountInternal(accountCode);
				Context context = MobileLibraryFactory.getInstance().getContext();
				SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = session.edit();
				editor.putString("currentSubscriber", profile.subscriberId);
				editor.putString("currentAccount", accountCode);
				editor.commit();
				profileServiceSync.setLogged(true);
				// The remember-PIN choice is saved only when it changed: here remotely through
				// updateProfile, and in the offline branch locally through the DAO.
				if (profile.rememberPin != rememberPin) {
					profile.rememberPin = rememberPin;
					profileServiceSync.updateProfile(profile);
				}

				loginAttempsNumber = 0;
				MobileLibraryFactory.getInstance().executeEvent("Login", null);
			} else {

				// On the offline path, a missing cached profile for the key fails the login with
				// code 317.
				ProfileDAO profileDAO = new ProfileDAOImp();
				Profile profile = profileDAO.findByEmail(emailToLowerCase);
				if (profile == null)
					throw processException(317);
				Context context = MobileLibraryFactory.getInstance().getContext();
				String deviceId = DeviceInformation.getDeviceId(context);
				// A PIN containing X is checked only against the hash stored under the mask that
				// extractMask derives from it. A PIN without X must match the hashes stored under
				// both "   XXX" and "XXX   ". The device id is an input to every hash.
				if (pin.indexOf('X') >= 0) {
					String mask = extractMask(pin);
					HashedPassword hashedPassword = profile.findHashedPassword(mask);
					if (!profileServiceSync.hashPassword(mask, pin, deviceId).equals(hashedPassword.hash))
						throw processException(316);
				} else {
					String mask = "   XXX";
					HashedPassword hashedPassword = profile.findHashedPassword(mask);
					if (!profileServiceSync.hashPassword(mask, pin, deviceId).equals(hashedPassword.hash))
						throw processException(316);
					mask = "XXX   ";
					hashedPassword = profile.findHashedPassword(mask);
					if (!profileServiceSync.hashPassword(mask, pin, deviceId).equals(hashedPassword.hash))
						throw processException(316);
				}
				// Unlike the online path, this path gives the proxy the subscriber id explicitly,
				// writes only currentSubscriber to Session, and raises OfflineLogon after Login.
				profileServiceSync.setLogged(true);
				resetLoginAttemps();
				communicationHubSync.getProxy().setSubscriberId(profile.subscriberId);
				profileServiceSync.setActiveProfile(profile);
				SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = session.edit();
				editor.putString("currentSubscriber", profile.subscriberId);
				editor.commit();
				AccountHandlingServiceImpl accountHandlingService = new AccountHandlingServiceImpl();
				accountHandlingService.setCurrentAccountInternal(accountCode);
				if (profile.rememberPin != rememberPin) {
					profile.rememberPin = rememberPin;
					profileDAO.save(profile);
				}
				MobileLibraryFactory.getInstance().executeEvent("Login", null);
				MobileLibraryFactory.getInstance().executeEvent("OfflineLogon", null);
			}
		} catch (LeapException e) {
			LeapException leapException = e;
			// Every failure inside the try counts as an attempt, validation errors included; code
			// 329 is then reported as 317.
			incrementLoginAttemps();

			Logger.log(1, this, leapException.toString());
			if (leapException.code == 329)
				leapException = processException(317);
			throw processException(leapException);
		} catch (Exception exception) {
			incrementLoginAttemps();
			LeapException leapException = processException(0);
			leapException.exception = exception;
			Logger.log(1, this, leapException.toString());
			throw processException(leapException);
		} finally {
			loginFlag = false;
		}
	}

	/**
	 * Checks credentials against the cached profile only and returns a boolean instead of
	 * throwing. Each failure counts as an attempt, including a missing profile or any exception.
	 * Success resets the counter and raises Login, but sets no active profile, session or logged
	 * state.
	 */
	@SuppressWarnings("deprecation")
	public boolean loginLocal(String email, String pin, String accountCode, String applicationCode, int subscriberType){

		// While locked out it returns false without counting another attempt.
		if (!canLogin())
			return false;

		String emailToLowerCase = email.toLowerCase(Locale.getDefault());
		if ((subscriberType == SUBSCRIBER_TYPE_ACCOUNT_NAMED) || (subscriberType == SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS)) {
			emailToLowerCase = emailToLowerCase.concat("#"+ accountCode);
		}
		if ((subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED) || (subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS)) {
			emailToLowerCase = emailToLowerCase.concat("#"+ accountCode +"#"+ applicationCode);
		}

		ProfileDAO profileDAO = new ProfileDAOImp();
		try {
			Profile profile = profileDAO.findByEmail(emailToLowerCase);
			ProfileServiceImpl profileServiceSync = new ProfileServiceImpl();
			if (profile == null){
				return failLocalLogin();
			}else{
				Context context = MobileLibraryFactory.getInstance().getContext();
				String deviceId = DeviceInformation.getDeviceId(context);
				if (pin.indexOf('X') >= 0) {
					String mask = extractMask(pin);
					HashedPassword hashedPassword = profile.findHashedPassword(mask);
					if (!profileServiceSync.hashPassword(mask, pin, deviceId).equals(hashedPassword.hash))
						return failLocalLogin();
				} else {
					String mask = "   XXX";
					HashedPassword hashedPassword = profile.findHashedPassword(mask);
					if (!profileServiceSync.hashPassword(mask, pin, deviceId).equals(hashedPassword.hash))
						return failLocalLogin();
					mask = "XXX   ";
					hashedPassword = profile.findHashedPassword(mask);
					if (!profileServiceSync.hashPassword(mask, pin, deviceId).equals(hashedPassword.hash))
						return failLocalLogin();
				}
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
			return failLocalLogin();
		} catch (Exception e) {
			e.printStackTrace();
			return failLocalLogin();
		}
		resetLoginAttemps();
		MobileLibraryFactory.getInstance().executeEvent("Login", null);
		return true;
	}

	/**
	 * <p>logout.</p>
	 */
	public void logout() throws LeapException {
		// Clears the logged state and asks the profile service to log out; code 329 is reported as
		// 317, as in login.
		Logger.log(0, this, "logout()");
		ProfileServiceImpl profileServiceSync = new ProfileServiceImpl();
		try {
			profileServiceSync.setLogged(false);
			profileServiceSync.logout();

		} catch (LeapException e) {
			LeapException leapException = e;
			Logger.log(1, this, leapException.toString());
			if (leapException.code == 329)
				leapException = processException(317);
			throw processException(leapException);
		} catch (Exception exception) {
			incrementLoginAttemps();
			LeapException leapException = processException(0);
			leapException.exception = exception;
			Logger.log(1, this, leapException.toString());
			throw processException(leapException);
		}
	}

	/**
	 * Keeps each X and turns every other character into a space, so "12XX56" gives "  XX  "; the
	 * mask is always as long as the PIN.
	 */
	private String extractMask(String pin) {
		String mask = "";
		int size = pin.length();
		for (int i = 0; i < size; i++) {
			char character = pin.charAt(i);
			if (character == 'X') {
				mask += character;
			} else {
				mask += " ";
			}
		}
		return mask;
	}

	/**
	 * Stores the failure time that timeElapsed measures from; canLogin reads it only once the
	 * counter has reached MAX_ATTEMPS.
	 */
	private void incrementLoginAttemps(){
		loginAttempsNumber ++;
		lastFailedAttemp = new Date();
	}

	/**
	 * Clears only the counter; the old failure time stays but is not read until the counter
	 * reaches MAX_ATTEMPS again.
	 */
	private void resetLoginAttemps(){
		loginAttempsNumber = 0;
	}

	private boolean failLocalLogin(){
		incrementLoginAttemps();
		return false;
	}

	/**
	 * Allows login while failures are below MAX_ATTEMPS. At or above it, login is refused until
	 * more than timeToWaitInMills has passed since the last failure. With the default of 5, the
	 * fifth failure starts a wait of Fibonacci.fib(1) times 10 s, and each later failure moves the
	 * index up by one.
	 */
	private boolean canLogin(){
		boolean retorno = true;
		if(loginAttempsNumber >= MAX_ATTEMPS){
			long timeElapsed = timeElapsed();
			long timeToWait = timeToWaitInMills();
			if(timeElapsed <= timeToWait){
				retorno = false;
			}
		}
		return retorno;
	}

	/**
	 * The index is the failure count minus 4, so 5 failures use fib(1) and 7 use fib(3); the
	 * result is in milliseconds.
	 */
	private long timeToWaitInMills(){
		// lockout grows along the Fibonacci sequence in steps of ten seconds
		long min = Fibonacci.fib(loginAttempsNumber - 4);
		return min * 10 * 1000;
	}

	/**
	 * Milliseconds since the latest failure, measured by the system clock.
	 */
	private long timeElapsed(){
		Date actualDate = new Date();
		return (actualDate.getTime() - lastFailedAttemp.getTime());
	}

	/**
	 * <p>Setter for the field <code>maxAttemps</code>.</p>
	 *
	 * @param maxAttemps a int.
	 */
	public static void setMaxAttemps(int maxAttemps){
		// Static, so it applies to every instance from the next canLogin check onward.
		LoginServiceImpl.MAX_ATTEMPS = maxAttemps;
	}	
	/**
	 * <p>isEmailInUse.</p>
	 *
	 */
	public void isEmailInUse(final String email, final String accountCode, final String applicationCode, final int subscriberType, final LoginServiceImplDelegate delegate) {
		// Runs the synchronous check on a new thread with a fresh instance and calls the delegate
		// on that thread. Exceptions thrown by the delegate are logged and dropped. The static
		// busy flag still applies, so an overlapping call ends in isEmailInUseFailed.
		new Thread("isEmailInUse"){
			@Override
			public void run() {
				try {
					LoginServiceImpl loginServiceSync = new LoginServiceImpl();
					boolean response = loginServiceSync.isEmailInUse(email, accountCode, applicationCode, subscriberType);
					try {
						delegate.isEmailInUseSuccessful(response);
					} catch (Exception e) {
						Logger.log(1, this, e.toString());
					}
				} catch (LeapException leapException) {
					final LeapError error = new LeapError(leapException);
					try {
						delegate.isEmailInUseFailed(error);
					} catch (Exception exception) {
						Logger.log(1, this, exception.toString());
					}
				}
			};
		}.start();

	}

	/**
	 * <p>resetPassword.</p>
	 */
	public void resetPassword(final String email, final String accountCode, final String applicationCode, final String secretAnswer, final int subscriberType, final LoginServiceImplDelegate delegate) {
		// Follows the same thread-and-delegate pattern, calling resetPasswordSuccessful or
		// resetPasswordFailed on the worker thread.
		new Thread("resetPassword"){
			@Override
			public void run() {
				try {
					LoginServiceImpl loginServiceSync = new LoginServiceImpl();
					loginServiceSync.resetPassword(email, accountCode, applicationCode, secretAnswer, subscriberType );
					try {
						delegate.resetPasswordSuccessful();
					} catch (Exception e) {
						Logger.log(1, this, e.toString());
					}
				} catch (LeapException leapException) {
					final LeapError error = new LeapError(leapException);
					try {
						delegate.resetPasswordFailed(error);
					} catch (Exception exception) {
						Logger.log(1, this, exception.toString());
					}
				}
			};
		}.start();

	}

	/**
	 * <p>recoverPassword.</p>
	 *
	 *
	 * @param delegate a {@link com.nordenia.leaplibrary.impl.delegates.LoginServiceImplDelegate} object.
	 */
	public void recoverPassword(final String email, final String accountCode, final String applicationCode, final int subscriberType, final LoginServiceImplDelegate delegate) {
		// Follows the same pattern, calling recoverPasswordSuccessful or recoverPasswordFailed on
		// the worker thread.
		new Thread("recoverPassword"){
			@Override
			public void run() {
				try {
					LoginServiceImpl loginServiceSync = new LoginServiceImpl();
					loginServiceSync.recoverPassword(email, accountCode, applicationCode, subscriberType);

					try {
						delegate.recoverPasswordSuccessful();
					} catch (Exception e) {
						Logger.log(1, this, e.toString());
					}
				} catch (LeapException leapException) {
					final LeapError error = new LeapError(leapException);
					try {
						delegate.recoverPasswordFailed(error);
					} catch (Exception exception) {
						Logger.log(1, this, exception.toString());
					}
				}
			};
		}.start();
	}

	/**
	 * <p>login.</p>
	 **/
	public void login(final String email, final String accountCode, final String applicationCode, final String pin, final boolean rememberPin, final int subscriberType, final LoginServiceImplDelegate delegate) {
		// Runs login on a worker thread; because loginFlag and the lockout counters are static,
		// they also apply across these threads.
		new Thread("login"){
			@Override
			public void run() {
				try {
					LoginServiceImpl loginServiceSync = new LoginServiceImpl();
					loginServiceSync.login(email, accountCode, applicationCode, pin, rememberPin, subscriberType);
					try {
						delegate.loginSuccessful();
					} catch (Exception e) {
						Logger.log(1, this, e.toString());
					}
				} catch (LeapException leapException) {
					final LeapError error = new LeapError(leapException);
					try {
						delegate.loginFailed(error);
					} catch (Exception exception) {
						Logger.log(1, this, exception.toString());
					}
				}
			};
		}.start();

	}

}
