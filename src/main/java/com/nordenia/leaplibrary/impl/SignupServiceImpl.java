package com.nordenia.leaplibrary.impl;

import android.content.SharedPreferences;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.Validator;
import com.nordenia.leaplibrary.impl.communications.CommunicationHubSync;
import com.nordenia.leaplibrary.impl.communications.vo.LCSubscriberRegistrationVO;
import com.nordenia.leaplibrary.impl.delegates.SignupServiceImplDelegate;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.log.Logger;

import java.util.Locale;

/**
 * This class implements service related with signup
 * @see ServiceBase
 */
public class SignupServiceImpl extends ServiceBase 
{
	
	//Constants
	public final static int SUBSCRIBER_TYPE_SYSTEM_WIDE_NAMED = 0;
	public final static int SUBSCRIBER_TYPE_ACCOUNT_NAMED = 1;
	public final static int SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED = 2;
	public final static int SUBSCRIBER_TYPE_SYSTEM_WIDE_ANONYMOUS = 3;
	public final static int SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS = 4;
	public final static int SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS = 5;
	
	//Privates
	private static boolean signupFlag = false;
	
	public SignupServiceImpl() {
		super(LocalizedStringBase.getInstance());
	}
	
	
	// ########## Service Methods ##########
	/**
	* Signup method. There are two different ways for signup depending on if the activation code is required or not, because 
	* there is '[Go to "Sign up sequence"](#signup-sequence-basic)' and '[Go to "Sign up sequence"](#signup-sequence-with-activation-code)'.
	* 
	*  Input Values:
	*  
	*  |type							|name|description|optional|
	*  |----							|----|------|---------|
	*  |[String](#string) 			|user|use user@app.example or use email@mail.example|No|
	*  |[String](#string) 			|accountCode|The account code|Yes|
	*  |[String](#string) 			|activationCode|The activation code|Yes|
	*  |[String](#string) 			|applicationCode|the application code|No|
	*  |[String](#string) 			|firstName|first name|No|
	*  |[String](#string) 			|lastName|last name|No|
	*  |[String](#string) 			|pin|the pin|No|
	*  |[String](#string) 			|secretQuestion|the secretQuestion|Yes|
	*  |[String](#string) 			|secretAnswer|the secretAnswer|Yes|
	*  |[String](#string) 			|corporateId|the corporate id|No|
	*  |[int](#integer) 			|subscriberType|0,1,2, 3,4,5|No|
	*  
	* It is desirable to pass as parameter, for the user, the same data for userName (email) and email.
	*  
	* <br/>NOTE: Because the signup is an asynchronous call, only one signup request can be made. If the signup is attempted again
	*  while another signup call is still executing, the second call will return immediately reporting an error, 
	*  with code: [335](#Error-335.).
	* 
	* **Error and Postconditions**
	* 
	* * Will produce an error code: [335](#Error-335.) if there is already a signup request still in progress.
	* * If an error occurs, the method leaves the same state as it would have before calling it. 
	* 
	* Exceptions:
	* * [LeapException](#leapexception)
	* 
	* References:
	* * [LoginService](#loginservice)
	* * [LeapError](#leaperror)
	* * [User](#user)
	*/
	public void signup(final String user, final String accountCode, final String activationCode,final String applicationCode,
			final String firstName, final String lastName, final String pin,final String secretQuestion, final String secretAnswer,
			final String corporateId, final int subscriberType	
			)throws LeapException{
		Logger.log(0, this, "signup()");
		boolean anonymous;
		// only the call that set the flag may clear it
		boolean ownsFlag = false;
		try{
		// Anonymous types skip the email-format and name checks; the user and PIN checks below
		// still apply to them.
		anonymous = subscriberType==SUBSCRIBER_TYPE_SYSTEM_WIDE_ANONYMOUS || subscriberType==SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS ||
				subscriberType==SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS;
					// The flag is checked before it is set. A rejected concurrent call therefore
					// leaves ownsFlag false and does not clear the running call's flag in finally.
					if(signupFlag)
						throw this.processException(335);
						
					// The flag is set before the network check, so every later failure, including
					// 318, passes through finally and releases it.
					signupFlag = true;
					ownsFlag = true;
					// Reachability is tested before any field validation, so an offline device
					// gets 318 even for invalid input.
					if(!DeviceConnection.networkReachable())
						throw this.processException(318);
				
						// Account and app-specific types must pass remote activation-code
						// validation before any local field is checked. A failed call is reported
						// as 374 and a false result as 373.
						if(subscriberType != SUBSCRIBER_TYPE_SYSTEM_WIDE_NAMED && subscriberType != SUBSCRIBER_TYPE_SYSTEM_WIDE_ANONYMOUS)
						{
							boolean validate;
							try {
								validate = CommunicationHubSync.getInstance().getLCLoginService().validateActivationCode(activationCode, accountCode);
							} 
							catch (Exception e) {
								LeapException processed = processException(374);
								processed.exception = e;
								Logger.log(1,this, processed.toString());
								throw processException(processed);
							}
							if(!validate)
							{
								throw this.processException(373);
							}								
						}
				
						
					// Emptiness is checked for every type, but only named types must supply a
					// valid email address.
					if(user == null || user.length() == 0)
						throw this.processException(308);
					
					if (!anonymous && !Validator.isValidMail(user))
						throw this.processException(307);
					
					if(!anonymous && (firstName == null || firstName.length() == 0))
						throw this.processException(306);
					
					if(!anonymous && !Validator.isValidAlphanumericWithSpaces(firstName))
						throw this.processException(333);
					
					if(!anonymous && (lastName == null || lastName.length() == 0))
						throw this.processException(305);
					
					if(!anonymous && !Validator.isValidAlphanumericWithSpaces(lastName))
						throw this.processException(332);
					
					// A PIN is required even for anonymous subscribers.
					if(pin == null || pin.length() == 0)
						throw this.processException(304);
			
					if (!Validator.validationPin(pin))
						throw this.processException(303);
					
					// Question and answer must be given together. A question without an answer
					// gives 301, an answer without a question gives 302, and two empty values
					// pass.
					if(secretQuestion != null && secretQuestion.length() != 0){
						if(secretAnswer == null || secretAnswer.length() == 0)
							throw this.processException(301);
						
						if(!Validator.isValidAlphanumericWithSpaces(secretQuestion))
							throw this.processException(334);
					} 
					
					if(secretAnswer != null && secretAnswer.length() != 0){
						if(secretQuestion == null || secretQuestion.length() == 0)
							throw this.processException(302);
						
						if(!Validator.isValidAlphanumericWithSpaces(secretAnswer))
							throw this.processException(325);
					} 
					
					// The current session is logged out remotely and locally only after all
					// validation has passed, so invalid input leaves the session untouched.
					try {
						CommunicationHubSync.getInstance().getLCLoginService().logout();
						ProfileServiceImpl profServImpl = new ProfileServiceImpl();
						profServImpl.setLogged(false);
					} 
					catch (Exception e) {
						LeapException processed = processException(374);
						processed.exception = e;
						Logger.log(1,this, processed.toString());
						throw processException(processed);
					}
	
				String userString = user.toLowerCase(Locale.getDefault());
				if(subscriberType == SUBSCRIBER_TYPE_ACCOUNT_NAMED || subscriberType == SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS)
				{
					userString += "#" + accountCode;
					this.signupWithActivationCode(activationCode, accountCode, userString, firstName, lastName, pin, secretQuestion, secretAnswer, corporateId);
				}
				else if (subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED || subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS)
				{
					userString += "#" + accountCode + "#" + applicationCode;
					this.signupWithActivationCode(activationCode, accountCode, userString, firstName, lastName, pin, secretQuestion, secretAnswer, corporateId);
				}
				else if(subscriberType == SUBSCRIBER_TYPE_SYSTEM_WIDE_NAMED || subscriberType == SUBSCRIBER_TYPE_SYSTEM_WIDE_ANONYMOUS)
				{
					// System-wide types register without a suffix, without logging in and without
					// activating an account.
					MobileLibraryManager mlm = MobileLibraryFactory.getInstance();
					ProfileServiceImpl profileService = (ProfileServiceImpl) mlm.getProfileService();
		
					Profile profile = profileService.createProfile(userString, firstName, lastName, pin, secretQuestion, secretAnswer);
					
					LCSubscriberRegistrationVO lcSubscriberRegistrationVO = new LCSubscriberRegistrationVO();
					lcSubscriberRegistrationVO.newProfile = profile.toLCVO(); 
					
					CommunicationHubSync.getInstance().getLCRegistrationnService().registerSubscriber(lcSubscriberRegistrationVO);
				}
			}
			catch(LeapException e){
				Logger.log(1, this, e.toString());
				throw processException(e);
			} 
			catch(Exception e){
				// Any non-LeapException is wrapped as code 0 with the original kept in
				// processed.exception.
				LeapException processed = this.processException(0);
				processed.exception = e;
				Logger.log(1, this, processed.toString());
				throw processException(processed);
			}
			finally
			{
				if (ownsFlag)
					signupFlag = false;
			}
		}


	/**
	 * The steps depend on each other in order: create the local profile, register it remotely, log
	 * in as it, then activate the account with the activation code.
	 */
	private void signupWithActivationCode(String activationCode, String accountCode, String userString, String firstName,
			String lastName, String pin, String secretQuestion, String secretAnswer, String corporateId) throws Exception{
		try{
		MobileLibraryManager mlm = MobileLibraryFactory.getInstance();
		ProfileServiceImpl profileService = (ProfileServiceImpl) mlm.getProfileService();
		
		// create locally the profile
		Profile profile = profileService.createProfile(userString, firstName, lastName, pin, secretQuestion, secretAnswer);
		
		LCSubscriberRegistrationVO lcSubscriberRegistrationVO = new LCSubscriberRegistrationVO();
		lcSubscriberRegistrationVO.newProfile = profile.toLCVO(); 
		
		CommunicationHubSync.getInstance().getLCRegistrationnService().registerSubscriber(lcSubscriberRegistrationVO);
		
		// No error was yet thrown we proced to LOGIN.
		loginSignup(userString, pin, accountCode);
		
		// at this point we should sign up the user with the activation code.
		AccountHandlingServiceImpl accHSImpl = new AccountHandlingServiceImpl();
		accHSImpl.activateAccount(accountCode, activationCode, corporateId);
		
		}
		catch(LeapException e){
			// Code 6 is passed on unchanged; every other LeapException is replaced by 374 and its
			// original code is dropped.
			if(e.code == 6)
				throw processException(e);
			else
				throw processException(374);
		}
		catch(Exception e){
			LeapException processed = this.processException(0);
			processed.exception = e;
			Logger.log(1, this, processed.toString());
			throw processException(processed);
		}
	}

	/**
	 * Logs the new subscriber in, makes it the active profile and current account, and stores both
	 * ids under the Session keys. Any failure is reported as 374.
	 */
	private void loginSignup(String currentSubscriberId,String pin,String currentAccountId) throws Exception {
		 try {
			ProfileServiceImpl profileService = new ProfileServiceImpl();
			
			//To signup as a different user in this device.
			profileService.setLogged(false);
			
		 	//First we try to log in
			Profile subs = profileService.subscriberLogin(currentSubscriberId, pin, currentAccountId);
			
			//Setting last user loggued in
			profileService.setActiveProfile(subs);

			AccountHandlingServiceImpl accountHanldingService = new AccountHandlingServiceImpl();

			accountHanldingService.setCurrentAccountInternal(currentAccountId);

			SharedPreferences prefs = MobileLibraryFactory.getInstance().getContext().getSharedPreferences(
					SharedPreferencesKeys.PREFS_NAME, 0);

			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(SharedPreferencesKeys.CURRENT_SUBSCRIBER,
					subs.subscriberId);
			edit.putString(SharedPreferencesKeys.CURRENT_ACCOUNT,
					currentAccountId);
			// commit writes synchronously, so the ids are stored before the logged flag is set
			// below.
			edit.commit();
			
			
			profileService.setLogged(true);
			
			//We don't want to remember the pin yet because the signup could fail afterwards
			subs.rememberPin = false;
			profileService.updateProfile(subs);
		}
		catch (Exception e){
			LeapException processed = processException(374);
			processed.exception = e;
			Logger.log(1,this, processed.toString());
			throw processException(processed);
		}
	}

	// ########## Delegated Methods ##########
	public void signup(final String user, final String accountCode,
			final String activationCode, final String applicationCode,
			final String firstName, final String lastName, final String pin,
			final String secretQuestion, final String secretAnswer,
			final String corporateId,
			final int subscriberType, final SignupServiceImplDelegate delegate) {
		
		// Runs on a new thread, so the delegate callbacks arrive on that thread rather than the
		// caller's. Exceptions thrown by the delegate are logged and swallowed.
		new Thread("signup"){
			@Override
			public void run() {
				try {
					signup(user, accountCode, activationCode, applicationCode, firstName, lastName, pin, secretQuestion, secretAnswer,corporateId, subscriberType);
					try {
						delegate.signupSuccessful();
					} catch (Exception e) {
						Logger.log(1, this, e.toString());
					}
				} catch (LeapException e) {
					LeapError leapError = new LeapError(e);
					try {
						delegate.signupFailed(leapError);
					} catch (Exception e2) {
						Logger.log(1, this, e2.toString());
					}

				}
			}
		}.start();
	}
}
