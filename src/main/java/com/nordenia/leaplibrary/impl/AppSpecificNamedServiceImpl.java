/*
 * Exposes account-scoped subscriber operations in two forms. The first form is blocking methods
 * that throw LeapException: signup, email check, login, password reset and recovery, profile
 * check, secret question and logout. The second is delegate overloads that run the blocking
 * version on a new thread and report the outcome through callbacks. Each blocking method except
 * logout validates the account code, reads the application code from the library manager
 * singleton, and builds a fresh signup, login or profile service object. It then forwards the call
 * tagged with the app-specific-named subscriber type. The class declares no fields, so any shared
 * state lives in the factory singleton or in ServiceBase.
 */
package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.AppSpecificNamedService;
import com.nordenia.leaplibrary.api.delegates.AppSpecificNamedServiceDelegate;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.Validator;
import com.nordenia.leaplibrary.log.Logger;

public class AppSpecificNamedServiceImpl extends ServiceBase implements AppSpecificNamedService
{

    public AppSpecificNamedServiceImpl()
    {
        // ServiceBase receives the LocalizedStringBase singleton; processException, which every
        // method here uses to turn numeric codes into LeapException, is inherited from that base.
        super(LocalizedStringBase.getInstance());
    }

    /**
     * Blocking signup. Checks run in this order: account code present (313), account code well
     * formed (311), activation code present (312), while email, names, PIN and secret fields are
     * passed on unchecked. For example accountCode "" fails with 313 before Validator is
     * consulted, and a valid account code with a null activation code fails with 312.
     */
    public void signup(final String email,final String firstName,final String lastName,final String pin,final String secretQuestion,final String secretAnswer,final String accountCode,final String activationCode, String corporate_id) throws LeapException {
        Logger.log(0,this,"signup()");

        try
        {
            // Null and empty are tested first, so isValidAccountCode is only reached with a
            // non-empty string.
            if(accountCode==null || accountCode.length()==0)
                throw processException(313);

            if(!Validator.isValidAccountCode(accountCode))
                throw processException(311);

            if (activationCode==null || activationCode.length()==0)
            {
                throw processException(312);
            }

            // The cast expects the factory to return MobileLibraryManagerImpl; inside this try a
            // ClassCastException falls into the generic catch and surfaces as a code-0
            // LeapException.
            MobileLibraryManagerImpl mobileLibraryManeagerImpl = (MobileLibraryManagerImpl) MobileLibraryFactory.getInstance();

            String applicationCode = mobileLibraryManeagerImpl.getApplicationCode();
            SignupServiceImpl signupServiceSync = new SignupServiceImpl();

            // Argument order differs from this method's own: account, activation and application
            // codes come right after email, before the names. Keep it in step with
            // SignupServiceImpl.signup when adding fields.
            signupServiceSync.signup(email, accountCode, activationCode, applicationCode, firstName, lastName, pin, secretQuestion, secretAnswer,corporate_id, LoginServiceImpl.SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED);

        }
        catch(LeapException e)
        {
            // LeapExceptions, including the validation failures thrown above inside this same try,
            // are logged at level 1 and passed through processException again before leaving.
            Logger.log(1,this,e.toString());
            throw processException(e);
        }
        catch(Exception e)
        {
            // Any other exception is wrapped: a code-0 LeapException is built, the original is
            // stored in its exception field, the result is logged and rethrown through
            // processException.
            LeapException error = processException(0);
            error.exception = e;
            Logger.log(1,this,error.toString());
            throw processException(error);
        }
    }

    /**
     * Blocking email check, validated like signup minus the activation code; the login service's
     * boolean is returned unchanged.
     */
    public boolean isEmailInUse(String email,String accountCode) throws LeapException {
        Logger.log(0,this,"isEmailInUse()");

        try{

            if(accountCode==null || accountCode.length()==0)
                throw processException(313);

            if(!Validator.isValidAccountCode(accountCode))
                throw processException(311);


            MobileLibraryManagerImpl mobileLibraryManeagerImpl = (MobileLibraryManagerImpl)MobileLibraryFactory.getInstance();

            String applicationCode = mobileLibraryManeagerImpl.getApplicationCode();


            LoginServiceImpl loginServiceSync = new LoginServiceImpl();

            boolean response = loginServiceSync.isEmailInUse(email, accountCode, applicationCode, LoginServiceImpl.SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED);

            return response;
        }
        catch(LeapException e)
        {
            Logger.log(1,this,e.toString());
            throw processException(e);
        }
        catch(Exception e)
        {
            LeapException error = processException(0);
            error.exception = e;
            Logger.log(1,this,error.toString());
            throw processException(error);
        }

    }

    /**
     * Blocking login; rememberPin is forwarded to a new LoginServiceImpl, and nothing is kept on
     * this object afterwards.
     */
    public void login(String email,String accountCode,String pin,boolean rememberPin) throws LeapException
    {
        Logger.log(0,this,"login()");

        try
        {
            if(accountCode==null || accountCode.length()==0)
                throw processException(313);

            if(!Validator.isValidAccountCode(accountCode))
                throw processException(311);

            MobileLibraryManagerImpl mobileLibraryManeagerImpl = (MobileLibraryManagerImpl) MobileLibraryFactory.getInstance();

            String applicationCode = mobileLibraryManeagerImpl.getApplicationCode();

            LoginServiceImpl loginServiceSync = new LoginServiceImpl();


            loginServiceSync.login(email, accountCode, applicationCode, pin, rememberPin, LoginServiceImpl.SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED);
        }
        catch(LeapException e)
        {
            Logger.log(1,this,e.toString());
            throw processException(e);
        }
        catch(Exception e)
        {
            LeapException error = processException(0);
            error.exception = e;
            Logger.log(1,this,error.toString());
            throw processException(error);
        }
    }

    /**
     * Same validation and error wrapping as login, then forwards the secret answer for a reset
     * under this account and application.
     */
    public void resetPassword(String email,String accountCode,String secretAnswer) throws LeapException
    {
        Logger.log(0,this,"resetPassword()");

        try
        {
            if(accountCode==null || accountCode.length()==0)
                throw processException(313);

            if(!Validator.isValidAccountCode(accountCode))
                throw processException(311);

            MobileLibraryManagerImpl mobileLibraryManeagerImpl = (MobileLibraryManagerImpl) MobileLibraryFactory.getInstance();

            String applicationCode = mobileLibraryManeagerImpl.getApplicationCode();

            LoginServiceImpl loginServiceSync = new LoginServiceImpl();


            loginServiceSync.resetPassword(email, accountCode, applicationCode, secretAnswer, LoginServiceImpl.SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED);
        }
        catch(LeapException e)
        {
            Logger.log(1,this,e.toString());
            throw processException(e);
        }
        catch(Exception e)
        {
            LeapException error = processException(0);
            error.exception = e;
            Logger.log(1,this,error.toString());
            throw processException(error);
        }
    }

    /**
     * Same pattern with only email and account code; the application code is added from the
     * manager singleton.
     */
    public void recoverPassword(String email,String accountCode) throws LeapException
    {
        Logger.log(0,this,"recoverPassword()");

        try
        {
            if(accountCode==null || accountCode.length()==0)
                throw processException(313);

            if(!Validator.isValidAccountCode(accountCode))
                throw processException(311);


            MobileLibraryManagerImpl mobileLibraryManeagerImpl = (MobileLibraryManagerImpl) MobileLibraryFactory.getInstance();

            String applicationCode = mobileLibraryManeagerImpl.getApplicationCode();


            LoginServiceImpl loginServiceImpl = new LoginServiceImpl();
            loginServiceImpl.recoverPassword(email, accountCode, applicationCode, LoginServiceImpl.SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED);
        }
        catch(LeapException e)
        {
            Logger.log(1,this,e.toString());
            throw processException(e);
        }
        catch(Exception e)
        {
            LeapException error = processException(0);
            error.exception = e;
            Logger.log(1,this,error.toString());
            throw processException(error);
        }
    }

    /**
     * Validates like the others but has no try/catch, so a runtime exception from the cast or the
     * profile service reaches the caller unwrapped instead of as a code-0 LeapException, and no
     * level-1 log entry is written.
     */
    @Override
    public boolean existProfile(String email, String accountCode) throws LeapException
    {
        Logger.log(0,this,"existProfile()");
        if(accountCode==null || accountCode.length()==0)
            throw processException(313);

        if(!Validator.isValidAccountCode(accountCode))
            throw processException(311);

        MobileLibraryManagerImpl mobileLibraryManeagerImpl = (MobileLibraryManagerImpl) MobileLibraryFactory.getInstance();
        String applicationCode = mobileLibraryManeagerImpl.getApplicationCode();

        ProfileServiceImpl profileServiceImpl = new ProfileServiceImpl();

        return profileServiceImpl.existProfile(email, accountCode, applicationCode, LoginServiceImpl.SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED);
    }

    /**
     * Also without the wrapping try/catch; the question text from LoginServiceImpl is returned as
     * is.
     */
    @Override
    public String secretQuestion(String email, String accountCode) throws LeapException {
        Logger.log(0,this,"secretQuestion()");
        if(accountCode==null || accountCode.length()==0)
            throw processException(313);

        if(!Validator.isValidAccountCode(accountCode))
            throw processException(311);

        MobileLibraryManagerImpl mobileLibraryManeagerImpl = (MobileLibraryManagerImpl) MobileLibraryFactory.getInstance();

        String applicationCode = mobileLibraryManeagerImpl.getApplicationCode();

        LoginServiceImpl loginServiceSync = new LoginServiceImpl();

        return loginServiceSync.secretQuestion(email, accountCode, applicationCode, LoginServiceImpl.SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED);
    }

    /**
     * No account-code check: logout takes no arguments and delegates to a fresh LoginServiceImpl,
     * with the usual error wrapping.
     */
    public void logout() throws LeapException
    {
        Logger.log(0,this,"logout()");

        try
        {
            LoginServiceImpl loginServiceSync = new LoginServiceImpl();
            loginServiceSync.logout();
        }
        catch(LeapException e)
        {
            Logger.log(1,this,e.toString());
            throw processException(e);
        }
        catch(Exception e)
        {
            LeapException error = processException(0);
            error.exception = e;
            Logger.log(1,this,error.toString());
            throw processException(error);
        }
    }

    /**
     * Asynchronous signup: returns at once and runs the blocking overload on a thread named
     * "signup". The delegate is called on that background thread, not the caller's, so it must
     * switch threads itself for anything thread-bound.
     */
    @Override
    public void signup(final String email,final String firstName,final String lastName,final String pin,final String secretQuestion,final String secretAnswer,final String accountCode,final String activationCode, final String corporateId,
                       final AppSpecificNamedServiceDelegate delegate) {

        new Thread("signup"){
            @Override
            public void run() {
                try{
                    // Resolves to the nine-argument blocking signup of the enclosing service;
                    // success is reported only if that call returns normally.
                    signup(email,firstName,lastName,pin,secretQuestion,secretAnswer,accountCode,activationCode, corporateId);
                    // Each callback has its own try, so exceptions from the delegate, including a
                    // NullPointerException for a null delegate, are only logged and end the thread
                    // quietly instead of escaping as uncaught.
                    try{
                        delegate.signupAppSpecificNamedSuccessful();
                    }catch (Exception ex){
                        // Inside run(), this is the anonymous Thread, so the log entry is tagged
                        // with the thread object rather than the service.
                        Logger.log(1,this,ex.toString());
                    }
                }catch (LeapException e){
                    // Only a LeapException reaches the failure callback, wrapped in a LeapError
                    // for the delegate.
                    LeapError error = new LeapError(e);
                    try{
                        delegate.signupAppSpecificNamedFailed(error);
                    }catch (Exception ex){
                        Logger.log(1,this,ex.toString());
                    }
                }
            }
        }.start();


    }

    /**
     * Same threading and callback rules as the async signup; the boolean result is handed to the
     * success callback.
     */
    @Override
    public void isEmailInUse(final String email,final String accountCode,final AppSpecificNamedServiceDelegate delegate) {
        new Thread("isEmailInUse"){
            @Override
            public void run() {
                try{
                    boolean result = isEmailInUse(email,accountCode);
                    try{
                        delegate.isEmailInUseAppSpecificNamedSuccessul(result);
                    }catch (Exception ex){
                        Logger.log(1,this,ex.toString());
                    }
                }catch (LeapException e){
                    LeapError error = new LeapError(e);
                    try{
                        delegate.isEmailInUseAppSpecificNamedFailed(error);
                    }catch (Exception ex){
                        Logger.log(1,this,ex.toString());
                    }
                }
            }
        }.start();
    }

    /**
     * Async login on a thread named "login"; rememberPin is captured as final so the thread can
     * forward it.
     */
    @Override
    public void login(final String email,final String accountCode,final String pin,final boolean rememberPin,final AppSpecificNamedServiceDelegate delegate) {
        new Thread("login"){
            @Override
            public void run() {
                try{
                    login(email,accountCode,pin,rememberPin);
                    try{
                        delegate.loginAppSpecificNamedSuccessful();
                    }catch (Exception ex){
                        Logger.log(1,this,ex.toString());
                    }
                }catch (LeapException e){
                    LeapError error = new LeapError(e);
                    try{
                        delegate.loginAppSpecificNamedFailed(error);
                    }catch (Exception ex){
                        Logger.log(1,this,ex.toString());
                    }
                }
            }
        }.start();
    }

    /**
     * Async reset on a thread named "resetPassword", with the same success and failure callback
     * handling as signup.
     */
    @Override
    public void resetPassword(final String email,final String accountCode,final String secretAnswer,
                              final AppSpecificNamedServiceDelegate delegate) {

        new Thread("resetPassword"){
            @Override
            public void run() {
                try{
                    resetPassword(email,accountCode,secretAnswer);
                    try{
                        delegate.resetPasswordAppSpecificNamedSuccessful();
                    }catch (Exception e){
                        Logger.log(1,this,e.toString());
                    }
                }catch (LeapException e){
                    LeapError error = new LeapError(e);
                    try{
                        delegate.resetPasswordAppSpecificNamedFailed(error);
                    }catch (Exception ex){
                        Logger.log(1,this,ex.toString());
                    }
                }
            }
        }.start();

    }

    /**
     * Async recovery on a thread named "recoverPassword", following the same callback pattern.
     */
    @Override
    public void recoverPassword(final String email,final String accountCode,
                                final AppSpecificNamedServiceDelegate delegate) {
        new Thread("recoverPassword"){
            @Override
            public void run() {
                try{
                    recoverPassword(email,accountCode);
                    try{
                        delegate.recoverPasswordAppSpecificNamedSuccessful();
                    }catch (Exception e){
                        Logger.log(1,this,e.toString());
                    }
                }catch (LeapException e){
                    LeapError error = new LeapError(e);
                    try{
                        delegate.recoverPasswordAppSpecificNamedFailed(error);
                    }catch (Exception ex){
                        Logger.log(1,this,ex.toString());
                    }
                }
            }
        }.start();
    }

    @Override
    public void logout(final AppSpecificNamedServiceDelegate delegate) {
        // Runs the blocking logout on a thread named "logout" and returns to the caller
        // immediately.
        new Thread("logout"){
            @Override
            public void run() {
                try
                {
                    logout();
                }
                catch(LeapException e)
                {
                    // Failures go to the standard error stream through printStackTrace rather than
                    // through Logger.
                    e.printStackTrace();
                }

            }
        }.start();
    }
}
