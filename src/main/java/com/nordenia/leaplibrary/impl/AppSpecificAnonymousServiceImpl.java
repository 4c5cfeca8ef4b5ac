/*
 * Creates and signs in anonymous users tied to the current application. signup draws a random
 * number, turns it into a lower-cased short GUID and registers the username "anonymous" plus that
 * GUID through SignupServiceImpl. login rebuilds the same username from the GUID the caller kept
 * and passes it to LoginServiceImpl. The blocking methods turn every failure into a LeapException
 * via processException, and the delegate overloads run them on a new thread and report the outcome
 * to the delegate.
 */
package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.AppSpecificAnonymousService;
import com.nordenia.leaplibrary.api.delegates.AppSpecificAnonymousServiceDelegate;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.commons.utils.ShortGUID;
import com.nordenia.leaplibrary.commons.utils.Validator;
import com.nordenia.leaplibrary.log.Logger;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Error codes and caught LeapExceptions both pass through the inherited processException before
 * being thrown.
 */
public class AppSpecificAnonymousServiceImpl extends ServiceBase
        implements
            AppSpecificAnonymousService {

    /*- CONSTRUCTORS --------------------------------------------------------*/
    public AppSpecificAnonymousServiceImpl() {
        super(LocalizedStringBase.getInstance());
    }

    
    /*- PUBLIC METHODS ------------------------------------------------------*/
    
    /**
     * 
     * @param pin : the user pin
     * @return the lower-cased short guid of the new anonymous user
     * @throws LeapException 
     */
    public String signup(String pin,
            String accountCode,
            String activationCode) 
            		throws LeapException{
        Logger.log(0, this, "signup()");

        try {
        	
        	// generate the anonymous sign up username: 'anonymous' + lower-cased short guid
    	    SecureRandom random = new SecureRandom();
    	    // The remainder of nextLong by 2^32 lies strictly between -2^32 and 2^32, so abs
    	    // cannot overflow and the seed falls in [0, 2^32); for example a remainder of -5 gives
    	    // 5.
    	    long time = Math.abs(random.nextLong()%(long)Math.pow(2, 32));
    	    
        	GUID guid = new GUID(time);
        	String str = guid.toString();
        	// The caller must keep this exact lower-cased string, because login builds the
        	// username from the GUID it is given and does not change its case.
        	String shortGuid = ShortGUID.convertGUIDToShortGUID(str).toLowerCase(Locale.getDefault());
	        
	        String applicationCode = MobileLibraryFactory.getInstance().getApplicationCode();
	        
	        // The same string is used for the username and, further down, for the corporate-id
	        // argument.
	        String defaultEmail = "anonymous"+shortGuid;
	        
	        // The empty checks come before the format check, so null never reaches Validator. The
	        // order decides the reported error: 313 for a missing account code, 311 for a
	        // malformed one, then 312 for a missing activation code. These checks run after the
	        // GUID is generated but before anything is sent.
	        if ((accountCode==null)||(accountCode.length()==0))
	            throw processException(313);
	        if (!Validator.isValidAccountCode(accountCode))
	            throw processException(311);
	        if ((activationCode==null)||(activationCode.length()==0))
	            throw processException(312);
	        
	        MobileLibraryFactory.getInstance().getContext();
	        
    		SignupServiceImpl serviceSync = new SignupServiceImpl();
    		// Name fields are empty strings and the secret question and answer are null, since an
    		// anonymous user has none.
    		serviceSync.signup(
					defaultEmail, 
					accountCode, 
					activationCode,  
					applicationCode, 
					"" /*firstName*/, 
					"" /*lastName*/, 
					pin, 
					null /*secretQuestion*/,
					null /*secretAnswer*/, 
					defaultEmail, 
					LoginServiceImpl.SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS);
            
	     
            // The GUID is returned only after signup completed without throwing.
            return shortGuid;
        }catch (LeapException e){
            Logger.log(1, this, e.toString());
            throw processException(e);
        }catch (Exception throwable) {
         	// Any non-Leap exception becomes error code 0, with the original kept in the exception
         	// field for logging and for callers.
         	LeapException e = processException(0);
         		e.exception = throwable;
         	Logger.log(1, this, e.toString());
         	throw processException(e);
        }
    }



    /**
     * 
     * @param guid : the user guid
     * @param accountCode : the user accountCode
     * @param pin : the user pin
     * @param rememberPin : flag indicates whether the pin code should be remembered
     * @throws LeapException 
     */
    public void login(String guid,
	            String accountCode,
	            String pin, 
	            boolean rememberPin) 
            		throws LeapException{
        // The GUID and the flag are logged, the pin is not.
        Logger.log(0, this, "login(guid:\""+guid+"\", rememberPin:\""+rememberPin+"\")");
        
        try {
	        String applicationCode = MobileLibraryFactory.getInstance().getApplicationCode();
	        // Built exactly as in signup, so only a GUID returned by signup will match the stored
	        // username.
	        String defaultEmail = "anonymous"+guid;  
	        
	        if ((accountCode==null)||(accountCode.length()==0))
	            throw processException(313);
	        if (!Validator.isValidAccountCode(accountCode))
	            throw processException(311);
	        // The GUID is checked only after the account code: 370 when it is missing, 369 when
	        // Validator rejects its format.
	        if ((guid==null)||(guid.length()==0))
	            throw processException(370);
	        if (!Validator.isValidShortGuid(guid))
	            throw processException(369);
	        
				LoginServiceImpl serviceSync = new LoginServiceImpl();
				serviceSync.login(defaultEmail, accountCode, applicationCode, pin, rememberPin,LoginServiceImpl.SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS);
	        
        } catch (LeapException e) {
            Logger.log(1, this, e.toString());
            throw processException(e);
        } catch (Exception throwable) {
         	LeapException e = processException(0);
         		e.exception = throwable;
         	Logger.log(1, this, e.toString());
         	throw processException(e);
        }
    }



    /**
     * 
     * @throws LeapException 
     */
    public void logout() throws LeapException{
        Logger.log(0, this, "logout()");

        try {
            // Nothing is validated here; the call goes straight to LoginServiceImpl.
            LoginServiceImpl serviceSync = new LoginServiceImpl();
            serviceSync.logout();
         
        } catch (LeapException e) {
            Logger.log(1, this, e.toString());
            throw processException(e);
        } catch (Exception throwable) {
         	LeapException e = processException(0);
         		e.exception = throwable;
         	Logger.log(1, this, e.toString());
         	throw processException(e);
        }
    }

	
	
    /**
     * @param pin : the user pin
     * @param accountCode : the user accountCode
     * @param activationCode : the activation code
     * @param delegate : the delegate methods
     */
    @Override
    public void signup(
            final String pin,
            final String accountCode,
            final String activationCode,
            final AppSpecificAnonymousServiceDelegate delegate){
        // Each call starts its own thread, so the delegate is called on that worker thread and
        // concurrent calls finish in no fixed order.
        Thread thread = new Thread("signup"){
            @Override
            public void run(){
                try {
                    String shortGuid = AppSpecificAnonymousServiceImpl.this.signup(pin,accountCode, activationCode);
                    // An exception thrown by the success callback is only logged, so it can never
                    // trigger the failure callback as well.
                    try{
                        delegate.signupAppSpecificAnonymousSuccessful(shortGuid);
                    }catch (Exception e) {
                        // Inside the thread, this is the anonymous Thread subclass, not the
                        // service, so the log entry is attributed to the thread.
                        Logger.log(1, this, e.toString());
                    }
                }catch (LeapException e) {
                    // The failure reaches the delegate as a LeapError built from the exception.
                    LeapError error = new LeapError(e);
                    try{
                        delegate.signupAppSpecificAnonymousFailed(error);
                    }catch (Exception ignored) {
                    	Logger.log(1, this, ignored.toString());
                    }
                }
            }
        };
        thread.start();

    }



    /**
     * @param guid : the user guid
     * @param accountCode : the user accountCode
     * @param pin : the user pin
     * @param rememberPin : flag indicates whether the pin code should be remembered
     * @param delegate : the delegate the after finish or error
     */
    @Override
    public void login(final String guid,
            final String accountCode,
            final String pin,
            final boolean rememberPin,
            final AppSpecificAnonymousServiceDelegate delegate){
        Thread thread = new Thread("login"){
            @Override
            public void run(){
                try {
                    AppSpecificAnonymousServiceImpl.this.login(guid,accountCode,pin,rememberPin);
                    try{
                        delegate.loginAppSpecificAnonymousSuccessful();
                    }catch (Exception e) {
                        Logger.log(1, this, e.toString());
                    }
                }catch (LeapException e) {
                    LeapError error = new LeapError(e);
                    try{
                        delegate.loginAppSpecificAnonymousFailed(error);
                    }catch (Exception ignored) {
                    	Logger.log(1, this, ignored.toString());
                    }
                }
            }
        };
        thread.start();


    }



    /**
     * @param delegate : the delegate methods (not notified)
     */
    @Override
    public void logout(final AppSpecificAnonymousServiceDelegate delegate){
        // A logout failure is dropped silently, and the delegate is never called on success or
        // failure.
        Thread thread = new Thread("logout"){
            @Override
            public void run(){
                try {
                	AppSpecificAnonymousServiceImpl.this.logout();
                }catch (LeapException e) {
                }
            }
        };
        thread.start();
    }

    
}
