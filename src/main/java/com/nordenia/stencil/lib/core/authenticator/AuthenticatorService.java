package com.nordenia.stencil.lib.core.authenticator;

import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.api.vo.SettingVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.core.authenticator.callback.ReadMessagesToUserCallback;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Bound as a singleton by this package's GuiceModule, so every injection point shares one
 * implementation instance and its state.
 */
public interface AuthenticatorService {

    boolean isDisableDownload();
    
    void setDisableDownload(boolean disableDownload);
    
    /**
     * Can fail with LeapException rather than returning false.
     */
    boolean hasClearances() throws LeapException;
    
    /**
     * The three setupClearances overloads differ only in how the clearance is given: none, a value
     * with its type, or a JSONArray.
     */
    void setupClearances(final String feedId, final String contextId) throws LeapException,
            JSONException;

    void setupClearances(final String feedId, final String contextId, String clearance,
            String clearanceType) throws LeapException, JSONException;

    void setupClearances(final String feedId, final String contextId, JSONArray clearances)
            throws LeapException, JSONException;
    
    /**
     * Declares no exception, unlike hasClearances.
     */
    ClearanceLevelVOList getClearances();
    
    /**
     * Retrieve the messages from LeapFeeding for current user.
     * @param callback Holds the read success/error callback implementation.
     */
    void getMessagesToUser(final ReadMessagesToUserCallback callback);
    
    boolean isLogged() throws LeapException;

    /**
     * Login can signal failure either by returning false or by throwing LeapException. Callers
     * need to handle both.
     */
    boolean login(final String username, final String password) throws LeapException;

    /**
     * Unlike login, declares no LeapException, so failure can show up only in the returned
     * boolean.
     */
    boolean loginLocal(final String username, final String password);

    void signupLogin(final String username, final String password) throws LeapException;
    
    void notifyLoginAutomatic();
    
    String getMemberType();
    
    /**
     * Gets the user access level retrieved from LeapSecurity.
     * @return User access level.
     */
    String getAccessLevel();
    
    /**
     * Returns the activation code associated with an anonymous registration.
     */
    String getActivationCode();
    
    /**
     * Checks if authentication is needed.
     * @return TRUE if credential is anonymous and activation code is available. FALSE otherwise.
     */
    boolean needValidateActivationCode();
    
    /**
     * Validates if the remote activation code matches with the given one. If no remote activation code is present, validation is skipped.
     * @param activationCode The local activation code.
     * @throws LeapException In case of validation failure.
     */
    boolean validateActivationCode(final String activationCode) throws LeapException;
    
    /**
     * Executes the {@link AuthenticatorService#loginLocal(String, String)} method in background and invokes login automatic notification.
     */
    void anonymousLoginAndNotify(final String username, final String password,
            final boolean manualLogin) throws LeapException;

    /**
     * Executes the {@link AuthenticatorService#loginLocal(String, String)} method in background.
     */
    void anonymousLogin(final String username, final String password, final boolean manualLogin)
            throws LeapException;

    /**
     * Creates a local profile, using the given username and password as a credential.
     * @return The Activation Code.
     */
    String anonymousSignup(final String username, final String password) throws LeapException;
    
    /**
     * Declares no exception.
     */
    boolean validatePurchaseExpiration();

    ExtensionVO getExtension(final Profile profile, final String name);

    ExtensionVO createExtension(final String customerKey, final String name, final String value)
            throws LeapException;

    String getDiscriminators(final String customerKey);

    void recoverPassword(final String username) throws LeapException;

    String getRequestAccessUrl();

    boolean usernameInUse(final String username) throws LeapException;

    /**
     * The parameters include no username or email.
     */
    void signup(final String firstName, final String lastName, final String address,
            final String address2, final String city, final String password)
                    throws LeapException;

    /**
     * Takes the new password twice. The repeat is a separate argument, not derived from the first.
     */
    void changePassword(final String password, final String passwordRepeat)
            throws LeapException;

    /**
     * Change the User Password and Email info into the LeapServer. If the changes are ok the
     * current Crendencial will be logout and a new profile/crendential will be generated for the
     * user with the new email and password info.
     * 
     * @param password : New User Password to use.
     * @param passwordRepeat : Repeat the previous password.
     * @param email : New User email data.
     * @throws LeapException : Throw a Exception if something fail.
     */
    void changePasswordAndEmail(final String password, final String passwordRepeat,
            final String email) throws LeapException;

    SettingVO getSetting(final String key) throws LeapException;

    /**
     * The customerKey here plays the same role as in createExtension.
     */
    SettingVO createSetting(final String customerKey, final String value, final String data)
            throws LeapException;

    void writeSetting(SettingVO setting) throws LeapException;

    List<String> localUsers() throws LeapException;

    String localProfile() throws LeapException;

}
