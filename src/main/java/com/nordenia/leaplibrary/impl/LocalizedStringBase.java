/*
 * Turns numeric error codes into localized message text for the library's own domain. One shared
 * instance comes from getInstance(), and its valueForCode() looks up the code's text in Android
 * string resources. It reaches those resources through the Context held by MobileLibraryFactory,
 * so that factory must hold a Context before any text comes back. Codes in any other domain are
 * passed up to the LocalizedString parent. Unknown codes, or a missing Context, give an empty
 * string rather than an error.
 */
package com.nordenia.leaplibrary.impl;

import android.content.Context;

import com.nordenia.leaplibrary.R;

/**
 * Subclass of LocalizedString that answers the "LeapMobileLibrary" domain itself and defers every
 * other domain to the parent.
 */
public class LocalizedStringBase extends LocalizedString {

    /* Statics */

    private static LocalizedStringBase instance = null;
    /**
     * Public name of the domain this class handles. It holds the same text that the constructor
     * stores and that valueForCode() compares against.
     */
    public static final String DOMAIN_MOBILE_LIBRARY = "LeapMobileLibrary";

    /**
     * Returns the one shared instance, building it on the first call. Every later call returns
     * that same object, so the domain set in the constructor is set only once.
     */
    public static LocalizedStringBase getInstance() {
        // The instance is created lazily here. Nothing is built until some caller first asks for
        // it.
        if (instance == null) {
            instance = new LocalizedStringBase();
        }
        return instance;
    }

    /**
     * Private so that getInstance() is the only way to obtain an instance.
     */
    private LocalizedStringBase() {
        // Stores the domain on the inherited field, marking this instance as the library-domain
        // translator.
        domain = "LeapMobileLibrary";
    }

    /**
     * @details a switch on the code in mobile libar domain take from resources
     */
    @Override
    public String valueForCode(int code, String domain) {
        // Default result. It is returned unchanged when the Context is missing or when no case
        // below matches the code.
        String value = "";

        // Only this exact, case-sensitive domain text is resolved here. A null domain throws a
        // NullPointerException at this call, before any lookup happens.
        if( domain.equals("LeapMobileLibrary")){
            // The Context is read fresh on each call rather than cached. A Context set on the
            // factory after this object was built is still picked up.
            Context ctx = MobileLibraryFactory.getInstance().getContext();
            // With no Context there is no way to reach the resources, so the method returns the
            // empty default instead of failing.
            if( ctx == null) {
                return value;
            }
            // Codes 0 and 301 through 377 each map to one string resource. Any other code falls
            // through with no default branch and leaves value empty. For example, 318 yields the
            // text of LFDK_ERROR__NO_INTERNET_CONNECTION, while 300 or 378 yields "".
            switch (code) {
                // Code 0 is the only code below 301 that has text here.
                case 0: value = ctx.getResources().getString(R.string.LFDK_ERROR__UNKWNOW_ERROR); break;
                // Codes 301 to 334 cover input validation and login or connectivity failures.
                // Resources.getString returns the variant for the device's current locale
                // configuration.
                case 301: value = ctx.getResources().getString(R.string.LFDK_ERROR__SECRET_ANSWER);; break;
                case 302: value = ctx.getResources().getString(R.string.LFDK_ERROR__SECRET_QUESTION); break;
                case 303: value = ctx.getResources().getString(R.string.LFDK_ERROR__PIN_FORMAT_NOT_CORRECT); break;
                case 304: value = ctx.getResources().getString(R.string.LFDK_ERROR__PIN_REQUIRED); break;
                case 305: value = ctx.getResources().getString(R.string.LFDK_ERROR__LAST_NAME_REQUIRED); break;
                case 306: value = ctx.getResources().getString(R.string.LFDK_ERROR__FIRST_NAME_REQUIRED); break;
                case 307: value = ctx.getResources().getString(R.string.LFDK_ERROR__EMAIL_FORMAT_NOT_CORRECT); break;
                case 308: value = ctx.getResources().getString(R.string.LFDK_ERROR__EAMIL_REQUIRED); break;
                case 309: value = ctx.getResources().getString(R.string.LFDK_ERROR__EMAIL_INVALID); break;
                case 310: value = ctx.getResources().getString(R.string.LFDK_ERROR__CORPORATION_ID_REQUIRED); break;
                case 311: value = ctx.getResources().getString(R.string.LFDK_ERROR__ACCOUNT_CODE_NOT_CORRECT); break;
                case 312: value = ctx.getResources().getString(R.string.LFDK_ERROR__ACTIVATION_CODE_REQUIRED); break;
                case 313: value = ctx.getResources().getString(R.string.LFDK_ERROR__ACCOUNT_CODE_REQUIRED); break;
                case 314: value = ctx.getResources().getString(R.string.LFDK_ERROR__LOGIN_NEEDED); break;
                case 315: value = ctx.getResources().getString(R.string.LFDK_ERROR__ACCOUNT_CODE_NOT_EXIST); break;
                case 316: value = ctx.getResources().getString(R.string.LFDK_ERROR__AUTHENTICATION_CREDENTIALS_NOT_VALID); break;
                case 317: value = ctx.getResources().getString(R.string.LFDK_ERROR__LOCAL_PROFILE_NOR_CONNECTIVITY); break;
                case 318: value = ctx.getResources().getString(R.string.LFDK_ERROR__NO_INTERNET_CONNECTION); break;
                case 319: value = ctx.getResources().getString(R.string.LFDK_ERROR__NO_DEVICE_IN_USE); break;
                case 320: value = ctx.getResources().getString(R.string.LFDK_ERROR__PROFILE_CANNOT_BE_NULL); break;
                case 321: value = ctx.getResources().getString(R.string.LFDK_ERROR__PIN_DOES_NOT_MATCH); break;
                case 322: value = ctx.getResources().getString(R.string.LFDK_ERROR__PIN_AND_CONFIRM_NOT_THE_SAME); break;
                case 323: value = ctx.getResources().getString(R.string.LFDK_ERROR__CONFIRMPIN_IS_NOT_CORRECT); break;
                case 324: value = ctx.getResources().getString(R.string.LFDK_ERROR__NEWPIN_NOT_CORRECT); break;

                // A new code must be matched by a string resource of the same name under R.string.
                // Otherwise the reference to R.string fails to compile.
                case 325: value = ctx.getResources().getString(R.string.LFDK_ERROR__SECRET_ANSWER_NOT_CORRECT); break;
                case 326: value = ctx.getResources().getString(R.string.LFDK_ERROR__CONFIRMPIN_IS_REQUIRED);; break;
                case 327: value = ctx.getResources().getString(R.string.LFDK_ERROR__NEWPIN_REQUIRED); break;
                case 328: value = ctx.getResources().getString(R.string.LFDK_ERROR__INVALID_ACCOUNT_CODE); break;

                // Codes 329 to 331 cover server reachability and update-required conditions.
                case 329: value = ctx.getResources().getString(R.string.LFDK_ERROR__REQUEST_TIME_OUT); break;
                case 330: value = ctx.getResources().getString(R.string.LFDK_ERROR__COULD_NOT_CONNECT_SERVER); break;
                case 331: value = ctx.getResources().getString(R.string.LFDK_ERROR__UPDATE_REQUIRED); break;
                case 332: value = ctx.getResources().getString(R.string.LFDK_ERROR__LASTNAME_FORMAT_NOT_CORRECT); break;
                case 333: value = ctx.getResources().getString(R.string.LFDK_ERROR__FIRSTNAME_FORMAT_NOT_CORRECT); break;
                case 334: value = ctx.getResources().getString(R.string.LFDK_ERROR__SECRET_QUESTION_FORMAT_NOT_CORRECT); break;

                // Codes 335 to 351 each report that a request of one kind is already in progress.
                // 366 and 372 report the same kind of condition for two more request kinds.
                case 335: value = ctx.getResources().getString(R.string.LFDK_ERROR__SIGNUP_ONGOING_REQUEST); break;
                case 336: value = ctx.getResources().getString(R.string.LFDK_ERROR__ISEMAILINUSE_ONGOING_REQUEST); break;
                case 337: value = ctx.getResources().getString(R.string.LFDK_ERROR__GETTERMURL_ONGOING_REQUEST); break;
                case 338: value = ctx.getResources().getString(R.string.LFDK_ERROR__ACTIVATEACCOUNT_ONGOING_REQUEST); break;
                case 339: value = ctx.getResources().getString(R.string.LFDK_ERROR__DESACTTIVATEACCOUNT_ONGOING_REQUEST); break;
                case 340: value = ctx.getResources().getString(R.string.LFDK_ERROR__SETCURRENTACCOUNT_ONGOING_REQUEST); break;
                case 341: value = ctx.getResources().getString(R.string.LFDK_ERROR__GETCLEARANCES_ONGOING_REQUEST); break;
                case 342: value = ctx.getResources().getString(R.string.LFDK_ERROR__GETLINKEDACCOUNTPORFILE_ONGOING_REQUEST); break;
                case 343: value = ctx.getResources().getString(R.string.LFDK_ERROR__UPDATELINKEDACCOUNTPROFILE_ONGOING_REQUEST); break;
                case 344: value = ctx.getResources().getString(R.string.LFDK_ERROR__LOGIN_ONGOING_REQUEST); break;
                case 345: value = ctx.getResources().getString(R.string.LFDK_ERROR__RESETPASSWORD_ONGOING_REQUEST); break;
                case 346: value = ctx.getResources().getString(R.string.LFDK_ERROR__CHECKVERSION_ONGOING_REQUEST); break;
                case 347: value = ctx.getResources().getString(R.string.LFDK_ERROR__ISDEVICEINUSE_ONGOING_REQUEST); break;
                case 348: value = ctx.getResources().getString(R.string.LFDK_ERROR__RECOVERPASSWORD_ONGOING_REQUEST); break;
                case 349: value = ctx.getResources().getString(R.string.LFDK_ERROR__UPDATEPROFILE_ONGOING_REQUEST); break;
                case 350: value = ctx.getResources().getString(R.string.LFDK_ERROR__RETRIVEPROFILE_ONGOING_REQUEST); break;
                case 351: value = ctx.getResources().getString(R.string.LFDK_ERROR__CHANGEPIN_ONGOING_REQUEST); break;

                // Codes 352 to 360 cover missing settings and values, including entries missing
                // from the configuration file and use of the library before it is initialized.
                case 352: value = ctx.getResources().getString(R.string.LFDK_ERROR__SETTING_NOT_NULL); break;
                case 353: value = ctx.getResources().getString(R.string.LFDK_ERROR__APPLICATION_REQUIRED); break;
                case 354: value = ctx.getResources().getString(R.string.LFDK_ERROR__TYPE_REQUIRED); break;
                case 355: value = ctx.getResources().getString(R.string.LFDK_ERROR__VALUE_REQUIRED); break;
                case 356: value = ctx.getResources().getString(R.string.LFDK_ERROR__KEY_REQUIRED); break;
                case 357: value = ctx.getResources().getString(R.string.LFDK_ERROR__SERVERURL_VALUE_MISSING_IN_CONFIG_FILE); break;
                case 358: value = ctx.getResources().getString(R.string.LFDK_ERROR__APPLICATIONCODE_VALUE_MISSING_IN_CONFIG_FILE); break;
                case 359: value = ctx.getResources().getString(R.string.LFDK_ERROR__APPLICATIONVERSIONLC_VALUE_MISSING_IN_CONFIG_FILE); break;
                case 360: value = ctx.getResources().getString(R.string.LFDK_ERROR__LEAPMOBILELIBRARY_UNINITIALIZED); break;

                // Codes 361 to 363 cover extension and account-association errors and the re-login
                // error.
                case 361: value = ctx.getResources().getString(R.string.LFDK_ERROR__EXTENSION_NOT_NULL); break;
                case 362: value = ctx.getResources().getString(R.string.LFDK_ERROR__SUBSCRIBER_NOT_ASSOCIATED_ACCOUNT); break;
                case 363: value = ctx.getResources().getString(R.string.LFDK_ERROR__RELOGIN_ERROR); break;

                // Codes 364 to 368 add token and key requirements, plus the two poison-pill
                // refusals for login and for setting the current account.
                case 364: value = ctx.getResources().getString(R.string.LFDK_ERROR__TOKEN_CODE_REQUIRED); break;
                case 365: value = ctx.getResources().getString(R.string.LFDK_ERROR__KEY_NAME_REQUIRED); break;
                case 366: value = ctx.getResources().getString(R.string.LFDK_ERROR__ACCOUNTRESOURCE_ONGOING_REQUEST); break;
                case 367: value = ctx.getResources().getString(R.string.LFDK_ERROR__CANNOT_LOGIN_POISONPILL_EXECUTED); break;
                case 368: value = ctx.getResources().getString(R.string.LFDK_ERROR__CANNOT_CURRENT_ACCOUNT_POISONPILL_EXECUTED); break;

                // Codes 369 to 376 cover GUID format, a missing local profile, activation-code
                // validity, incomplete signup, disallowed operations and profile email updates.
                case 369: value = ctx.getResources().getString(R.string.LFDK_ERROR__GUID_FORMAT_NOT_CORRECT); break;
                case 370: value = ctx.getResources().getString(R.string.LFDK_ERROR__GUID_REQUIRED); break;
                case 371: value = ctx.getResources().getString(R.string.LFDK_ERROR__NO_LOCAL_PROFILE); break;
                case 372: value = ctx.getResources().getString(R.string.LFDK_ERROR__VALIDATEACTIVATIONCODE_ONGOING_REQUEST); break;
                case 373: value = ctx.getResources().getString(R.string.LFDK_ERROR__ACTIVATION_CODE_NOT_VALID);; break;
                case 374: value = ctx.getResources().getString(R.string.LFDK_ERROR__SIGNUP_NOT_COMPLETED); break;
                case 375: value = ctx.getResources().getString(R.string.LFDK_ERROR__OPERATION_NOT_ALLOWED); break;
                case 376: value = ctx.getResources().getString(R.string.LFDK_ERROR__PROFILE_EMAIL_CANNOT_UPDATE);; break;

                // 377 is the highest code mapped. Codes added after it must get their own case
                // here, or they will resolve to the empty default.
                case 377: value = ctx.getResources().getString(R.string.LFDK_ERROR__CORPORATIONID_FORMAT_NOT_CORRECT);; break;
            }
        }
        else{
            // Any other domain is handed to LocalizedString unchanged, together with the same
            // code. Whatever the parent returns becomes this method's result.
            value = super.valueForCode(code, domain);
        }

        // Resource text, an empty string or the parent's answer.
        return value;
    }

}
