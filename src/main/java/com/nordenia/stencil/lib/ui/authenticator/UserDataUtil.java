package com.nordenia.stencil.lib.ui.authenticator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nordenia.stencil.lib.core.account.entity.MyData;

/**
 * This is an utility class used for store and retrieve data of the current Stencil user.
 * This class encapsulates the way that the data is stored.
 */
public class UserDataUtil {

    private static final String KEY_A_SESSION = "isThereASession";
    private static final String KEY_AN_ANONYMOUS_SESSION = "isThereAnAnonymousSession";
    private static final String KEY_FISRTNAME = "UserDataUtil_fisrtname";
    private static final String KEY_LASTNAME = "UserDataUtil_lastName";
    private static final String KEY_EMAIL = "UserDataUtil_email";
    private static final String KEY_CITY = "UserDataUtil_city";
    private static final String KEY_STATE = "UserDataUtil_state";
    private static final String KEY_GUID = "UserGUID";
    
    /**
     * The app's default shared preferences, so these keys share one file with any other code that
     * uses the defaults.
     */
    private final SharedPreferences prefs;

    /**
     * Instantiates a new user data util.
     *
     * @param context the context
     */
    public UserDataUtil(final Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Save data.
     *
     * @param data the data
     */
    public void saveData(final MyData data) {
        // commit() writes synchronously. Putting a null string removes that key, and it then reads
        // back as "".
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_FISRTNAME,data.firstName);
        editor.putString(KEY_LASTNAME,data.lastName);
        editor.putString(KEY_EMAIL,data.email);
        editor.putString(KEY_CITY,data.city);
        editor.putString(KEY_STATE,data.state);
        editor.commit();
    }

    /**
     * Gets the saved data.
     *
     * @return the saved data
     */
    public MyData getSavedData() {
        // Fields that were never saved read back as empty strings, never null.
        MyData data = new MyData();
        data.firstName = prefs.getString(KEY_FISRTNAME, "");
        data.lastName = prefs.getString(KEY_LASTNAME, "");
        data.email = prefs.getString(KEY_EMAIL, "");
        data.city = prefs.getString(KEY_CITY, "");
        data.state = prefs.getString(KEY_STATE, "");
        return data;
    }
    
    /**
     * Checks if is there a session.
     *
     * @return true, if is there a session
     */
    public boolean isThereASession() {
    	// False until setASession has been called. Nothing in this class sets it back to false.
    	boolean result = false;
    	result = prefs.getBoolean(KEY_A_SESSION, false);
    	return result;
    }
    
    /**
     * Sets a session
     */
    public void setASession() {
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean(KEY_A_SESSION, true);
    	editor.commit();
    }
    
    /**
     * Checks if there is an anonymous session/
     *
     * @return true, if is there an anonymous session
     */
    public boolean isThereAnAnonymousSession() {
    	boolean result = false;
    	result = prefs.getBoolean(KEY_AN_ANONYMOUS_SESSION, false);
    	return result;
    }
    
    /**
     * Sets the anonymous session.
     */
    public void setAnAnonimousSession() {
    	// Like the logged-in flag, this is only ever set to true here.
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean(KEY_AN_ANONYMOUS_SESSION, true);
    	editor.commit();
    }
    
    public void saveGuid(final String guid) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_GUID, guid);
        editor.commit();
    }
    
    public String getGuid() {
    	// Returns "" when no GUID has been saved.
    	return prefs.getString(KEY_GUID, "");    	
    }
}
