/*
 * Connects the app to the mobile library's account, profile and messaging services as a module
 * that registers itself with the DirectorService at priority 1. Named and anonymous sign-up and
 * login go through the library's account services. After a login it refreshes the subscriber's
 * clearances into the clearances field and a settings table, keeps profile extensions current and
 * reconciles per-language clearances stored as JSON in the "Session" preferences. It then calls
 * director.notifyLogin. The clearances field stays null until anonymousLoginAndNotify,
 * updateClearances or a login path assigns it, so getMemberType, getAccessLevel and getClearances
 * depend on one of those having run. validatePurchaseExpiration sets the disableDownload flag that
 * isDisableDownload reports.
 */
package com.nordenia.stencil.lib.core.authenticator;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.api.vo.SettingVO;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVOList;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.impl.AccountAnonymousServiceImpl;
import com.nordenia.leaplibrary.impl.AccountHandlingServiceImpl;
import com.nordenia.leaplibrary.impl.AccountNamedServiceImpl;
import com.nordenia.leaplibrary.impl.LoginServiceImpl;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.entities.Setting;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.delegates.UserMessageServiceDelegate;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVOList;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.account.entity.LanguageClearances;
import com.nordenia.stencil.lib.core.authenticator.callback.ReadMessagesToUserCallback;
import com.nordenia.stencil.lib.core.database.SettingsDAO;
import com.nordenia.stencil.lib.core.database.SettingsDAOImp;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.language.ComparatorLanguage;
import com.nordenia.stencil.lib.core.language.LanguageDN;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AuthenticatorServiceImpl extends com.nordenia.stencil.lib.core.director.Module
		implements AuthenticatorService
{
	/**
	 * Configuration strings read once from app resources in the constructor; the account and
	 * application codes tag every setting, extension and server call made here.
	 */
	private final String configAccountCode;
	private final String configActivationCode;
	private final String configApplicationCode;
	private final String configApplicationVersion;
	private final String configRequestAccessUrl;
	private final String configSetClearancesMessageType;

	/**
	 * Last clearance list fetched from the account handling service; replaced wholesale by each
	 * refresh and read by getMemberType, getAccessLevel and the language checks in login.
	 */
	private ClearanceLevelVOList clearances;
	@Inject
	private Context context;

	@Inject
	private DatabaseOpenHelper dataBaseOpenHelper;

	private static final String EXTENSION_EXPIRATION_DATE = "purchaseExpirationDate";
	private static final String EXTENSIONKEY_APPVERSION = "AppVersion";
	private static final String EXTENSIONKEY_AUTOPIN    = "autoPIN";
	private static final String SETTINGKEY_EMAIL        = "email";
	private static final String TYPESTRING              = "String";
	private static final String VALUEFALSE              = "false";
	private static final String VALUETRUE               = "true";

	@Inject
	private MobileLibraryManager     mobileLibraryManager;

	@Inject
	private MessagingModuleManager   messagingModuleManager;

	@Inject
	TTAHelper ttaService;

	private Application application;
	private final DirectorService director;

	/**
	 * Resource flag that turns the language-clearance reconciliation in login on or off.
	 */
	private boolean languageActivate;
	/**
	 * Set by validatePurchaseExpiration when a purchase has expired; starts false and can also be
	 * overridden through setDisableDownload.
	 */
	private boolean disableDownload;

	/**
	 * Passed to the Module superclass; its meaning for ordering is decided by the director, not
	 * here.
	 */
	private static final int PRIORITY = 1;

	/**
	 * Constructor for this module
	 */
	@Inject
	public AuthenticatorServiceImpl(DirectorService director, Application application)
	{
		super(PRIORITY);

		// The module hands itself to the director before its own fields are assigned, so the
		// director holds a reference from construction on.
		director.addModule(this);
		this.director = director;

		this.application = application;
		configAccountCode = application.getString(R.string.ACCOUNT_CODE);
		configActivationCode = application.getString(R.string.ACTIVATION_CODE);
		configApplicationCode = application.getString(R.string.APPLICATION_CODE);
		configApplicationVersion = application.getString(R.string.APPLICATION_VERSION);
		configRequestAccessUrl = application.getString(R.string.APPREQUEST_ACCESSURL);
		configSetClearancesMessageType = application.getString(R.string.SETCLEARANCES_MESSAGETYPE);
		// Read as a boolean resource, so each build variant can enable or disable language
		// handling without code changes.
		this.languageActivate = application.getResources().getBoolean(R.bool.STENCIL_LANGUAGE_ACTIVATE);
		this.disableDownload =  false;
	}

	@Override
	public void prepare()
	{
		// Registers the messaging module with the library manager; the messaging calls in
		// setupClearances and getMessagesToUser rely on this having run first.
		mobileLibraryManager.registerModule(messagingModuleManager);
	}

	@Override
	public List<String> localUsers() throws LeapException
	{
		List<String> userList = new ArrayList<String>();
		ProfileService profileService = mobileLibraryManager.getProfileService();
		SubscriberInfoVOList subscriberInfoVOList;
		subscriberInfoVOList = profileService.localProfileEmailList();

		// Entries whose email is null are skipped, so the list may be shorter than the number of
		// local profiles.
		for (SubscriberInfoVO subscriberInfoVO : subscriberInfoVOList) {
			String email = subscriberInfoVO.email;
			if(email != null)
			{
				// When the login field resource is "firstPartOfEmail", only the text before the
				// first @ is shown, so a stored value with local part ab and domain cd lists as
				// ab.
				if(context.getString(R.string.LOGIN_FIELD).equals("firstPartOfEmail"))
				{
					email = email.substring(0,email.indexOf("@"));
				}
				userList.add(email);
			}
		}

		return userList;
	}

	@Override
	public String localProfile() throws LeapException {
        ProfileService profileService = mobileLibraryManager.getProfileService();
        return profileService.getCurrentSubscriber();
    }

	@Override
	public boolean isLogged() throws LeapException {
		ProfileService profileService = mobileLibraryManager.getProfileService();
		return profileService.isLogged();
	}

	@Override
	public boolean usernameInUse(String username) throws LeapException {
		// Exceptions whose domain is the one checked here are also logged through ttaService;
		// every LeapException is rethrown unchanged.
		try {
			AccountNamedServiceImpl accountNamedService = (AccountNamedServiceImpl) mobileLibraryManager.getAccountNamedService();
			return accountNamedService.isEmailInUse(username, configAccountCode);
		} catch (LeapException e) {
			if (e.domain.equals("LeapCentral")) {
				ttaService.sendLog("Error", e.description, "", "", "", "");
			}
			throw e;
		}
	}

	@Override
	public void signup(String firstname, String lastname, String pin, String email, String activationCode, String memberId) throws LeapException
	{
		try {
			AccountNamedServiceImpl accountNamedService = (AccountNamedServiceImpl) mobileLibraryManager.getAccountNamedService();
			accountNamedService.signup(email, firstname, lastname, pin, "", "", configAccountCode, activationCode, memberId);
		} catch (LeapException e) {
			if (e.domain.equals("LeapCentral")) {
				ttaService.sendLog("Error", e.description, "", "", "", "");
			}
			throw e;
		}
		// Logging in right after account creation makes the new account the current profile, which
		// createSetting and getCurrentProfile below need.
		this.login(email, pin);
		// The email is stored as a setting tagged with this application code so getSetting can
		// find it later.
		SettingVO setting = createSetting(SETTINGKEY_EMAIL,
				TYPESTRING, email);
		Profile profile = (Profile)mobileLibraryManager.getProfileService().getCurrentProfile();
		profile.writeSetting((Setting) setting);
		ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();

		// autoPIN gets the default "false" only when the profile has no such extension for this
		// account and application; an existing value is left alone.
		ExtensionVO autoPinExtension = getExtension(profile, EXTENSIONKEY_AUTOPIN);
		if (autoPinExtension == null){
			autoPinExtension = createExtension(EXTENSIONKEY_AUTOPIN, TYPESTRING, VALUEFALSE);
			profile.writeExtension((Extension)autoPinExtension);
		}
		// One updateProfile call persists both the email setting and any new extension before the
		// director is told about the login.
		profileService.updateProfile(profile);
		director.notifyLogin(profile.subscriberId);
	}

	@Override
	public String anonymousSignup(String pin, String activationCode) throws LeapException {
		// A fresh anonymous account service is built here instead of coming from the library
		// manager; signup returns the new guid, which is then used to log in with rememberPin
		// false.
		AccountAnonymousServiceImpl aas = new AccountAnonymousServiceImpl();
		String guid = aas.signup(pin,configAccountCode,activationCode);
		aas.login(guid,configAccountCode,pin,false);
		return guid;
	}

	@Override
	public void anonymousLogin(String guid, String pin, boolean rememberPin) throws LeapException {
		AccountAnonymousServiceImpl aas = new AccountAnonymousServiceImpl();
		aas.login(guid,configAccountCode,pin,rememberPin);
	}

	@Override
	public void anonymousLoginAndNotify(String guid, String pin, boolean rememberPin)
			throws LeapException {
		AccountAnonymousServiceImpl aas = new AccountAnonymousServiceImpl();
		aas.login(guid,configAccountCode,pin,rememberPin);
		// The field is reset first, so if the fetch fails the field holds an empty list rather
		// than the previous account's clearances.
		clearances = new ClearanceLevelVOList();
		try{
			AccountHandlingServiceImpl accountHandlingService = (AccountHandlingServiceImpl) mobileLibraryManager.getAccountHandlingService();
			clearances = accountHandlingService.getClearances(configAccountCode);
		}catch (Exception e1){e1.printStackTrace();}

		SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
		SettingsDAO settings = new SettingsDAOImp(db);
		String settingsClearancesValue = settings.getValue("clearances");
		String newClearancesValue = "";
		// Each clearance is serialized as realm|ring; a list with realm Public ring 0 and realm
		// Pro ring 1 becomes "Public|0;Pro|1;".
		for (ClearanceLevelVO clearanceLevelVO : clearances) {
			newClearancesValue += clearanceLevelVO.realm + "|" + (clearanceLevelVO.ring) + ";";
		}
		// A stored value is only overwritten by a non-empty new one; when nothing is stored the
		// new value is inserted even if it is empty.
		if(settingsClearancesValue.length()>0) {
			//exists so update
			if (newClearancesValue.length() > 0)
				settings.update("clearances", newClearancesValue);
		}
		else
		{
			settings.insert("clearances", newClearancesValue);
		}

		Profile profile = mobileLibraryManager.getProfileService()
				.getCurrentProfile();
		director.notifyLogin(profile.subscriberId);
	}

	@Override
	public boolean hasClearances() {
		// A failed fetch leaves this empty list in place, so any LeapException makes the method
		// return false.
		ClearanceLevelVOList clearanceLevelVOList = new ClearanceLevelVOList();
		try {
			clearanceLevelVOList = new AccountHandlingServiceImpl().getClearances(configAccountCode);
		} catch (LeapException e){e.printStackTrace();}
		if(clearanceLevelVOList.size()>0){
			return true;
		}
		return false;
	}

	@Override
	public void setupClearances(String subscriberGuid, String subscriberName)
			throws LeapException, JSONException {
		// Keeps the low 32 bits of the millisecond clock as the GUID seed; a clock reading of
		// 4294967300 gives 4.
		long currentUnixDateTime = System.currentTimeMillis() % 0x100000000L;
		String messageId = new GUID(currentUnixDateTime).toString();

		JSONObject jsonClearance = new JSONObject();
		jsonClearance.put("Action", "Assign");
		jsonClearance.put("Realm", "Public");
		jsonClearance.put("Ring", "0");

		JSONArray jsonClearances = new JSONArray();
		jsonClearances.put(jsonClearance);

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("Clearances", jsonClearances);
		jsonObject.put("RegionMissing", "false");
		// The subscriber is identified as "anonymous" followed by the guid, "#" and the account
		// code.
		jsonObject.put("SubscriberEmail", "anonymous" + subscriberGuid + "#" + configAccountCode);
		jsonObject.put("SubscriberName", subscriberName);

		SubscriberMessageVO subscriberMessageVO = new SubscriberMessageVO();
		subscriberMessageVO.setId(messageId);
		subscriberMessageVO.setMessageType(configSetClearancesMessageType);
		// Every variant sends the message with TTL 0, JSON encoding and the configured
		// set-clearances message type.
		subscriberMessageVO.setTtl(0);
		subscriberMessageVO.setMessageEncoding("json");
		subscriberMessageVO.setContent(jsonObject.toString());
		subscriberMessageVO.setPostedAt(new Date());

		MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
		messagingService.sendMessage(subscriberMessageVO);
	}

	/**
	 * Same message as the anonymous variant, but with a caller-supplied email, realm and ring;
	 * login uses it to request a language clearance at ring "0".
	 */
	@Override
	public void setupClearances(String subscriberEmail, String subscriberName,
			String realm, String ring) throws LeapException, JSONException {
		long currentUnixDateTime = System.currentTimeMillis() % 0x100000000L;
		String messageId = new GUID(currentUnixDateTime).toString();

		JSONObject jsonClearance = new JSONObject();
		jsonClearance.put("Action", "Assign");
		jsonClearance.put("Realm", realm);
		jsonClearance.put("Ring", ring);

		JSONArray jsonClearances = new JSONArray();
		jsonClearances.put(jsonClearance);

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("Clearances", jsonClearances);
		jsonObject.put("RegionMissing", "false");
		jsonObject.put("SubscriberEmail", subscriberEmail);
		jsonObject.put("SubscriberName", subscriberName);

		SubscriberMessageVO subscriberMessageVO = new SubscriberMessageVO();
		subscriberMessageVO.setId(messageId);
		subscriberMessageVO.setMessageType(configSetClearancesMessageType);
		subscriberMessageVO.setTtl(0);
		subscriberMessageVO.setMessageEncoding("json");
		subscriberMessageVO.setContent(jsonObject.toString());
		subscriberMessageVO.setPostedAt(new Date());

		MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
		messagingService.sendMessage(subscriberMessageVO);
	}

	@Override
	public void setupClearances(String subscriberEmail, String subscriberName,
			JSONArray jsonClearances) throws LeapException, JSONException {
		long currentUnixDateTime = System.currentTimeMillis() % 0x100000000L;
		String messageId = new GUID(currentUnixDateTime).toString();

		JSONObject jsonObject = new JSONObject();
		// The caller's array is sent as-is, so it may hold several Assign entries or other
		// actions.
		jsonObject.put("Clearances", jsonClearances);
		jsonObject.put("RegionMissing", "false");
		jsonObject.put("SubscriberEmail", subscriberEmail);
		jsonObject.put("SubscriberName", subscriberName);

		SubscriberMessageVO subscriberMessageVO = new SubscriberMessageVO();
		subscriberMessageVO.setId(messageId);
		subscriberMessageVO.setMessageType(configSetClearancesMessageType);
		subscriberMessageVO.setTtl(0);
		subscriberMessageVO.setMessageEncoding("json");
		subscriberMessageVO.setContent(jsonObject.toString());
		subscriberMessageVO.setPostedAt(new Date());

		MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
		messagingService.sendMessage(subscriberMessageVO);
		// After sending, clearances and the stored settings are refreshed at once through
		// updateClearances.
		updateClearances();
	}

	@Override
	public String getMemberType() {
		// The first clearance whose realm is either Promoter or Customer decides the result, so
		// list order matters: Customer before Promoter yields "Customer". Returns null when
		// neither realm appears.
		for (ClearanceLevelVO clearanceLevelVO : clearances) {
			if (clearanceLevelVO.realm.equals("Promoter")) {
				return "Promoter";
			} else if (clearanceLevelVO.realm.equals("Customer")) {
				return "Customer";
			}
		}
		return null;
	}

	@Override
	public String getAccessLevel() {
		// Same first-match rule over the realms Std and Pro; null when neither is present.
		for (ClearanceLevelVO clearanceLevelVO : clearances) {
			if (clearanceLevelVO.realm.equals("Std")) {
				return "Std";
			} else if (clearanceLevelVO.realm.equals("Pro")) {
				return "Pro";
			}
		}
		return null;
	}

	@Override
	public SettingVO createSetting(String key, String type, String value)
			throws LeapException {
		// The value object only gets created here, not stored; callers add it with
		// profile.writeSetting or writeSetting and then persist the profile.
		Profile profile = (Profile)mobileLibraryManager.getProfileService().getCurrentProfile();
		SettingVO result =  profile.createSettingVO();
		result.setApplication(configApplicationCode);
		result.setKey(key);
		result.setType(type);
		result.setValue(value);
		return result;
	}

	@Override
	public void writeSetting(SettingVO setting) throws LeapException {
		Profile profile = (Profile)mobileLibraryManager.getProfileService().getCurrentProfile();
		profile.writeSetting((Setting) setting);
		// writeSetting only changes the in-memory profile; updateProfile persists it.
		ProfileServiceImpl profileService = (ProfileServiceImpl)mobileLibraryManager.getProfileService();
		profileService.updateProfile(profile);
	}

	@Override
	public SettingVO getSetting(String key) throws LeapException {
		Profile profile = (Profile) mobileLibraryManager.getProfileService().getCurrentProfile();
		List<Setting> settings = profile.settings;
		// Only settings tagged with this application's code are considered, and the first one with
		// a matching key wins.
		for (SettingVO setting : settings) {
			if (setting.getApplication().equals(configApplicationCode)) {
				if (setting.getKey().equals(key)) {
					return setting;
				}
			}
		}
		return null;
	}

	@Override
	public ExtensionVO createExtension(String key, String type, String value) throws LeapException {
		Profile profile = (Profile) mobileLibraryManager.getProfileService().getCurrentProfile();
		ExtensionVO result = profile.createExtensionVO();
		// The account and application codes stamped here are the ones getExtension and
		// validatePurchaseExpiration filter on.
		result.setAccountCode(configAccountCode);
		result.setApplication(configApplicationCode);
		result.setKey(key);
		result.setType(type);
		result.setValue(value);

		return result;
	}

	/**
	 * Records the installed version code and refreshes clearances in both the field and the
	 * settings table. Called by the JSON-array setupClearances, login and notifyLoginAutomatic.
	 */
	private void updateClearances(){
		try
		{
			SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
			SettingsDAO settings = new SettingsDAOImp(db);
			String currentVersionValue = settings.getValue("currentversion");
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

			// An empty stored value is treated as no row yet, so the version is inserted instead
			// of updated.
			if(currentVersionValue.equals(""))
			{
				settings.insert("currentversion",String.valueOf(versionCode));
			}
			else
			{
				// Only an upgrade is recorded and logged; a stored "12" with installed code 13
				// stores "13" and sends ChangeVersion with old 12 and new 13. An equal or lower
				// code changes nothing.
				if(Integer.parseInt(currentVersionValue) < versionCode)
				{
					settings.update("currentversion",String.valueOf(versionCode));
					ttaService.sendLog("ChangeVersion", "", "", "", currentVersionValue, String.valueOf(versionCode));
				}
			}

			// Reset before fetching so a failed fetch leaves an empty list instead of stale
			// clearances.
			clearances = new ClearanceLevelVOList();
			try{
				AccountHandlingServiceImpl accountHandlingService = (AccountHandlingServiceImpl) mobileLibraryManager.getAccountHandlingService();
				clearances = accountHandlingService.getClearances(configAccountCode);
			}catch (Exception e1){e1.printStackTrace();}

			String [] settingsClearancesValue = settings.getValues("clearances");
			String newClearancesValue = "";
			for (ClearanceLevelVO clearanceLevelVO : clearances) {
				newClearancesValue += clearanceLevelVO.realm + "|" + (clearanceLevelVO.ring) + ";";
			}
			// Both stored elements empty means nothing is stored, and a row is inserted only when
			// the new value is non-empty. If the first element is empty but the second is not,
			// neither branch writes.
			if(settingsClearancesValue[0].length() == 0 && settingsClearancesValue[1].length() == 0)
			{
				//not exists so insert
				if(newClearancesValue.length() > 0) settings.insert("clearances", newClearancesValue);
			}
			else
			{
				if(settingsClearancesValue[0].length()>0 && settingsClearancesValue[1].length() >= 0)
				{
					//exists so update
					if(newClearancesValue.length() > 0) settings.update("clearances",newClearancesValue);
				}
			}
		}
		catch(PackageManager.NameNotFoundException e){e.printStackTrace();}
	}

	@Override
	public ExtensionVO getExtension(Profile profile, String key) {
		// The inner loop skips extensions from other account codes; the outer loop then needs both
		// the application code and the key to match, returning the first hit, or null once the
		// iterator is used up.
		List extensions = profile.extensions;
		Iterator iterator = extensions.iterator();

		while(true){
			ExtensionVO extension;
			do{
				if(!iterator.hasNext()){
					return null;
				}
				extension = (ExtensionVO)iterator.next();
			} while(!extension.getAccountCode().equals(configAccountCode));

			if(extension.getApplication().equals(configApplicationCode)){
				if(extension.getKey().equals(key)){
					return extension;
				}
			}
		}
	}

	@Override
	public void signupLogin(String username, String password) throws LeapException {
		AccountNamedServiceImpl accountNamedService = (AccountNamedServiceImpl)
				mobileLibraryManager.getAccountNamedService();
		// Passes false as the last flag where login passes true, and does no clearance refresh,
		// profile update or director notification.
		accountNamedService.login(username, configAccountCode, password, false);
	}

	@Override
	public boolean loginLocal(String username, String password) {
		// Checks the credentials against locally stored named-account data through a new
		// LoginServiceImpl, with no server call.
		LoginServiceImpl loginServiceSync = new LoginServiceImpl();
		return loginServiceSync.loginLocal(username, password, configAccountCode, "", LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_NAMED);
	}

	@Override
	public boolean login(String username, String password) throws LeapException {
		AccountNamedServiceImpl accountNamedService = (AccountNamedServiceImpl)
				mobileLibraryManager.getAccountNamedService();
		// The remote login must come first so the current profile and clearances belong to this
		// user before the steps below read them.
		accountNamedService.login(username, configAccountCode, password, true);
		// Clearances are refreshed before the language check, which matches their realms against
		// language names.
		updateClearances();
		Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
		boolean needUpdateProfile = false;

		// The AppVersion extension is created when missing or overwritten when it differs from the
		// configured version; the profile is saved only in those two cases, and save failures are
		// ignored.
		ExtensionVO checkVersionExtension = getExtension(profile, EXTENSIONKEY_APPVERSION);
		if (checkVersionExtension == null){
			needUpdateProfile = true;
			checkVersionExtension = createExtension(EXTENSIONKEY_APPVERSION, TYPESTRING, configApplicationVersion);
            try {
            	profile.writeExtension((Extension)checkVersionExtension);
            } catch(LeapException e) {
                e.printStackTrace();
            }
        } else {
			if (!checkVersionExtension.getValue().equals(configApplicationVersion)){
				needUpdateProfile = true;
				checkVersionExtension.setValue(configApplicationVersion);
			}
		}

		if(needUpdateProfile){
			try {
				ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
				profileService.updateProfile(profile);
			} catch(LeapException e) {}
		}

		// The return value is true unless an autoPIN extension exists with value "false"; signup
		// and changePasswordAndEmail both leave it "false".
		boolean needChangeExtension = true;
		ExtensionVO autoPinExtension = getExtension(profile, EXTENSIONKEY_AUTOPIN);
		if (autoPinExtension!= null &&  autoPinExtension.getValue().equals("false")){
			needChangeExtension = false;
		}

		if(languageActivate){
			String[] langIsosConfig = context.getResources().getStringArray(R.array.STENCIL_LANGUAGE_CODES);
			List<LanguageDN> languagesSort = sortListLanguange(langIsosConfig);
			int maxLanguages = context.getResources().getInteger(R.integer.STENCIL_MAX_LANGUAGES);
			// Language handling is skipped when the maximum is zero or no language codes are
			// configured.
			if (maxLanguages > 0 && langIsosConfig.length > 0)
			{
				SharedPreferences preferences = context.getSharedPreferences("Session",
						Context.MODE_PRIVATE);
				Gson gson = new Gson();
				// Downloadable ISO codes and the home filter persist across logins as JSON under
				// "languageJson"; a missing entry starts from an empty object.
				LanguageClearances mLanguageClearances = gson.fromJson(preferences.getString("languageJson",
						"{}"), LanguageClearances.class);
				boolean hasLanguageDevice = false;
				for (LanguageDN languageDN : languagesSort){
					// Each configured code becomes its US-English language name, with EN_US mapped
					// to "English USA", and is compared with the clearance realms.
					Locale locale = new Locale(languageDN.langIso.equalsIgnoreCase("EN_US") ? "EN" : languageDN.langIso);
					String dn = locale.getDisplayLanguage(Locale.US);
					if (languageDN.langIso.equalsIgnoreCase("EN_US"))
					{
						dn = dn + " USA";
					}

					for (ClearanceLevelVO clearance : clearances) {
						if (clearance.realm.equals(dn)) {
							hasLanguageDevice = true;
							// the list is kept between logins: each language once
							if (!mLanguageClearances.DownloadableIsos.contains(languageDN.langIso))
								mLanguageClearances.DownloadableIsos.add(languageDN.langIso);
							break;
						}
					}
					// hasLanguageDevice stays true after the first match, so the loop stops after
					// that language unless HomeFilter is still empty, in which case it keeps
					// collecting matching codes.
					if (hasLanguageDevice && !mLanguageClearances.HomeFilter.equals("")) break;
				}
				// With no language clearance at all, one is requested for the device language if
				// configured, otherwise English. The home filter becomes the device language code
				// or "en".
				if(!hasLanguageDevice) {
					try {
						String language = getLanguage(langIsosConfig);
						setupClearances(profile.email, profile.firstName + " " +
								profile.lastName, language, "0");

						// For example, a device set to a configured "es" requests "Spanish" and
						// stores "es"; an unconfigured device language requests "English" and
						// stores "en".
						String homeIso = Locale.getDefault().getDisplayLanguage(Locale.US).equals(language)
								? Locale.getDefault().getLanguage() : Locale.ENGLISH.getLanguage();
						mLanguageClearances.HomeFilter = homeIso;
						if (!mLanguageClearances.DownloadableIsos.contains(homeIso))
							mLanguageClearances.DownloadableIsos.add(homeIso);
						preferences.edit().putString("languageJson", gson.toJson(mLanguageClearances)).apply();
					}catch(JSONException e){e.printStackTrace();}
				}
				// An empty home filter falls back to the first collected code; codes added in the
				// match loop are saved here or in the branch above.
				if (mLanguageClearances.HomeFilter.equals("")){
					mLanguageClearances.HomeFilter = mLanguageClearances.DownloadableIsos.get(0);
					preferences.edit().putString("languageJson", gson.toJson(mLanguageClearances)).apply();
				}
			}
		}


		// Observers hear about the login only after clearances, profile extensions and language
		// preferences are settled.
		director.notifyLogin(profile.subscriberId);
		reviewAttribution();
		return needChangeExtension;
	}

    /**
     * Returns the device language's US-English name when its code matches a configured code,
     * ignoring case, and "English" otherwise. Config es and EN_US with device es gives "Spanish";
     * device en does not match EN_US, so it also gives "English".
     */
    private String getLanguage(String[] langIsosConfig){
		String lang = "English";
        String locale = Locale.getDefault().getLanguage();
        for (String isoLang : langIsosConfig) {
            if (isoLang.equalsIgnoreCase(locale)) {
                lang = Locale.getDefault().getDisplayLanguage(Locale.US);
            }
        }
		return lang;
    }

	/**
	 * Builds, for each configured code, a display name in the device locale and a clearance name
	 * in US English, then sorts them with ComparatorLanguage. EN_US is matched exactly and becomes
	 * English with " USA" appended.
	 */
	private List<LanguageDN> sortListLanguange(String[] langIsosConfig){
		List<LanguageDN> listLanguage = new ArrayList<>();

		for (String langIso : langIsosConfig) {
			LanguageDN language = new LanguageDN();

			Locale locale = new Locale(langIso);

			if (langIso.equals("EN_US")) {
				locale = new Locale("EN");
				language.dn = locale.getDisplayName() + " USA";
				language.dnClearance = locale.getDisplayName(Locale.US) + " USA";
			} else {
				language.dn = locale.getDisplayName();
				language.dnClearance = locale.getDisplayName(Locale.US);
			}
			// Upper-cases the first letter because some locales print language names in lowercase,
			// so español becomes Español.
			language.dn = language.dn.substring(0, 1).toUpperCase() + language.dn.substring(1);
			language.langIso = langIso;

			listLanguage.add(language);
		}

		ComparatorLanguage comparatorLanguage = new ComparatorLanguage();
		Collections.sort(listLanguage, comparatorLanguage);
		return listLanguage;
	}

	/**
	 * Sends the attribution log once per installation, after a campaign has been registered. The
	 * sent flag is set only after a profile was read and the log sent, so a failed profile read
	 * retries on the next login.
	 */
	private void reviewAttribution(){
		SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
		boolean isCampaignRegistered = session.getBoolean("isCampaignRegistered", false);
		boolean sentAttributionLog   = session.getBoolean("sentAttributionLog", false);

		if (isCampaignRegistered && !sentAttributionLog) {
			Profile profile = null;
			try {
				profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			} catch (LeapException e) {
				e.printStackTrace();
			}
			if(profile != null){
				ttaService.sendLog("UseFeature", "Attribution", session.getString("attributionId",""), "action=attribute;name=" + profile.firstName + " " + profile.lastName + ";email=" + profile.email + ";", "", "");
				SharedPreferences.Editor editor = session.edit();
				editor.putBoolean("sentAttributionLog", true);
				editor.commit();
			}
		}
	}

	/**
	 * Director callback that this module leaves empty.
	 */
	@Override
	public void executePoissonPill(String subscriberId) {}

	/**
	 * Empty because this module triggers director.notifyLogin itself instead of reacting to it.
	 */
	@Override
	public void	notifyLogin(String subscriberId) {}

	/**
	 * Used when a session resumes without an explicit login: it refreshes clearances, fires the
	 * library's "Login" event and notifies the director. Any LeapException is printed and the
	 * remaining steps are skipped.
	 */
	@Override
	public void	notifyLoginAutomatic() {
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			updateClearances();
			mobileLibraryManager.executeEvent("Login", null);
			director.notifyLogin(profile.subscriberId);
		}catch (LeapException e){e.printStackTrace();}
	}

	@Override
	public void changePassword(String password, String currentPassword)
			throws LeapException {
		// A null email makes changePasswordAndEmail leave the email setting untouched.
		changePasswordAndEmail(password, currentPassword, null);
	}

	@Override
	public void changePasswordAndEmail(String password,
                                       String currentPassword, String email) throws LeapException {
		ProfileServiceImpl profileService;
		try {
			profileService = (ProfileServiceImpl) mobileLibraryManager
					.getProfileService();
			// The password change must succeed before any profile edits; a failure is logged for
			// the checked domain and rethrown with the profile unchanged.
			profileService.changePassword(password, currentPassword);
		} catch (LeapException e) {
			if (e.domain.equals("LeapCentral")) {
				ttaService.sendLog("Error", e.description, "", "", "", "");
			}
			throw e;
		}

		Profile profile = profileService.getCurrentProfile();
		// After a password change autoPIN is always "false", created if absent or reset if it held
		// another value.
		ExtensionVO autoPinExtension = getExtension(profile, EXTENSIONKEY_AUTOPIN);
		if (autoPinExtension == null) {
			autoPinExtension = createExtension(EXTENSIONKEY_AUTOPIN, TYPESTRING, VALUEFALSE);
			profile.writeExtension((Extension) autoPinExtension);
		} else {
			if (!autoPinExtension.getValue().equals(VALUEFALSE)) {
				autoPinExtension.setValue(VALUEFALSE);
			}
		}

		if (email != null) {
			SettingVO setting = createSetting(SETTINGKEY_EMAIL, TYPESTRING, email);
			profile.writeSetting((Setting) setting);
		}
		// A single update persists the autoPIN change and the optional new email setting together.
		profileService.updateProfile(profile);
	}

	@Override
	public void recoverPassword(String email) throws LeapException {
		try {
			AccountNamedServiceImpl accountNamedService = (AccountNamedServiceImpl) mobileLibraryManager.getAccountNamedService();
			// Requests a password reset for the email under this account code, passing an empty
			// string as the third argument.
			accountNamedService.resetPassword(email, configAccountCode,
					"");
		} catch (LeapException e) {
			if (e.domain.equals("LeapCentral")) {
				ttaService.sendLog("Error", e.description, "", "", "", "");
			}
			throw e;
		}
	}

	@Override
	public void getMessagesToUser(final ReadMessagesToUserCallback callback) {
		try {
			// Adapts the library delegate to the app callback; a null callback is tolerated, so
			// results are then dropped.
			UserMessageServiceDelegate delegate = new UserMessageServiceDelegate() {
				@Override
				public void getMessagesToUserSuccessful(MessageForUserVOList messageForUserVOList) {
					if (callback != null) {
						callback.readMessagesToUserSuccessful(messageForUserVOList);
					}
				}
				@Override
				public void getMessagesToUserFailed(LeapError error) {
					if (callback != null) {
						callback.readMessagesToUserFailed(error);
					}
				}
			};
			messagingModuleManager.getUserMessageService().getMessagesToUser(delegate);
		} catch (LeapException exception) {
			if (callback != null) {
				// An exception thrown while starting the request is wrapped in a LeapError and
				// reported through the same failure callback as an asynchronous error.
				callback.readMessagesToUserFailed(new LeapError(exception));
			}
		}
	}

	@Override
	public boolean validateActivationCode(String activationCode)
			throws LeapException {
		// Checks the code with the server for this account code; checked-domain failures are
		// logged and every LeapException is rethrown.
		try {
			AccountHandlingServiceImpl accountHandlingService = (AccountHandlingServiceImpl)
					mobileLibraryManager.getAccountHandlingService();
			boolean validCode = accountHandlingService
					.validateActivationCode(activationCode, configAccountCode);
			return validCode;
		} catch (LeapException e) {
			if (e.domain.equals("LeapCentral")) {
				ttaService.sendLog("Error", e.description, "", "", "", "");
			}
			throw e;
		}
	}

	@Override
	public boolean needValidateActivationCode()
	{
		// True when no activation code is configured in resources, meaning the user must supply
		// one.
		return configActivationCode==null || configActivationCode.equals("");
	}

	@Override
	public String getActivationCode()
	{
		return configActivationCode;
	}

	@Override
	public String getRequestAccessUrl()
	{
		return configRequestAccessUrl;
	}

	@Override
	public ClearanceLevelVOList getClearances()
	{
		// Returns the live field, which is null before any clearance refresh and replaced on each
		// refresh.
		return clearances;
	}

	@Override
	public boolean validatePurchaseExpiration(){
		boolean refreshExpired = false;
		// Reset on each call, so the flag reflects only the latest check.
		disableDownload = false;
		SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			for(int i = 0; i < profile.extensions.size(); i++)
			{
				ExtensionVO extension = (ExtensionVO) profile.extensions.get(i);
				if(extension.getAccountCode().equals(configAccountCode))
					if (extension.getApplication().equals(configApplicationCode))
						if (extension.getKey().equals(EXTENSION_EXPIRATION_DATE)){
							// Stored dates are parsed as year-month-day with 24-hour time; values
							// that fail to parse are printed and skipped.
							DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date extensionValue;
							try {
								extensionValue = df.parse(extension.getValue());
								String dateInitiString = formatDate.format(extensionValue);
								Date currentDate = new Date();
								// At the first expired purchase, the expiry time is saved in
								// month/day/year form under TO_DELINCUENCY_INIT, downloads are
								// disabled and true is returned without checking the rest.
								if (currentDate.getTime() > extensionValue.getTime()) {
									SharedPreferences limitPreference = application.getSharedPreferences("dateDelincuencyInit", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = limitPreference.edit();
									editor.putString("TO_DELINCUENCY_INIT", dateInitiString);
									editor.commit();
									refreshExpired = true;
									disableDownload = true;
									return refreshExpired;
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
			}
		} catch (LeapException e) { e.printStackTrace(); }
		return refreshExpired;
	}

	@Override
	public boolean isDisableDownload(){
		return disableDownload;
	}

	@Override
	public void setDisableDownload(boolean disableDownload){
		this.disableDownload = disableDownload;
	}

    @Override
    public String getDiscriminators(String catalogId) {
		// Collects the distinct discriminators of all product rows into one pipe-terminated
		// string; rows "a|b" and "b|c" give "a|b|c|", and a null cursor gives "".
		Cursor cursor;
		StencilContentUri content = new StencilContentUri(context);
		cursor = context.getContentResolver().query(content.getProductDiscriminatorUri(), ProductsQueryDiscriminator.PROJECTION, null, null, null);
		String returnDiscriminator = "";
		while(cursor != null && cursor.moveToNext()) {
			String[] discriminators = cursor.getString(ProductsQueryDiscriminator.DESCRIMINATOR).split("[|]");
			for(String discriminator: discriminators){
				// The check is a substring test on the joined result, so a piece already contained
				// in an earlier one, such as a after ab, is not added again.
				if(!returnDiscriminator.contains(discriminator))
					returnDiscriminator = returnDiscriminator + discriminator+ "|";
			}

		}
		if (cursor!=null) cursor.close();
		return returnDiscriminator;
    }

	/**
	 * Projection for the discriminator query: one column, read at index 0.
	 */
	public interface ProductsQueryDiscriminator {
		String[] PROJECTION = new String[] { "products.discriminator" };
		int DESCRIMINATOR = 0;
	}

}
