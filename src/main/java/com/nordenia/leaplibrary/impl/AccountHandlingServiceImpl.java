/*
 * Handles accounts for the library: it activates and deactivates subscriber accounts, picks the
 * current account, and asks the server for clearances, account resources and activation-code
 * checks. Each synchronous method first checks a static busy flag, then checks login state and
 * arguments in a fixed order and confirms the network is reachable. It then calls a
 * CommunicationHubSync service and turns any failure into a LeapException through
 * processException. Activation and deactivation then change the active Profile's list of
 * subscribed accounts and save it with ProfileDAOImp. The current account is cached in a static
 * field backed by the "Session" SharedPreferences, and each delegate-based variant runs its
 * synchronous counterpart on a new thread.
 */
package com.nordenia.leaplibrary.impl;

import android.content.SharedPreferences;

import com.nordenia.leaplibrary.api.AccountHandlingService;
import com.nordenia.leaplibrary.api.delegates.AccountHandlingServiceDelegate;
import com.nordenia.leaplibrary.api.vo.AccountResourceVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.Validator;
import com.nordenia.leaplibrary.impl.communications.CommunicationHubSync;
import com.nordenia.leaplibrary.impl.communications.vo.LCAccountResourceVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCActivationRequestVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCActivationResponseVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCClearanceLevelVOList;
import com.nordenia.leaplibrary.impl.communications.vo.LCDeactivationRequestVO;
import com.nordenia.leaplibrary.impl.dao.ProfileDAO;
import com.nordenia.leaplibrary.impl.dao.ProfileDAOImp;
import com.nordenia.leaplibrary.impl.entities.AccountResource;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.leaplibrary.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Every public operation comes in two forms: a blocking one that returns a value or throws
 * LeapException, and one that takes an AccountHandlingServiceDelegate, returns at once and reports
 * through the delegate from a new thread.
 */
public class AccountHandlingServiceImpl extends ServiceBase implements AccountHandlingService {

    /**
     * Busy flags, one per synchronous operation, each set on entry and cleared in that method's
     * finally block. A second call to the same operation while the first has not finished fails at
     * once with that operation's own code (338, 339, 340, 341, 372 or 366). Clearing in finally
     * means a failed call does not leave the operation blocked. The flags are static, so every
     * instance of this class shares them.
     */
    private static boolean activateAccountFlag = false;
    private static boolean deactivateAccountFlag = false;
    private static boolean setCurrentAccountFlag = false;
    private static boolean getClearancesFlag = false;
    private static boolean validateActivationCodeFlag = false;
    private static boolean accountResourcesFlag = false;
    /**
     * Cached code of the current account, shared by all instances. It stays null until it is read
     * lazily from the "currentAccount" key of the "Session" preferences, or until
     * setCurrentAccountInternal writes it together with that key.
     */
    private static String currentAccount = null;

    public AccountHandlingServiceImpl() {
        super(LocalizedStringBase.getInstance());
    }

    /**
     * @see com.nordenia.leaplibrary.api.AccountHandlingService#activateAccount(java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    public void activateAccount(String accountCode, String activationCode, String corporateId)
            throws LeapException {
        // Checks run in this order: busy flag, login, account code present, account code format,
        // activation code, corporate id present, corporate id without whitespace, network. The
        // first check that fails decides the error code the caller sees.
        Logger.log(0, this, "activateAccount()");
        if (activateAccountFlag) {
            throw processException(338);
        }
        activateAccountFlag = true;
        try {
            // The cast assumes the factory's profile service is this library's ProfileServiceImpl,
            // because isLogged, getActiveProfile and setActiveProfile are used from it below.
            ProfileServiceImpl profileServiceImpl = (ProfileServiceImpl) MobileLibraryFactory
                    .getInstance().getProfileService();
            if (!profileServiceImpl.isLogged()) {
                throw processException(314);
            }
            if (accountCode == null || accountCode.length() == 0) {
                throw processException(313);
            }
            if (!Validator.isValidAccountCode(accountCode)) {
                throw processException(311);
            }
            if (activationCode == null || activationCode.length() == 0) {
                throw processException(312);
            }
            if (corporateId == null || corporateId.length() == 0) {
                throw processException(310);
            }
            if (!validateCorporateId(corporateId)) {
                throw processException(377);
            }
            if (!DeviceConnection.networkReachable()) {
                throw processException(318);
            }
            // The corporate id is sent to the server as the subscriber alias.
            LCActivationRequestVO activationRequest = new LCActivationRequestVO();
            activationRequest.accountCode = accountCode;
            activationRequest.activationCode = activationCode;
            activationRequest.subscriberAlias = corporateId;
            // If this call throws, the method leaves before the profile is touched, so the local
            // account list changes only after the server accepts the activation.
            LCActivationResponseVO response = CommunicationHubSync.getInstance()
                    .getLCSubscriberService().activateUserAccount(activationRequest);
        
            Profile profile = profileServiceImpl.getActiveProfile();
            SubscribedAccount mySubscribedAccount = (SubscribedAccount) profile.createSubscribedAccountVO();
            // The stored code comes from the server response, not from the accountCode argument.
            mySubscribedAccount.accountCode = response.accountCode;
            mySubscribedAccount.corporateId = corporateId;
            mySubscribedAccount.active = true;
            // The new entry is marked active and appended to the active profile's subscribed
            // accounts. The profile is then set back as the active one and saved, so the change
            // persists across sessions.
            profile.subscribedAccounts.add(mySubscribedAccount);

            profileServiceImpl.setActiveProfile(profile);
            ProfileDAO profileDAO = 
                new ProfileDAOImp();
            profileDAO.save(profile);

        } catch (LeapException leapException) {
            // A LeapException raised by the checks above or by the service call is logged at level
            // 1 and passed through processException again before it is rethrown.
            Logger.log(1, this, leapException.toString());
            throw processException(leapException);
        } catch (Exception exception) {
            // Any other exception becomes a LeapException with code 0 that carries the original
            // exception in its exception field, so callers only ever receive LeapException.
            LeapException leapException = processException(0);
            leapException.exception = exception;
            Logger.log(1, this, leapException.toString());
            throw processException(leapException);
        } finally {
            activateAccountFlag = false;
        }
    }

    /**
     * @see com.nordenia.leaplibrary.api.AccountHandlingService#deactivateAccount(java.lang.String,
     *      java.lang.String)
     */
    public void deactivateAccount(String accountCode, String activationCode)
            throws LeapException {
        // Validation follows the same order as activation, except the subscribed-account lookup
        // comes before the activation-code check and no corporate id is involved.
        Logger.log(0, this, "deactivateAccount()");
        if (deactivateAccountFlag) {
            throw processException(339);
        }
        deactivateAccountFlag = true;
        try {
            ProfileServiceImpl profileServiceImpl = (ProfileServiceImpl) MobileLibraryFactory
                    .getInstance().getProfileService();
            if (!profileServiceImpl.isLogged()) {
                throw processException(314);
            }
            if (accountCode == null || accountCode.length() == 0) {
                throw processException(313);
            }
            if (!Validator.isValidAccountCode(accountCode)) {
                throw processException(311);
            }

            // The matching entry is looked up before the server call so it can be removed from the
            // same Profile object once deactivation succeeds.
            Profile profile = profileServiceImpl.getActiveProfile();
            SubscribedAccount subscribedAccount = 
                profile.findSubscribedAccount(accountCode);
            

            if (activationCode == null || activationCode.length() == 0) {
                throw processException(312);
            }
            if (!DeviceConnection.networkReachable()) {
                throw processException(318);
            }
            LCDeactivationRequestVO deactivationRequest = new LCDeactivationRequestVO();
            deactivationRequest.accountCode = accountCode;
            deactivationRequest.activationCode = activationCode;
            // The server result is ignored; success here just means no exception was thrown.
            CommunicationHubSync.getInstance()
                    .getLCSubscriberService().deactivateUserAccount(deactivationRequest);        

            // The local entry is removed and the profile is saved only after the server call
            // returns, so a failed deactivation leaves the local list as it was.
            profile.subscribedAccounts.remove(subscribedAccount);
            profileServiceImpl.setActiveProfile(profile);
            ProfileDAO profileDAO = 
                new ProfileDAOImp();
            profileDAO.save(profile);

        } catch (LeapException leapException) {
            Logger.log(1, this, leapException.toString());
            throw processException(leapException);
        } catch (Exception exception) {
            LeapException leapException = processException(0);
            leapException.exception = exception;
            Logger.log(1, this, leapException.toString());
            throw processException(leapException);
        } finally {
            deactivateAccountFlag = false;
        }
    }

    /**
     * @see com.nordenia.leaplibrary.api.AccountHandlingService#getCurrentAccount()
     */
    public String getCurrentAccount() throws LeapException {
        /*
         * This service "getCurrentAccount" is only to get current accountID at
         * local. Since getCurrentAccount service should be directly accessible
         * and should do not process any request at the Server.
         */
        Logger.log(0, this, "getCurrentAccount()");

        // This reads only local state: the "isLogged" flag in the "Session" preferences and the
        // cached account. No busy flag or network check is involved.
        SharedPreferences session = MobileLibraryFactory.getInstance()
                .getContext().getSharedPreferences("Session", 0);
        String isLogged = session.getString("isLogged", null);
        // Boolean.parseBoolean returns true only for "true" in any letter case, so a missing key
        // (null) or any other value counts as not logged in and yields 314.
        if (!Boolean.parseBoolean(isLogged)) {
            throw processException(314);
        }

        // Loaded once from preferences and then served from the static cache. The result can still
        // be null if no current account has ever been stored.
        if (currentAccount == null) {
            currentAccount = session.getString("currentAccount", null);
        }
        return currentAccount;
    }

    /**
     * @see com.nordenia.leaplibrary.api.AccountHandlingService#getClearances(java.lang.String)
     */
    public ClearanceLevelVOList getClearances(String accountCode)
            throws LeapException {
        Logger.log(0, this, "getClearances()");
        if (getClearancesFlag) {
            throw processException(341);
        }
        getClearancesFlag = true;
        try {
            ProfileServiceImpl profileServiceImpl = (ProfileServiceImpl) MobileLibraryFactory
                    .getInstance().getProfileService();
            // Unlike setCurrentAccount and accountResource, this checks login through the profile
            // service rather than through the "Session" preferences.
            if (!profileServiceImpl.isLogged()) {
                throw processException(314);
            }
            if (accountCode == null || accountCode.length() == 0) {
                throw processException(313);
            }
            if (!Validator.isValidAccountCode(accountCode)) {
                throw processException(311);
            }

            Profile profile = profileServiceImpl.getActiveProfile();

            // The account must both exist in the active profile and be marked active. Either
            // condition failing yields 362 before any network use.
            SubscribedAccount subscribedAccount = profile.findSubscribedAccount(accountCode);
            if (subscribedAccount == null || !subscribedAccount.active) {
                throw processException(362);
            }

        
            if (!DeviceConnection.networkReachable()) {
                throw processException(318);
            }
            LCClearanceLevelVOList response = CommunicationHubSync
                    .getInstance().getLCSubscriberService().getClearances(accountCode);

            // The server's list is converted into the public ClearanceLevelVOList through
            // fromLCVO.
            ClearanceLevelVOList clearanceLevelVOList = new ClearanceLevelVOList();
            clearanceLevelVOList.fromLCVO(response);
            return clearanceLevelVOList ;
        } catch (LeapException leapException) {
            Logger.log(1, this, leapException.toString());
            throw processException(leapException);
        } catch (Exception exception) {
            LeapException leapException = processException(0);
            leapException.exception = exception;
            Logger.log(1, this, leapException.toString());
            throw processException(leapException);
        } finally {
            getClearancesFlag = false;
        }
    }

    /**
     * This synchronous method retrieves the Account Resource called 'keyName'
     * for the current account.
     *
     * @param keyName - the resource key name to get the resource.
     *
     * @throws LeapException If an error occurred.
     *
     * @return an AccountResourceVO with the resource
     */
    public AccountResourceVO accountResource(String keyName)
            throws LeapException {       
        Logger.log(0, this, "accountResource()");
        if (accountResourcesFlag) {
            throw processException(366);
        }
        accountResourcesFlag = true;
        try {
            // Login is checked through the "isLogged" key of the "Session" preferences, in the
            // same way as getCurrentAccount.
            SharedPreferences session = MobileLibraryFactory.getInstance()
                    .getContext().getSharedPreferences("Session", 0);
            String isLogged = session.getString("isLogged", null);
            if (!Boolean.parseBoolean(isLogged)) {
                throw processException(314);
            }
            if (keyName == null || keyName.length() == 0) {
                throw processException(365);
            }

            if (!DeviceConnection.networkReachable()) {
                throw processException(318);
            }
            // The resource is requested for the cached current account, which is loaded lazily
            // from preferences in the same way as getCurrentAccount.
            if (currentAccount == null) {
                currentAccount = session.getString("currentAccount", null);
            }

            LCAccountResourceVO response = CommunicationHubSync.getInstance()
                    .getLCAccountService().getResource(keyName, currentAccount);

            // The server VO is turned into the public AccountResourceVO in two steps: first into
            // the AccountResource entity with fromLCVO, then out again with toVO.
            AccountResource accountResource = new AccountResource();
            accountResource.fromLCVO(response);
            return accountResource.toVO();
        } catch (LeapException leapException) {
            Logger.log(1, this, leapException.toString());
            throw processException(leapException);
        } catch (Exception exception) {
            LeapException leapException = processException(0);
            leapException.exception = exception;
            Logger.log(1, this, leapException.toString());
            throw processException(leapException);
        } finally {
            accountResourcesFlag = false;
        }
    }


    /**
     * Writes the account code to the "Session" preferences and to the static cache, so later reads
     * through getCurrentAccount or accountResource see it without reloading. There are no checks
     * and no busy flag, and commit writes the preference synchronously before the cache is
     * updated.
     */
    public void setCurrentAccountInternal(String accountCode) {
        SharedPreferences session = MobileLibraryFactory.getInstance()
                .getContext().getSharedPreferences("Session", 0);
        SharedPreferences.Editor editor = session.edit();
        editor.putString("currentAccount", accountCode);
        editor.commit();
        currentAccount = accountCode;
    }

    /**
     * @see com.nordenia.leaplibrary.api.AccountHandlingService#setCurrentAccount(java.lang.String)
     */
    public void setCurrentAccount(String accountCode) throws LeapException {
        if (setCurrentAccountFlag) {
            throw processException(340);
        }
        setCurrentAccountFlag = true;
        try {
            // Checks run in this order: busy flag, session login, account code present, account
            // code format, subscription, then active status. Only after these pass does the server
            // get a say through validateSwitch.
            SharedPreferences session = MobileLibraryFactory.getInstance()
                    .getContext().getSharedPreferences("Session", 0);
            String isLogged = session.getString("isLogged", null);
            if (!Boolean.parseBoolean(isLogged)) {
                throw processException(314);
            }
            if (accountCode == null || accountCode.length() == 0) {
                throw processException(313);
            }
            if (!Validator.isValidAccountCode(accountCode)) {
                throw processException(311);
            }

            // isSubscribed only checks that a matching code exists. The findSubscribedAccount
            // check below also requires the entry to be active, so an inactive subscription passes
            // here but fails there, both times with 362.
            if (!isSubscribed(accountCode)) {
                throw processException(362);
            }

            ProfileServiceImpl profileServiceImpl = (ProfileServiceImpl) MobileLibraryFactory
                    .getInstance().getProfileService();

            Profile profile = profileServiceImpl.getActiveProfile();

            SubscribedAccount subscribedAccount = profile.findSubscribedAccount(accountCode);
            if (subscribedAccount == null || !subscribedAccount.active) {
                throw processException(362);
            }


            // The switch is checked against this application's code, so the server can refuse an
            // account for one application but not for another.
            String applicationCode = MobileLibraryFactory.getInstance().getApplicationCode();
            String response = "";
            try {
                // Any exception from validateSwitch is swallowed and treated as an empty response,
                // which lets the switch go ahead.
                response = CommunicationHubSync.getInstance().getLCAccountService().validateSwitch(accountCode, applicationCode);
            } catch (Exception e) {
                response = "";
            }
            // A non-empty response is treated as a wipe command. The "PoisonPill" event is fired
            // with the subscriber id and account code, in that order, then the response is
            // acknowledged with wipeCommandACK, and the call fails with 368 without changing the
            // current account.
            if (response != null && response.length() != 0) {
                // Wipe ACK at server
                List<String> parameters = new ArrayList<>();
                String subscriberId = profileServiceImpl.getCurrentSubscriber();
                parameters.add(subscriberId);
                parameters.add(accountCode);
                MobileLibraryFactory.getInstance().executeEvent("PoisonPill",    parameters);
                CommunicationHubSync.getInstance().getLCSubscriberService().wipeCommandACK(response);
                throw processException(368);
            }
            // The cache is filled before the comparison so that an account already stored in
            // preferences is recognised as current.
            if (currentAccount == null) {
                currentAccount = session.getString("currentAccount", null);
            }
            // Preferences are written and the "SetCurrentAccount" event is fired only when the
            // account actually changes. Setting the current account to itself succeeds quietly.
            if (!accountCode.equals(currentAccount)) {
                setCurrentAccountInternal(accountCode);
             MobileLibraryFactory.getInstance().executeEvent("SetCurrentAccount", null);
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
            setCurrentAccountFlag = false;
        }
    }

    /* (non-Javadoc)
     * @see com.nordenia.leaplibrary.api.AccountHandlingService#validateActivationCode(java.lang.String, java.lang.String)
     */
    public boolean validateActivationCode(String activationCode, String accountCode) throws LeapException {
        // This works without a login check; it only needs both codes and the network, and it asks
        // the login service instead of the subscriber service.
        Logger.log(0, this, "validateActivationCode()");
        if (validateActivationCodeFlag) {
            throw processException(372);
        }
        validateActivationCodeFlag = true;
        try {
            
            if (accountCode == null || accountCode.length() == 0) {
                throw processException(313);
            }
            if (!Validator.isValidAccountCode(accountCode)) {
                throw processException(311);
            }

            if (activationCode == null || activationCode.length() == 0) {
                throw processException(312);
            }
            
            if (!DeviceConnection.networkReachable()) {
                throw processException(318);
            }
            // The server's boolean is returned as is, so false means the server rejected the pair,
            // while any failure surfaces as a LeapException instead.
            return CommunicationHubSync.getInstance().getLCLoginService()
                    .validateActivationCode(activationCode, accountCode);
        } catch (LeapException leapException) {
            Logger.log(1, this, leapException.toString());
            throw processException(leapException);
        } catch (Exception exception) {
            LeapException leapException = processException(0);
            leapException.exception = exception;
            Logger.log(1, this, leapException.toString());
            throw processException(leapException);
        } finally {
            validateActivationCodeFlag = false;
        }            
    }

    /**
     * Checks that the corporate id contains no whitespace.
     */
    private boolean validateCorporateId(String corporateId) {
        // StringTokenizer with no delimiter argument splits on space, tab, newline, carriage
        // return and form feed, and joining the tokens drops those characters. The joined string
        // equals the input only if there were none. For example, "ab cd" gives tokens "ab" and
        // "cd", which join to "abcd", so the result is false.
        String result = "";
        StringTokenizer stTexto = new StringTokenizer(corporateId);
        while (stTexto.hasMoreElements()) {
            result = result + stTexto.nextElement();
        }

        if (corporateId.equals(result)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @see com.nordenia.leaplibrary.api.AccountHandlingService#activateAccount(java.lang.String, java.lang.String, java.lang.String, AccountHandlingServiceDelegate)
     */
    public void activateAccount(final String accountCode,
            final String activationCode, final String corporateId,
            final AccountHandlingServiceDelegate delegate) {
        // Each call starts its own thread, and the delegate's callbacks run on that thread, not on
        // the caller's.
        new Thread("activateAccount") {
            public void run() {
                try {
                    // Here a fresh ProfileServiceImpl is created, while the synchronous call below
                    // gets the profile service from the factory.
                    ProfileServiceImpl profileServiceSync = new ProfileServiceImpl();
                    if (!profileServiceSync.isLogged()) {
                        throw processException(314);
                    }
                    Profile profile = profileServiceSync.getActiveProfile();
                    // These checks come before, and on top of, the synchronous validation: a
                    // profile email containing '#' is refused with 375 before any argument is
                    // examined.
                    if (profile.email.indexOf('#') != -1) {
                        throw processException(375);
                    }
                    activateAccount(accountCode, activationCode, corporateId);
                    // An exception thrown by the delegate's success callback is only logged, so it
                    // cannot trigger the failure callback as well.
                    try {
                        delegate.activateAccountSuccessful();
                    } catch (Exception e) {
                        Logger.log(1, this, e.toString());
                    }
                } catch (LeapException leapException) {
                    // Only a LeapException is routed to the failure callback, wrapped in a
                    // LeapError.
                    LeapError error = new LeapError(leapException);
                    try {
                        delegate.activateAccountFailed(error);
                    } catch (Exception e) {
                        Logger.log(1, this, e.toString());
                    }
                }
            }
        }.start();
    }

    /**
     * @see com.nordenia.leaplibrary.api.AccountHandlingService#deactivateAccount(java.lang.String, java.lang.String, AccountHandlingServiceDelegate)
     */
    public void deactivateAccount(final String accountCode,
            final String activationCode,
            final AccountHandlingServiceDelegate delegate) {
        // This follows the same pattern as asynchronous activation, with an extra subscription
        // check before delegating to the synchronous deactivateAccount.
        new Thread("deactivateAccount") {
            public void run() {

                try {
                    ProfileServiceImpl profileServiceSync = new ProfileServiceImpl();
                    if (!profileServiceSync.isLogged()) {
                        throw processException(314);
                    }
                    Profile profile = profileServiceSync.getActiveProfile();
                    if (profile.email.indexOf('#') != -1) {
                        throw processException(375);
                    }

                    // An account code that is not in the active profile fails here with 362,
                    // before the synchronous method validates the arguments.
                    if (!isSubscribed(accountCode)) {
                        throw processException(362);
                    }

                    deactivateAccount(accountCode, activationCode);
                    try {
                        delegate.deactivateAccountSuccessful();
                    } catch (Exception e) {
                        Logger.log(1, this, e.toString());
                    }
                } catch (LeapException leapException) {
                    try {
                        delegate.deactivateAccountFailed(new LeapError(
                                leapException));
                    } catch (Exception e) {
                        Logger.log(1, this, e.toString());
                    }
                }
            }
        }.start();
    }

    /**
     * Tells whether the active profile is subscribed to the given account.
     *
     * @param accountCode the account code to look for
     * @return true if a subscribed account with that code exists
     */
    private boolean isSubscribed(String accountCode) {
        // Scans the active profile's subscribed accounts in list order and stops at the first
        // entry whose code matches exactly. The active flag is ignored, and an empty list gives
        // false.
        ProfileServiceImpl profileServiceSync = new ProfileServiceImpl();
        Profile profile = profileServiceSync.getActiveProfile();

        boolean subscribed = false;
        List<SubscribedAccount> accounts = profile.subscribedAccounts;
        for (int i = 0; i < accounts.size(); i++) {
            SubscribedAccount sa = accounts.get(i);
            if (sa.accountCode.equals(accountCode)) {
                subscribed = true;
                break;
            }
        }
        return subscribed;
    }

    /**
     * @see com.nordenia.leaplibrary.api.AccountHandlingService#setCurrentAccount(java.lang.String, AccountHandlingServiceDelegate)
     */
    public void setCurrentAccount(final String accountCode, 
            final AccountHandlingServiceDelegate delegate) {
        // Delegates straight to the synchronous setCurrentAccount on a new thread. A refused
        // switch, including the 368 wipe case, arrives as setCurrentAccountFailed.
        new Thread("setCurrentAccount") {
            public void run() {
                try {
                    setCurrentAccount(accountCode);
                    try {
                        delegate.setCurrentAccountSuccessful();
                    } catch (Exception e) {
                        Logger.log(1, this, e.toString());
                    }
                } catch (LeapException leapException) {
                    try {
                        delegate.setCurrentAccountFailed(new LeapError(
                                leapException));
                    } catch (Exception e) {
                        Logger.log(1, this, e.toString());
                    }
                }
            }
        }.start();
    }

    /**
     * @see com.nordenia.leaplibrary.api.AccountHandlingService#getClearances(java.lang.String, AccountHandlingServiceDelegate)
     */
    public void getClearances(final String accountCode,
            final AccountHandlingServiceDelegate delegate) {
        // Runs getClearances on a new thread and hands the converted list to
        // getClearancesSuccessful. Any LeapException goes to getClearancesFailed wrapped in a
        // LeapError.
        new Thread("getClearances") {
            public void run() {
                try {
                    ClearanceLevelVOList clearanceLevelVOList = getClearances(accountCode);
                    try {
                        delegate.getClearancesSuccessful(clearanceLevelVOList);
                    } catch (Exception e) {
                        Logger.log(1, this, e.toString());
                    }
                } catch (LeapException leapException) {
                    LeapError error = new LeapError(leapException);
                    try {
                        delegate.getClearancesFailed(error);
                    } catch (Exception e) {
                        Logger.log(1, this, e.toString());
                    }
                }
            }
        }.start();
    }

    /**
     * @see com.nordenia.leaplibrary.api.AccountHandlingService#accountResource(java.lang.String, AccountHandlingServiceDelegate delegate)
     */
    public void accountResource(final String keyName,
            final AccountHandlingServiceDelegate delegate) {
        // Runs accountResource on a new thread for the cached current account. Exceptions thrown
        // by the delegate's own callbacks are logged rather than propagated.
        new Thread("accountResource") {
            public void run() {
                try {
                    AccountResourceVO accountResourceVO = accountResource(keyName);
                    try {
                        delegate.accountResourceSuccessful(accountResourceVO);
                    } catch (Exception e) {
                        Logger.log(1, this, e.toString());
                    }
                } catch (LeapException leapException) {
                    LeapError error = new LeapError(leapException);
                    try {
                        delegate.accountResourceFailed(error);
                    } catch (Exception e) {
                        Logger.log(1, this, e.toString());
                    }
                }
            }
        }.start();
    }

    /* (non-Javadoc)
     * @see com.nordenia.leaplibrary.api.AccountHandlingService#validateActivationCode(java.lang.String, java.lang.String, com.nordenia.leaplibrary.api.delegates.AccountHandlingServiceDelegate)
     */
    @Override
    public void validateActivationCode(final String activationCode,
                final String accountCode, final AccountHandlingServiceDelegate delegate) {

        // Runs validateActivationCode on a new thread. A false result counts as success and is
        // passed to validateActivationCodeSuccessful; only a thrown LeapException reaches
        // validateActivationCodeFailed.
        new Thread("validateActivationCode") {
            public void run() {
                try {
                    boolean response = validateActivationCode(activationCode, accountCode);
                    try {
                        delegate.validateActivationCodeSuccessful(response);
                    } catch (Exception e) {
                        Logger.log(1, this, e.toString());
                    }
                } catch (LeapException leapException) {
                    LeapError error = new LeapError(leapException);
                    try {
                        delegate.validateActivationCodeFailed(error);
                    } catch (Exception e) {
                        Logger.log(1, this, e.toString());
                    }
                }
            }
        }.start();

    }

}
