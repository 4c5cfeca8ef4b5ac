package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.AccountNamedService;
import com.nordenia.leaplibrary.api.delegates.AccountNamedServicesDelegate;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.Validator;
import com.nordenia.leaplibrary.log.Logger;

/**
 * Account-named variant of the service. Each blocking method checks the account code, then
 * forwards to LoginServiceImpl, SignupServiceImpl or ProfileServiceImpl. It passes an empty
 * application code and SUBSCRIBER_TYPE_ACCOUNT_NAMED. Each delegate overload runs the blocking
 * method on a new thread and reports the result through the delegate.
 */
public class AccountNamedServiceImpl extends ServiceBase
        implements
            AccountNamedService {

    /*- CONSTRUCTORS --------------------------------------------------------*/
    public AccountNamedServiceImpl() {
        super(LocalizedStringBase.getInstance());
    }


    /*- PUBLIC METHODS ------------------------------------------------------*/
    /**
     * @param firstName : the user firstName
     * @param lastName : the user lastName
     * @param email : the user email
     * @param pin : the user pin
     * @param secretQuestion : the user security question
     * @param secretAnswer : the secret answer
     * @param accountCode : the account code for the app owner of the account
     * @param activationCode : the activation code for the app owner of the account
     * @param corporateId : the corporation id for theapp owner of the account
     *
     * @throws LeapException
     */
    public void signup(String email,
            String firstName,
            String lastName,
            String pin,
            String secretQuestion,
            String secretAnswer,
            String accountCode,
            String activationCode,
            String corporateId)throws LeapException{
        Logger.log(0, this, "signup()");

        try {
            // The null/empty check must come before Validator.isValidAccountCode, so the validator
            // never receives null. The same two checks, in the same order, open every method that
            // takes an account code.
            if ((accountCode==null)||(accountCode.length()==0))
                throw processException(313);
            if (!Validator.isValidAccountCode(accountCode))
                throw processException(311);
            // Only signup needs an activation code. The other operations check just the account
            // code.
            if ((activationCode==null)||(activationCode.length()==0))
                throw processException(312);

            // SignupServiceImpl.signup takes its arguments in a different order from this method:
            // email, accountCode, activationCode, applicationCode, then firstName, lastName, pin,
            // secretQuestion, secretAnswer, corporateId and the subscriber type. Keep that order
            // when editing this call.
            SignupServiceImpl serviceSync = new SignupServiceImpl();
            serviceSync.signup(email, accountCode,activationCode,"" /*applicationCode*/,firstName,lastName,pin,secretQuestion,secretAnswer,corporateId,LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_NAMED);

        }catch (LeapException e) {
            Logger.log(1, this, e.toString());
            // Validation errors thrown inside the try also land here. They are logged and passed
            // through processException a second time before reaching the caller.
            throw processException(e);
        }catch (Exception throwable) {
            // Any other exception becomes a generic LeapException (processException(0)) with the
            // original kept in its exception field. Checked and runtime exceptions therefore reach
            // the caller as LeapException.
            LeapException e = processException(0);
            e.exception = throwable;
            Logger.log(1, this, e.toString());
            throw processException(e);
        }
    }



    /**
     * @param email : the user email
     * @param pin : the user pin
     * @param rememberPin : flag indicates whether the pin code should be remembered
     *
     * @throws LeapException
     */
    public void login(String email,
            String accountCode,
            String pin, 
            boolean rememberPin)throws LeapException{
        Logger.log(0, this, "login()");

        try {
            if ((accountCode==null)||(accountCode.length()==0))
                throw processException(313);
            if (!Validator.isValidAccountCode(accountCode))
                throw processException(311);

            LoginServiceImpl serviceSync = new LoginServiceImpl();
            serviceSync.login(email,accountCode,"" /*applicationCode*/,pin,rememberPin,LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_NAMED);
        }catch (LeapException e) {
            Logger.log(1, this, e.toString());
            throw processException(e);
        }catch (Exception throwable) {
            LeapException e = processException(0);
            e.exception = throwable;
            Logger.log(1, this, e.toString());
            throw processException(e);
        }
    }



    /**
     * @param email : the username
     * @return : TRUE if the email is already in use
     *
     * @throws LeapException
     */
    public boolean isEmailInUse(String email,
            String accountCode)throws LeapException{
        Logger.log(0, this, "isEmailInUse()");

        try {
            if ((accountCode==null)||(accountCode.length()==0))
                throw processException(313);
            if (!Validator.isValidAccountCode(accountCode))
                throw processException(311);

            LoginServiceImpl serviceSync = new LoginServiceImpl();
            return serviceSync.isEmailInUse(email,accountCode,"" /*applicationCode*/,LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_NAMED);
        }catch (LeapException e) {
            Logger.log(1, this, e.toString());
            throw processException(e);
        }catch (Exception throwable) {
            LeapException e = processException(0);
            e.exception = throwable;
            Logger.log(1, this, e.toString());
            throw processException(e);
        }
    }



    /**
     * @param email : the username
     * @param secretAnswer
     *
     * @throws LeapException
     */
    public void resetPassword(String email,
            String accountCode,
            String secretAnswer)throws LeapException{
        Logger.log(0, this, "resetPassword()");

        try {
            if ((accountCode==null)||(accountCode.length()==0))
                throw processException(313);
            if (!Validator.isValidAccountCode(accountCode))
                throw processException(311);

            LoginServiceImpl serviceSync = new LoginServiceImpl();
            serviceSync.resetPassword(email,accountCode,"" /*applicationCode*/,secretAnswer,LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_NAMED);
        }catch (LeapException e) {
            Logger.log(1, this, e.toString());
            throw processException(e);
        }catch (Exception throwable) {
            LeapException e = processException(0);
            e.exception = throwable;
            Logger.log(1, this, e.toString());
            throw processException(e);
        }
    }



    /**
     * @param email : the username
     *
     * @throws LeapException
     */
    public void recoverPassword(String email,
            String accountCode)throws LeapException{
        Logger.log(0, this, "recoverPassword()");

        try {
            if ((accountCode==null)||(accountCode.length()==0))
                throw processException(313);
            if (!Validator.isValidAccountCode(accountCode))
                throw processException(311);

            LoginServiceImpl serviceSync = new LoginServiceImpl();
            serviceSync.recoverPassword(email,accountCode,"" /*applicationCode*/,LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_NAMED);

        }catch (LeapException e) {
            Logger.log(1, this, e.toString());
            throw processException(e);
        }catch (Exception throwable) {
            LeapException e = processException(0);
            e.exception = throwable;
            Logger.log(1, this, e.toString());
            throw processException(e);
        }
    }

    
    /**
     * @param email : the user email
     * @return the secure question
     * 
     * @throws LeapException 
     */
    @Override
    public String secretQuestion(String email, 
    		String accountCode) 
    				throws LeapException{

        Logger.log(0,this,"secretQuestion()");
        
        // This method has no try block. A LeapException from the login service reaches the caller
        // without the logging and processException pass the other methods apply. Runtime
        // exceptions pass through unchanged. existProfile below behaves the same way.
        if ((accountCode==null)||(accountCode.length()==0))
        	throw processException(313);
        if (!Validator.isValidAccountCode(accountCode))
        	throw processException(311);

        
        LoginServiceImpl loginSerivce = new LoginServiceImpl();
        return loginSerivce.secretQuestion(email,accountCode,"" /*applicationCode*/,LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_NAMED);
    }
    
    
    /**
     * purpose: check if a profile exists for the user
     * 
     * @param email
     * @param accountCode
     * @return TRUE if a profile exists for the user with the given email, FALSE otherwise.
     * 
     * @throws LeapException
     */
    @Override
    public boolean existProfile(String email, 
    		String accountCode) 
    				throws LeapException{

        Logger.log(0,this,"existProfile()");
        
        if ((accountCode==null)||(accountCode.length()==0))
        	throw processException(313);
        if (!Validator.isValidAccountCode(accountCode))
        	throw processException(311);

        
        ProfileServiceImpl profileSerivce = new ProfileServiceImpl();
        return profileSerivce.existProfile(email,accountCode,"" /*applicationCode*/,LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_NAMED);
    	
    }

    /**
     * @throws LeapException
     */
    public void logout()throws LeapException{
        Logger.log(0, this, "logout()");

        try {
            LoginServiceImpl serviceSync = new LoginServiceImpl();
            serviceSync.logout();

        }catch (LeapException e) {
            Logger.log(1, this, e.toString());
            throw processException(e);
        }catch (Exception throwable) {
            LeapException e = processException(0);
            e.exception = throwable;
            Logger.log(1, this, e.toString());
            throw processException(e);
        }
    }



    /*- PUBLIC METHODS ------------------------------------------------------*/
    /**
     * @param firstName : the user firstName
     * @param lastName : the user lastName
     * @param email : the user email
     * @param pin : the user pin
     * @param secretQuestion : the user security question
     * @param secretAnswer : the secret answer
     * @param accountCode : the account code for the app for which the account is created
     * @param activationCode : the activation code for the app for which the account is created
     * @param corporateId : the corporation id for theapp for which the account is created
     * @param delegate : the delegate the after finish or error
     */
    @Override
    public void signup(final String email,
            final String firstName,
            final String lastName,
            final String pin,
            final String secretQuestion,
            final String secretAnswer,
            final String accountCode,
            final String activationCode,
            final String corporateId,
            final AccountNamedServicesDelegate delegate){
        // Each call starts a new thread and returns at once. The delegate callbacks run on this
        // worker thread, not on the caller's thread, so a delegate that touches UI state must
        // switch threads itself.
        Thread thread = new Thread("signup"){
            @Override
            public void run(){
                try {
                    AccountNamedServiceImpl.this.signup(email,firstName,lastName,pin,secretQuestion,secretAnswer,accountCode,activationCode,corporateId);
                    try{
                        // The success callback has its own try. An exception thrown by the
                        // delegate is only logged; it never triggers the failed callback and never
                        // ends the thread as an uncaught exception.
                        delegate.signupAccountNamedSuccessful();
                    }catch (Exception e) {
                        // Inside the anonymous Thread, "this" is the thread object, so these
                        // entries are logged against it rather than the service.
                        Logger.log(1, this, e.toString());
                    }
                }catch (LeapException e) {
                    // Only LeapException is caught here. The blocking signup converts every
                    // Exception into one, so other failures arrive here as well.
                    LeapError error = new LeapError(e);
                    try{
                        delegate.signupAccountNamedFailed(error);
                    }catch (Exception ignored) {
                        Logger.log(1, this, ignored.toString());
                    }
                }
            }
        };
        thread.start();

    }


    /**
     * @param email : the user email
     * @param pin : the user pin
     * @param rememberPin : flag indicates whether the pin code should be remembered
     * @param delegate : the delegate the after finish or error
     */
    @Override
    public void login(final String email,
            final String accountCode,
            final String pin,
            final boolean rememberPin,
            final AccountNamedServicesDelegate delegate) {
        Thread thread = new Thread("login"){
            @Override
            public void run(){
                try {
                    AccountNamedServiceImpl.this.login(email,accountCode,pin,rememberPin);
                    try{
                        delegate.loginAccountNamedSuccessful();
                    }catch (Exception e) {
                        Logger.log(1, this, e.toString());
                    }
                }catch (LeapException e) {
                    LeapError error = new LeapError(e);
                    try{
                        delegate.loginAccountNamedFailed(error);
                    }catch (Exception ignored) {
                        Logger.log(1, this, ignored.toString());
                    }
                }
            }
        };
        thread.start();


    }



    /**
     * @param email : the username
     * @param delegate : the delgate methods
     */
    @Override
    public void isEmailInUse(final String email,
            final String accountCode,
            final AccountNamedServicesDelegate delegate) {
        Thread thread = new Thread("isEmailInUse"){
            @Override
            public void run(){
                try {
                    // The boolean from the blocking call is handed to the delegate unchanged. A
                    // failure goes to the failed callback instead, never as false.
                    boolean response = AccountNamedServiceImpl.this.isEmailInUse(email,accountCode);
                    try{
                        delegate.isEmailInUseAccountNamedSuccessful(response);
                    }catch (Exception e) {
                        Logger.log(1, this, e.toString());
                    }
                }catch (LeapException e) {
                    LeapError error = new LeapError(e);
                    try{
                        delegate.isEmailInUseAccountNamedFailed(error);
                    }catch (Exception ignored) {
                        Logger.log(1, this, ignored.toString());
                    }
                }
            }
        };
        thread.start();
    }



    /**
     * @param email : the username
     * @param delegate : the delgate methods
     * @param secretAnswer
     */
    @Override
    public void resetPassword(final String email,
            final String accountCode,
            final String secretAnswer,
            final AccountNamedServicesDelegate delegate) {
        Thread thread = new Thread("resetPassword"){
            @Override
            public void run(){
                try {
                    AccountNamedServiceImpl.this.resetPassword(email,accountCode,secretAnswer);
                    try{
                        delegate.resetPasswordAccountNamedSuccessul();
                    }catch (Exception e) {
                        Logger.log(1, this, e.toString());
                    }
                }catch (LeapException e) {
                    LeapError error = new LeapError(e);
                    try{
                        delegate.resetPasswordAccountNamedFailed(error);
                    }catch (Exception ignored) {
                        Logger.log(1, this, ignored.toString());
                    }
                }
            }
        };
        thread.start();
    }



    /**
     * @param email : the username
     * @param delegate : the delgate methods
     */
    @Override
    public void recoverPassword(final String email,
            final String accountCode,
            final AccountNamedServicesDelegate delegate) {
        Thread thread = new Thread("recoverPassword"){
            @Override
            public void run(){
                try {
                    AccountNamedServiceImpl.this.recoverPassword(email,accountCode);
                    try{
                        delegate.recoverPasswordAccountNamedSuccessful();
                    }catch (Exception e) {
                        Logger.log(1, this, e.toString());
                    }
                }catch (LeapException e) {
                    LeapError error = new LeapError(e);
                    try{
                        delegate.recoverPasswordAccountNamedFailed(error);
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
    public void logout(final AccountNamedServicesDelegate delegate) {
        // The delegate is never called. A failure has already been logged by the blocking logout()
        // and is dropped here.
        Thread thread = new Thread("logout"){
            @Override
            public void run(){
                try {
                    AccountNamedServiceImpl.this.logout();
                } catch (LeapException e) {
                }
            }
        };
        thread.start();
    }

	
}
