/*
 * Defines the preferences file name and the string keys under which session and settings values
 * are saved in Android SharedPreferences. The class holds only constants. Other code opens the
 * file named by PREFS_NAME and reads or writes values by these keys, as the signup login step does
 * for the current subscriber and account.
 */
package com.nordenia.leaplibrary.impl;

/**
 * The string values, not the constant names, are what gets written to storage. Renaming a constant
 * is harmless, but editing a value leaves previously saved entries unreachable under the new key.
 */
public class SharedPreferencesKeys {
	/**
	 * Opened with getSharedPreferences(PREFS_NAME, 0), where mode 0 keeps the file private to the
	 * app. Every key below is read from or written to this one file.
	 */
	public static final String PREFS_NAME = "Session";

	/**
	 * Written together with CURRENT_ACCOUNT and committed synchronously after a successful signup
	 * login. It holds the subscriber id that the login returned.
	 */
	public static final String CURRENT_SUBSCRIBER = "currentSubscriber";
	public static final String CURRENT_ACCOUNT = "currentAccount";
	public static final String IS_LOGGED = "isLogged";
	public static final String LANGUAGE = "language";
	public static final String FIRST_TIME = "firstTime";
	public static final String APPLICATION_VERSION = "applicationVersion";
	public static final String HAD_WARNING = "hadWarning";
	/**
	 * The key strings for this constant, SIGN_CONDITION and PAUSE_DOWNLOAD do not match their
	 * constant names letter for letter. Keep them exactly as they are so values already saved on
	 * devices still match.
	 */
	public static final String SIGN_POLICIES = "singPolicies";
	public static final String SIGN_CONDITION = "singCondition";
	public static final String IS_CAMPAIGN_SETTED = "campaignSetted";
	public static final String IS_CAMPAIGN_TRACKED = "isCampaignRegistered";
	public static final String DEVICE_PASSWORD = "devicePassword";
	public static final String DISCRIMINATOR = "discriminator";
	public static final String URL_LEAP_CENTRAL = "urlLeapCentral";
	public static final String URL_CDN = "alternativeCDN";
	public static final String URL_WEB_SOCKET = "urlWebSocket";
	public static final String APPLICATION_CODE = "applicationCode";
	public static final String LANGUAGE_CLEARANCES_JSON = "languageJson";
	public static final String DATE_DELINCUENCY = "dateDelincuency";
	public static final String DATE_DELINCUENCY_INIT = "dateDelincuencyInit";
	public static final String SHA2_HASHED_PIN = "hashedPin";
	public static final String LOAD_RESOURCES = "loadResources";
	public static final String LOG_MODE = "logMode";
	public static final String CURRENT_VERSION = "currentVersion";
	public static final String PAUSE_DOWNLOAD = "pasuseDownload";
	public static final String AUTO_DOWNLOAD_ASSETS = "autoDownloadAssets";
	public static final String AUTO_ACCEPT_ONDEMAND = "autoAcceptOnDemand";
	public static final String IS_CONCILIATION_MODE = "isConciliationMode";
	public static final String SENT_ATTRIBUTION_LOG = "sentAttributionLog";
	
	//LeapCentral Communications
	public static final String PARTY_ID = "partyId";
	public static final String PARTY_ORDER_ID = "partyOrderId";
	public static final String PARTY_CART_ID = "partyCartId";
	public static final String PARTY_SAVED = "partySaved";
	public static final String PARTY_STATE = "partyState";
	public static final String SEQUENCES = "sequences";
	
	public static final String PARTY_USER = "partyUser";
	public static final String ATTRIBUTION_ID="attributionId";
	
	
	//Social Networks
	public static final String FACEBOOK_LOGIN = "facebookLogin";
	public static final String FACEBOOK_PROFILE_JSON = "facebookProfileJson";
	public static final String TWITTER_LOGIN = "twitterLogin";
	public static final String TWITTER_TOKEN = "twitterToken";
	public static final String TWITTER_SECRET = "twitterSecret";
	
	//Feed
	public static final String FEED_BATCH_SIZE = "feedsBatchSize";

	public static final String FEEDS_DEFAULT_BATCH_SIZE = "feedsDefaultBatchSize";

	//SettingsDefined values
	public static final String LFDK_IGNORE_NOCHECKSUM_DOWNLOADS = "lfdkIgnoreNochecksumdowns";
	public static final String LFDK_VT_PERSISTENCE = "lfdkVtPersistence";
	public static final String SLEEP_TIME_FOR_SIZE_NOTIFICATIONS = "sleepTimeForSizeNotifications";
	public static final String MAX_USE_REPORTS_QUEUE_SIZE = "maxUseReportsQueueSize";
}
