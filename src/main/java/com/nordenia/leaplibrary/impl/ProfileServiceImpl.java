/*
 * Manages the signed-in subscriber's profile. It builds local profiles with per-device PIN hashes,
 * logs subscribers in and out, restores a remembered session, and syncs profile and linked-account
 * data with the server through CommunicationHubSync and the local ProfileDAO. Session state lives
 * in static fields shared by all instances and is mirrored in the "Session" shared preferences;
 * setLogged and setCurrentSubscriber write both, and setActiveProfile also records the subscriber
 * id. Several operations come as a blocking method that validates, calls the server, saves and
 * updates the active profile, paired with a delegate variant that reports the result through
 * callbacks. Errors are mostly reported as LeapException, with other exceptions wrapped under code
 * 0.
 */
package com.nordenia.leaplibrary.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.delegates.ProfileServiceDelegate;
import com.nordenia.leaplibrary.api.vo.LinkedAccountProfileVO;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVOList;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.device.DeviceInformation;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.Validator;
import com.nordenia.leaplibrary.impl.communications.CommunicationHubSync;
import com.nordenia.leaplibrary.impl.communications.vo.LCLinkedAccountProfileVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCProfileVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCReloadProfileVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCSubscriberLoginResponseVO;
import com.nordenia.leaplibrary.impl.dao.ProfileDAO;
import com.nordenia.leaplibrary.impl.dao.ProfileDAOImp;
import com.nordenia.leaplibrary.impl.delegates.ProfileServiceImpDelegate;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.HashedPassword;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.leaplibrary.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.util.encoders.Hex;

public class ProfileServiceImpl extends ServiceBase implements ProfileService {
	/**
	 * Subscriber type codes. Values 0 to 2 are named and 3 to 5 anonymous. The scope is
	 * system-wide for 0 and 3, account for 1 and 4, and app-specific for 2 and 5. createProfile,
	 * existProfile and updateProfileWithControls branch on these exact values.
	 */
	public static final int SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS = 5;
	public static final int SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS = 4;
	public static final int SUBSCRIBER_TYPE_SYSTEM_WIDE_ANONYMOUS = 3;
	public static final int SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED = 2;
	public static final int SUBSCRIBER_TYPE_ACCOUNT_NAMED = 1;
	public static final int SUBSCRIBER_TYPE_SYSTEM_WIDE_NAMED = 0;
	
	/**
	 * Active profile
	 */
	private static Profile activeProfile;
	/**
	 * Lazily loaded cache of the "currentSubscriber" preference. It stays null until
	 * getCurrentSubscriber reads it or setCurrentSubscriber writes it, and it is static, so it is
	 * shared by every instance.
	 */
	private static String currentSubscriber;
	/**
	 * Cache of the "isLogged" preference, held as the string "true" or "false" and parsed by
	 * isLogged(). Null means the preference has not been read yet in this process.
	 */
	private static String isLogged;
	
	/**
	 * Used to prevent the call to a method more frequently than it is required.
	 */
	private static boolean changePasswordFlag;
	/**
	 * Like changePasswordFlag, each flag is set before its method's try block and cleared in its
	 * finally block. A second call made while the first is still running fails at once with that
	 * method's own code, and a call that fails does not leave the flag set.
	 */
	private static boolean updateProfileFlag;
	private static boolean retrieveProfileFlag;
	private static boolean updateLinkedAccountProfileFlag;
	private static boolean getLinkedAccountProfileFlag;
	
	
	
	/**
	 * Twenty six-character masks, each with exactly three 'X' positions. They cover every way to
	 * choose three of six places, so each mask keeps a different three-character subset of the
	 * PIN. The index of a mask is stored as the HashedPassword sequence, so reordering the array
	 * changes every hash that is generated.
	 */
	private final String[] MASKS = new String[] { "   XXX", "  X XX", "  XX X", "  XXX ", " X  XX", " X X X", " X XX ", " XX  X", " XX X ",
			" XXX  ", "X   XX", "X  X X", "X  XX ", "X X  X", "X X X ", "X XX  ", "XX   X", "XX  X ", "XX X  ", "XXX   " };
	
	
	/**
	 * Default constructor.
	 */
	public ProfileServiceImpl() {
		super(LocalizedStringBase.getInstance());	
	}
	
	
	/**
	 * Change the password of the autenticated user.
	 * 
	 * @exception An exception occurs when a required parameter is null or empty; when the new password format
	 *            is not correct; when the password and confirmPassword do not match; when there is not a subscriber autenticated;
	 *            when a previous call to this method has not finished.
	 */
	public void changePassword(String newPin, String confirmPin) throws LeapException {
		// Checks run in a fixed order, and the first failure decides the code. That order is the
		// in-progress flag (351), login (314), an empty new PIN (327), its format (324), an empty
		// confirmation (326), its format (323), a mismatch (322), then network (318).
		Logger.log(0, this, "changePassword()");
		// Check if this method was called more frequently than required
		if (changePasswordFlag)
			throw processException(351);
		
		changePasswordFlag = true;
		try {
			
			if(!isLogged())
				throw processException(314);					
			
			if (newPin == null || newPin.length() == 0)
				throw processException(327);
			
			if(!Validator.validationPin(newPin))
				throw processException(324);
			
			if (confirmPin == null || confirmPin.length() == 0)
				throw processException(326);
			if (!Validator.validationPin(confirmPin))
				throw processException(323);

			if (!newPin.equals(confirmPin))
				throw processException(322);
			
			if (!DeviceConnection.networkReachable())
				throw processException(318);
			
			// The 20 new mask hashes replace the hashed passwords on the shared active profile
			// object. updateProfile then sends that object to the server, saves it locally and
			// reassigns it as active.
			Profile p = getActiveProfile();
			p.hashedPasswords = generateHashedPassword(newPin);
			updateProfile(p);
			activeProfile = p;
		} catch (LeapException e) {
			Logger.log(1, this, e.toString());		
			throw processException(e);
		} catch (Exception e) {
			LeapException le = processException(0);
			le.exception = e;
			Logger.log(1, this, le.toString());		
			throw processException(le);
		} finally {	
			changePasswordFlag = false;
		}
			
	}
	
	
	

	/**
	 * Change the password of the autenticated user.
	 * And return the result in the changePasswordSuccessful or changePasswordFailed method of the delegate
	 */
	public void changePassword(final String newPin, final String confirmPin, final ProfileServiceDelegate delegate) {
		// The work runs on a new thread named after the operation, and the delegate is called on
		// that thread, not on the caller's. If the success callback itself throws, the exception
		// is only logged, and the failure callback is not called.
		Thread queryThread = new Thread("changePassword") {
			public void run() {
				try {
					changePassword(newPin, confirmPin);
					try {
						delegate.changePasswordSuccessful();				
					} catch (Exception e) {
						Logger.log(1, this, e.toString());
					}
				} catch (LeapException e) {
					LeapError le = new LeapError(e);
					try {
						delegate.changePasswordFailed(le);
					} catch (Exception ex) {
						Logger.log(1, this, ex.toString());
					}
				}
			}
		};
		queryThread.start();
	}

	
	/**
	 * Create a new profile.
	 * 
	 */
	public Profile createProfile(String subscriberEmail, String firstName, String lastName, String pin, String question, String answer)
			throws Exception {
		// Only builds the entity in memory. It sets no subscriberId and does not save, so the
		// caller must persist it.
		Logger.log(0, this, "createProfile()");

		Profile profile = new Profile();
		profile.firstName = firstName;
		profile.lastName = lastName;
		profile.updatedAt = new Date();
		profile.email = subscriberEmail;

	
		// An empty language from the factory falls back to the device locale's language code.
		String lang = MobileLibraryFactory.getInstance().getLanguage();
		if (lang.equals(""))
			profile.language = Locale.getDefault().getLanguage();
		else
			profile.language = lang;

		// The secret question and answer are stored as a pair of "LeapShell" extensions, and only
		// when both are non-null. Passing just one of them adds neither.
		if (question != null && answer != null) {
			Extension e = null;
			List<Extension> extensions = profile.extensions;

			e = (Extension) profile.createExtensionVO();
			e.key = "secretQuestion";
			e.type = "string";
			e.value = question;
			e.accountCode = "LeapShell";
			e.application = "LeapShell";
			extensions.add(e);

			e = (Extension) profile.createExtensionVO();
			e.key = "secretAnswer";
			e.type = "string";
			e.value = answer;
			e.accountCode = "LeapShell";
			e.application = "LeapShell";
			extensions.add(e);
		}

		// Produces one hash per mask, 20 in all, bound to this device's id.
		profile.hashedPasswords = generateHashedPassword(pin);

		return profile;
	}
	
	
	/**
	 * Create a new profile.
	 * 
	 */
	public Profile createProfile(String email,String anonymousId,String accountCode, String applicationCode, String firstName,
			String lastName, String pin, String question, String answer,int subscriberType) throws Exception {
		Logger.log(0, this, "createProfile()");

		Profile profile = new Profile();
		profile.firstName = firstName;
		profile.lastName = lastName;
		profile.updatedAt = new Date();		
		profile.email = email;

		String lang = MobileLibraryFactory.getInstance().getLanguage();
		if (lang.equals(""))
			profile.language = Locale.getDefault().getLanguage();
		else
			profile.language = lang;
		
		profile.accountCode = accountCode;
		profile.applicationCode = applicationCode;
		profile.anonymousId = anonymousId;

		// Named types 0 to 2 get the secret extensions, and their anonymousId is cleared.
		if(subscriberType == SUBSCRIBER_TYPE_SYSTEM_WIDE_NAMED
		|| subscriberType == SUBSCRIBER_TYPE_ACCOUNT_NAMED
		|| subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED){

			if (question != null && answer != null) {
				Extension e = null;
				List<Extension> extensions = profile.extensions;

				e = (Extension) profile.createExtensionVO();
				e.key = "secretQuestion";
				e.type = "string";
				e.value = question;
				e.accountCode = "LeapShell";
				e.application = "LeapShell";
				extensions.add(e);

				e = (Extension) profile.createExtensionVO();
				e.key = "secretAnswer";
				e.type = "string";
				e.value = answer;
				e.accountCode = "LeapShell";
				e.application = "LeapShell";
				extensions.add(e);
			}

			profile.anonymousId = null;
		}

		// Scope decides which codes survive. System-wide types drop both codes, account types keep
		// only accountCode, and app-specific types keep both. For example, type 4 keeps
		// anonymousId and accountCode, gets a null applicationCode and gets no extensions. A value
		// outside 0 to 5 keeps every field and gets no extensions.
		if(subscriberType == SUBSCRIBER_TYPE_SYSTEM_WIDE_NAMED
				|| subscriberType == SUBSCRIBER_TYPE_SYSTEM_WIDE_ANONYMOUS){

				profile.accountCode= null;
				profile.applicationCode= null;
		}else if(subscriberType == SUBSCRIBER_TYPE_ACCOUNT_NAMED
				|| subscriberType == SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS){
			profile.applicationCode = null;
		}

		profile.hashedPasswords = generateHashedPassword(pin);

		return profile;

	}	
	
	
	
	
	
	
	/**
	 * Answers whether a local profile is stored under the key derived from email and scope.
	 * Nothing is checked on the server.
	 */
	public boolean existProfile(String email, String accountCode, String applicationCode, int subscriberType) throws LeapException {
		Logger.log(0, this, "existProfile()");
		try {
			if (email == null || email.length() == 0)
				throw processException(308);
			
			if (!Validator.isValidMail(email))
				throw processException(307);
			
			String keyEmail = email.toLowerCase(Locale.getDefault());
						
			if(subscriberType == SUBSCRIBER_TYPE_ACCOUNT_NAMED
					|| subscriberType == SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS)
				keyEmail = email+"#"+accountCode;
				
			if(subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED
					|| subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS)
					keyEmail = email+"#"+accountCode+"#"+applicationCode;

							
			ProfileDAO profileDAO = new ProfileDAOImp();
			Profile prof = profileDAO.findByEmail(keyEmail);
			if(prof != null)
			  return true;
			else 
			  return false;			
									
		} catch (LeapException le) {
			Logger.log(1, this, le.toString());		
			throw processException(le);
		} catch (Exception ex) {
			LeapException le = processException(0);
			le.exception = ex;
			Logger.log(1, this, le.toString());		
			throw processException(le);
		}		
	}
	
	

	
	
	/**
	 * Builds one HashedPassword per mask, in mask order, with the same device id. The same PIN
	 * therefore yields different hashes on another device.
	 */
	private List<HashedPassword> generateHashedPassword(String pin) throws Exception {
		List<HashedPassword> list = new ArrayList<HashedPassword>();
		Context c = 	MobileLibraryFactory.getInstance().getContext();
		String deviceId = DeviceInformation.getDeviceId(c);
		for (int i = 0; i < MASKS.length; i++) {
			HashedPassword hp = new HashedPassword();
			hp.sequence = i;
			hp.mask = MASKS[i];
			hp.hash = hashPassword(MASKS[i], pin, deviceId);
			list.add(hp);
		}

		return list;
	}

	
	
	
	
	public Profile getActiveProfile() {
		Logger.log(0, this, "getActiveProfile()");
		// Returns the shared static object itself, not a copy, so callers that modify it change
		// the session's profile. It is null when no one is logged in.
		return activeProfile;
		
	}

	
	/**
	 * Unlike getActiveProfile, this requires a logged-in session (314) and returns the result of
	 * toVO rather than the shared object.
	 */
	public Profile getCurrentProfile() throws LeapException {
		Logger.log(0, this, "getCurrentProfile()");

		if(!isLogged())
			throw processException(314);					
		
		return activeProfile.toVO();
	}
	
	
	
	public String getCurrentSubscriber() {
		Logger.log(0, this, "getCurrentSubscriber()");		
		
		// Once cached, the value is read only from memory. After logout it holds "" rather than
		// null, because logout stores an empty string.
		if (currentSubscriber == null) {
			SharedPreferences settings = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session", 0);																				
			String expirationDate = settings.getString("currentSubscriber",null);
			currentSubscriber = expirationDate;
		}		
		return currentSubscriber;		
	}


	

	
	/**
	 * The account must appear among the active profile's subscribed accounts and be active (362)
	 * before the server is asked. Validation runs in this order: flag (342), login (314), an empty
	 * code (313), the code format (311), the account check, then network (318).
	 */
	public LinkedAccountProfileVO getLinkedAccountProfile(String accountCode) throws LeapException {
		Logger.log(0, this, "getLinkedAccountProfile()");
		
		if (getLinkedAccountProfileFlag)
			throw processException(342);
		
		getLinkedAccountProfileFlag = true;
		try {
			
			if(!isLogged())
				throw processException(314);					
			
			if (accountCode==null || accountCode.length()==0)
				throw processException(313);
			
			if(!Validator.isValidAccountCode(accountCode))
				throw processException(311);
		
			// check account
			Profile profile = getActiveProfile();
			SubscribedAccount ts = profile.findSubscribedAccount(accountCode);
			if(ts==null || !ts.active)
				throw processException(362);
			
			if (!DeviceConnection.networkReachable())
				throw processException(318);
			
			// Fetches the server-side linked-account data and converts it into the public VO type.
			LCLinkedAccountProfileVO ladpvo = CommunicationHubSync.getInstance().getLCSubscriberService().getLinkedAccountProfile(accountCode);
			LinkedAccountProfileVO linv = new LinkedAccountProfileVO();
			linv.fromLCVO(ladpvo);
			return linv;
			
		} catch (LeapException e) {
			Logger.log(1, this, e.toString());		
			throw processException(e);
		} catch (Exception e) {
			LeapException le = processException(0);
			le.exception = e;
			Logger.log(1, this, le.toString());		
			throw processException(le);
		} finally {	
			getLinkedAccountProfileFlag = false;
		}

	}
	
	
	
	
	
	/**
	 * This is the asynchronous form of the method above, with the same threading and callback
	 * rules as the delegate form of changePassword.
	 */
	public void getLinkedAccountProfile(final String accountCode, final ProfileServiceDelegate delegate) {
		Thread queryThread = new Thread("getLinkedAccountProfile") {
			public void run() {
				try {
					LinkedAccountProfileVO lapvo = getLinkedAccountProfile(accountCode);
					try {
						delegate.getLinkedAccountProfileSuccessful(lapvo);				
					} catch (Exception e) {
						Logger.log(1, this, e.toString());
					}
				} catch (LeapException e) {
					LeapError le = new LeapError(e);
					try {
						delegate.getLinkedAccountProfileFailed(le);
					} catch (Exception ex) {
						Logger.log(1, this, ex.toString());
					}
				}
			}
		};
		queryThread.start();		
	}
	

	
	

	/**
	 * Keeps the PIN characters at each position where the mask has no 'X', then appends the device
	 * id and returns the MD5 digest as 32 uppercase hex characters. For example, mask "   XXX"
	 * keeps pin characters 0, 1 and 2. Mask "XXX   " reads positions 3, 4 and 5, so the PIN needs
	 * at least as many characters as the mask's last non-X position plus one. PIN characters past
	 * the mask length are ignored.
	 */
	public String hashPassword(String mask, String pin, String deviceId) throws Exception {
		StringBuffer strBuf = new StringBuffer();

		int n = mask.length();
		for (int i = 0; i < n; i++) {
			if (mask.charAt(i) != 'X')
				strBuf.append(pin.charAt(i));
		}
		strBuf.append(deviceId);
		
		// The bytes come from the platform's default charset, so the hash depends on that encoding
		// as well as on the PIN.
		byte data[] = strBuf.toString().getBytes();		
		// MD5 fills only the first 16 bytes of this buffer, and only those 16 bytes are
		// hex-encoded below.
		byte result[] = new byte[32];
		MD5Digest mdDigest = new MD5Digest();
		mdDigest.update(data, 0, data.length);
		mdDigest.doFinal(result, 0);		
				
		return new String(Hex.encode(result, 0, 16)).toUpperCase(Locale.getDefault());
	}




	
	
	/**
	 * The preference is read only on the first call. Later changes go through setLogged, which
	 * updates the cache too. parseBoolean treats anything other than a case-insensitive "true" as
	 * false.
	 */
	public boolean isLogged() {
		if (isLogged == null) {
			SharedPreferences settings = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session", 0);			
			String logged = settings.getString("isLogged", "false");

			isLogged = logged;
		}
				
		return Boolean.parseBoolean(isLogged);
	}

	
	/**
	 * Load a profile from the local storage
	 * @throws LeapException
	 */
	public void loadProfile() throws LeapException {
		Logger.log(0, this, "loadProfile()");		
		
		// The account service is only used here to reset or restore the current account.
		AccountHandlingServiceImpl accountHandlingService = new AccountHandlingServiceImpl();	

		try {
			SharedPreferences settings = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session", 0);			
			String subscriberId= settings.getString("currentSubscriber", null);
			String accountCode = settings.getString("currentAccount", null);

			// The session is marked logged out first, so every early return or failure below
			// leaves it logged out unless the remembered-PIN branch restores it.
			setLogged(false);
			
			// no subscriber has been previusly logged
			if (subscriberId == null || subscriberId.length() == 0) {
				activeProfile = null;
				accountHandlingService.setCurrentAccountInternal("");
				return;
			}

			ProfileDAO profileDAO = new ProfileDAOImp();
			// A profile with rememberPin false matches neither branch below. The session stays
			// logged out, and activeProfile and the current account are left as they were.
			Profile profile = profileDAO.find(subscriberId);

			// The subscriber has not a profile
			if (profile == null) {
				activeProfile = null;
				accountHandlingService.setCurrentAccountInternal("");

			} else if (profile.rememberPin == true) {
				
				// The proxy gets the subscriber id before validateSwitch, so the server call is
				// made on that subscriber's behalf.
				CommunicationHubSync.getInstance().getProxy().setSubscriberId(profile.subscriberId);				
				setActiveProfile(profile);
				setLogged(profile.rememberPin);
				accountHandlingService.setCurrentAccountInternal(accountCode);
				
				// revalidate switch
				String applicationCode = MobileLibraryFactory.getInstance().getApplicationCode();
				String wipeCommandId;
				try {
					// Asks the server whether this account and application switch is still valid.
					// A non-empty result is a wipe command id. Codes 330 and 329 are treated as
					// "no wipe", and any other LeapException aborts the restore.
					wipeCommandId = CommunicationHubSync.getInstance().getLCAccountService().validateSwitch(accountCode, applicationCode);
				} catch (LeapException e) {
					if(e.code==330 || e.code==329){
						wipeCommandId = "";
					} else {
						throw e;
					}
				}				
				
				// A pending wipe fires the "PoisonPill" event with [subscriberId, accountCode] and
				// acknowledges the command to the server. It then clears the login, the active
				// profile, the subscriber and the account before failing with 367.
				if(wipeCommandId!=null && wipeCommandId.length()!=0){
					List<String> paramList = new ArrayList<String>();
					paramList.add(subscriberId);
					paramList.add(accountCode);
					
					MobileLibraryFactory.getInstance().executeEvent("PoisonPill", paramList);
					CommunicationHubSync.getInstance().getLCSubscriberService().wipeCommandACK(wipeCommandId);
					
					setLogged(false);
					activeProfile = null;
					setCurrentSubscriber("");
					accountHandlingService.setCurrentAccountInternal("");
					throw processException(367);					
				}
				
			}
		} catch (LeapException leapex) {
			// Any LeapException from the try block reaches this handler, including the 367 raised
			// for a wipe. State is cleared, and code 29 is swallowed, so the method returns
			// normally, logged out. Any other code is reported as code 0 with the original
			// attached.
			setLogged(false);
			activeProfile = null;
			accountHandlingService.setCurrentAccountInternal("");
			if(leapex.code != 29){
				LeapException le = processException(0);
				le.exception = leapex;
				Logger.log(1, this, le.toString());
				throw processException(le);
			}
		} catch (Exception ex) {
			setLogged(false);
			activeProfile = null;
			accountHandlingService.setCurrentAccountInternal("");

			LeapException le = processException(0);
			le.exception = ex;
			Logger.log(1, this, le.toString());
			throw processException(le);
		}
		
	}

	
	/**
	 * Lists every locally stored profile as subscriber info. With no stored profiles the list is
	 * empty, and any failure, including a LeapException from the DAO, is reported as code 0.
	 */
	public SubscriberInfoVOList localProfileEmailList() throws LeapException {
		Logger.log(0, this, "localProfileEmailList()");
		
		try {
		  SubscriberInfoVOList siList = new SubscriberInfoVOList();
		  ProfileDAO profileDAO = new ProfileDAOImp();
		  List<Profile> profileList = profileDAO.findAll();
		  int n = profileList.size();
		  for(int i=0; i < n; i++){
			  Profile profile = profileList.get(i);
			  siList.add(profile.toSubscriberInfoVO());
		  }
		  return siList;
		} catch (Exception e) {
			LeapException le = processException(0);
			le.exception = e;
			Logger.log(1, this, le.toString());
			throw processException(le);
		}
	}	
	
	
	/**
	 * Logout to a previously authenticated (logged) subscriber.
	 * 
	 * @exception An exception occurs when there is not a current subscriber logged in the system.
	 */
	public void logout() throws LeapException {
		Logger.log(0, this, "logout()");
		try {

			// check we are autenticated
			if (!isLogged()) {
				// When not logged in, this is rethrown and the local session is left untouched.
				throw processException(314);
			}

			// A LeapException from the server logout is rethrown before any local state is
			// cleared. Any other exception is only logged, and the local logout below still runs.
			CommunicationHubSync ch = CommunicationHubSync.getInstance();
			ch.getLCLoginService().logout();

		} catch (LeapException le) {
			Logger.log(1, this, le.toString());		
			throw processException(le);
		} catch (Exception ex) {
			LeapException le = processException(0);
			le.exception = ex;
			Logger.log(1, this, le.toString());		
		}

		// Local session teardown clears the logged flag, the warning flag, the active profile, the
		// current account and the current subscriber, in that order.
		setLogged(false);
		setWarning(false);
		activeProfile = null;
		AccountHandlingServiceImpl accountHandlingService = new AccountHandlingServiceImpl();
		accountHandlingService.setCurrentAccountInternal("");
		setCurrentSubscriber("");
	}
	
	
	/**
	 * - return a random mask
	 * @return mask used to hash passwords
	 */
	public String randomMask() {   
		 Random generator = new Random();
		 // The bound of 20 matches MASKS.length, so the two must change together. Each mask is
		 // equally likely.
		 int i = generator.nextInt(20);
		 return MASKS[i];
   }
		
	
	public Profile reloadProfile(String email, String pin) throws LeapException {
		Logger.log(0, this, "reloadProfile()");
		try {
			// The server checks the email and PIN and returns the subscriber id with its profile.
			LCReloadProfileVO lcReloadProfileVO = CommunicationHubSync.getInstance().getLCRegistrationnService().reloadProfile(email, pin);
			LCProfileVO lcRretrievedProfile = lcReloadProfileVO.profile;
			ProfileDAO profileDAO = new ProfileDAOImp();
			// Server data is merged into the stored profile when one exists, otherwise into a new
			// one keyed by the returned id. The result is saved, but it is not made active and the
			// session is not marked logged in.
			Profile profile = profileDAO.find(lcReloadProfileVO.subscriberId);
			if (profile == null) {
				profile = new Profile();
				profile.subscriberId = lcReloadProfileVO.subscriberId;
			}
			profile.fromLCVO(lcRretrievedProfile);
			profileDAO.save(profile);

			return profile;
		} catch (LeapException le) {
			Logger.log(1, this, le.toString());		
			throw processException(le);
		} catch (Exception ex) {
			LeapException le = processException(0);
			le.exception = ex;
			Logger.log(1, this, le.toString());		
			throw processException(le);
		}
	}


	/**
	 * This runs on the caller's thread, with no new thread, and reports through the
	 * ProfileServiceImpDelegate callbacks. An exception thrown by a callback is logged and not
	 * passed on.
	 */
	public void reloadProfile(final String email, final String pin, final ProfileServiceImpDelegate delegate) {
			try {
				Profile profileVO = reloadProfile(email, pin);
				try {
						delegate.reloadProfileSuccessful(profileVO);
				} catch (Exception e1) {
					Logger.log(1, this, e1.toString());
				}
			} catch (LeapException e) {
				LeapError le = new LeapError(e);
				try {
					delegate.reloadProfileFailed(le);
				} catch (Exception ee) {
					Logger.log(1, this, ee.toString());
				}
		    }	
	}
	
	
	/**
	 * Retrieve the profile of the current subscriber logged in.
	 * 
	 */
	public Profile retrieveProfile() throws LeapException {
		Logger.log(0, this, "retrieveProfile()");
		
		// The checks are the in-progress flag (350), login (314), then network (318).
		if (retrieveProfileFlag)
			throw processException(350);
		
		retrieveProfileFlag = true;
		try {			
			
			if(!isLogged())
				throw processException(314);					
			
			
			if (!DeviceConnection.networkReachable())
				throw processException(318);

			// Call the communication hub
			
			LCProfileVO lcProfCV = CommunicationHubSync.getInstance().getLCSubscriberService().getProfile();

			// The server data is merged into the shared active profile object in place, and that
			// object is saved. The caller receives its toVO form.
			Profile profile = getActiveProfile();
			profile.fromLCVO(lcProfCV);
			
			// Save the profile.
			ProfileDAO profileDAO = new ProfileDAOImp();
			profileDAO.save(profile);
			activeProfile = profile;
			
						
			return profile.toVO();
		} catch (LeapException le) {
			Logger.log(1, this, le.toString());		
			throw processException(le);
		} catch (Exception ex) {
			LeapException le = processException(0);
			le.exception = ex;
			Logger.log(1, this, le.toString());		
			throw processException(le);
		} finally {	
			retrieveProfileFlag = false;
		}
		
	}

	
	/**
	 * Runs retrieveProfile on a new thread and reports through the delegate, with the same
	 * callback rules as the delegate form of changePassword.
	 */
	public void retrieveProfile(final ProfileServiceDelegate delegate) {
		Thread queryThread = new Thread("retrieveProfile") {
			public void run() {
				try {
					Profile profileVO = retrieveProfile();
					try {
							delegate.retrieveProfileSuccessful(profileVO);
					} catch (Exception e1) {
						Logger.log(1, this, e1.toString());
					}
				} catch (LeapException e) {
					LeapError le = new LeapError(e);
					try {
						delegate.retrieveProfileFailed(le);
					} catch (Exception ee) {
						Logger.log(1, this, ee.toString());
					}
			    }
			}
		};
		queryThread.start();		
	}
	
	
	public void setActiveProfile(Profile profile) {			
		// A null profile clears only the in-memory active profile. The stored current subscriber
		// keeps its previous value.
		if(profile!=null)
			setCurrentSubscriber(profile.subscriberId);
		
		ProfileServiceImpl.activeProfile = profile;
	}
	
	
	
	/**
	 * Store the currentSubscriber in the persistent store
	 * 
	 * 
	 */
	public void setCurrentSubscriber(String currentSubscriber) {
		// commit() writes synchronously, and the static cache is updated only afterwards, so later
		// reads see the stored value.
		SharedPreferences settings = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("currentSubscriber", currentSubscriber);
		// Commit the edits!
		editor.commit();

		ProfileServiceImpl.currentSubscriber = currentSubscriber;
	}
	
	
	
	public void setLogged(boolean logged) {
		SharedPreferences settings = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session", 0);
		SharedPreferences.Editor editor = settings.edit();
		// Stored as the string "true" or "false", which isLogged() parses back, rather than as a
		// boolean preference.
		editor.putString("isLogged", "" + logged);
		// Commit the edits!
		editor.commit();

		ProfileServiceImpl.isLogged = ""+logged;
	}
	
	
	public void setWarning(boolean warning) {
		SharedPreferences settings = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session", 0);
		SharedPreferences.Editor editor = settings.edit();
		// Unlike the other session keys, this one is a boolean preference and has no in-memory
		// cache.
		editor.putBoolean("hadWarning", warning);
		// Commit the edits!
		editor.commit();
	}

	
	
	public Profile subscriberLogin(String email, String pin, String accountCode) throws LeapException {
		Logger.log(0, this, "subscriberLogin()");		
		CommunicationHubSync ch = CommunicationHubSync.getInstance();
		try {
			// A non-empty wipeComandId in the login response means the device must be wiped before
			// any profile is used.
			LCSubscriberLoginResponseVO resp = ch.getLCLoginService().subsrciberLoginV2(email, pin, accountCode);
			String wipeCommandId = resp.wipeComandId;
			// The proxy is given the subscriber id before the wipe check, so the acknowledgement
			// below is sent on behalf of this subscriber.
			ch.getProxy().setSubscriberId(resp.subscriberId);

			// The wipe path works as in loadProfile. It fires "PoisonPill" with [subscriberId,
			// accountCode], acknowledges the command and clears the session, and the resulting 367
			// leaves through the LeapException handler below.
			if(wipeCommandId!=null && wipeCommandId.length()!=0){
				List<String> paramList = new ArrayList<String>();
				paramList.add(resp.subscriberId);
				paramList.add(accountCode);
				
				MobileLibraryFactory.getInstance().executeEvent("PoisonPill", paramList);
				ch.getLCSubscriberService().wipeCommandACK(wipeCommandId);
				
				setLogged(false);
				activeProfile = null;
				setCurrentSubscriber("");
				AccountHandlingServiceImpl accountHandlingService = new AccountHandlingServiceImpl();
				accountHandlingService.setCurrentAccountInternal("");
				throw processException(367);
			}
			
			LCProfileVO lcRretrievedProfile = resp.profile;
			ProfileDAO profileDAO = new ProfileDAOImp();
			// The returned profile is merged into the stored one, or into a new profile for a
			// first login on this device, and then saved. This method does not call
			// setActiveProfile or setLogged.
			Profile profile = profileDAO.find(resp.subscriberId);
			if (profile == null) {
				profile = new Profile();
				profile.subscriberId = resp.subscriberId;
			}
			profile.fromLCVO(lcRretrievedProfile);
			profileDAO.save(profile);

			return profile;
		} catch (LeapException le) {
			Logger.log(1, this, le.toString());		
			throw processException(le);
		} catch (Exception e) {
			LeapException le = processException(0);
			le.exception = e;
			Logger.log(1, this, le.toString());		
			throw processException(le);
		}
	}



	/**
	 * This runs on the caller's thread. An exception thrown by a callback is logged and not passed
	 * on.
	 */
	public void subscriberLogin(final String email, final String pin, final String accountCode, final ProfileServiceImpDelegate delegate) {
			try {
				Profile profileVO = subscriberLogin(email, pin, accountCode);
				try {
						delegate.subscriberLoginSuccessful(profileVO);
				} catch (Exception e1) {
					Logger.log(1, this, e1.toString());
				}
			} catch (LeapException e) {
				LeapError le = new LeapError(e);
				try {
					delegate.subscriberLoginFailed(le);
				} catch (Exception ee) {
					Logger.log(1, this, ee.toString());
				}
		    }	
	}

	
	public void updateLinkedAccountProfile(LinkedAccountProfileVO lapvoIN, String accountCode) throws LeapException {
		Logger.log(0, this, "updateLinkedAccountProfile()");

		// The checks run in the same order as in getLinkedAccountProfile, with 343 as the
		// in-progress code.
		if (updateLinkedAccountProfileFlag)
			throw processException(343);
		
		updateLinkedAccountProfileFlag = true;
		try {
			
			if(!isLogged())
				throw processException(314);					
			
			if (accountCode==null || accountCode.length()==0)
				throw processException(313);
			
			if(!Validator.isValidAccountCode(accountCode))
				throw processException(311);
		
			// check account
			Profile profile = getActiveProfile();
			SubscribedAccount ts = profile.findSubscribedAccount(accountCode);
			if(ts==null || !ts.active)
				throw processException(362);
			
			if (!DeviceConnection.networkReachable())
				throw processException(318);
			
			// The timestamp is written onto the caller's VO before conversion, so the caller's
			// object is changed even if the server call fails.
			lapvoIN.setUpdatedAt(new Date()); // set current time
			LCLinkedAccountProfileVO vo = lapvoIN.toLCVO();
						
			CommunicationHubSync.getInstance().getLCSubscriberService().updateLinkedAccountProfile(vo, accountCode);
			
		} catch (LeapException le) {
			Logger.log(1, this, le.toString());		
			throw processException(le);
		} catch (Exception e) {
			LeapException le = processException(0);
			le.exception = e;
			Logger.log(1, this, le.toString());		
			throw processException(le);
		} finally {	
			updateLinkedAccountProfileFlag = false;
		}

	}	
	
	
	/**
	 * Runs updateLinkedAccountProfile on a new thread and reports through the delegate, with the
	 * same callback rules as the delegate form of changePassword.
	 */
	public void updateLinkedAccountProfile(final LinkedAccountProfileVO linkedAccountProfileVO, final String accountCode,
			final ProfileServiceDelegate delegate) {
		Thread queryThread = new Thread("updateLinkedAccountProfile") {
			public void run() {
				try {
					updateLinkedAccountProfile(linkedAccountProfileVO, accountCode);
					try {
						delegate.updateLinkedAccountProfileSuccessful();
					} catch (Exception ee) {
						Logger.log(1, this, ee.toString());
					}
				} catch (LeapException e) {
					LeapError le = new LeapError(e);
					try {
						delegate.updateLinkedAccountProfileFailed(le);
					} catch (Exception ee) {
						Logger.log(1, this, ee.toString());
					}
				}
			}
		};
		queryThread.start();		
	}	
	

	/**
	 * This has no in-progress flag and no login or network checks. The server is updated first,
	 * and the profile is saved locally and made active only after that succeeds. The updatedAt
	 * stamp is already set on the passed object if the call fails.
	 */
	public void updateProfile(Profile profile) throws LeapException {
		try {
			profile.updatedAt = new Date(); // set current time
			CommunicationHubSync.getInstance().getLCSubscriberService().updateProfile(profile.toLCVO());
			
			// Save the profile.
			ProfileDAO profileDAO = new ProfileDAOImp();
			profileDAO.save(profile);
			
			activeProfile = profile;
		} catch (LeapException le) {
			Logger.log(1, this, le.toString());		
			throw processException(le);
		} catch (Exception e) {
			LeapException le = processException(0);
			le.exception = e;
			Logger.log(1, this, le.toString());		
			throw processException(le);
		}
	}



   /**
    * This is the synchronous form with a ProfileServiceImpDelegate. It runs on the caller's
    * thread.
    */
   public void updateProfile(Profile profile, final ProfileServiceImpDelegate delegate) {
	   try {
			updateProfile(profile);
			try {
					delegate.updateProfileSuccessful();
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		} catch (LeapException e) {
			LeapError le = new LeapError(e);
			try {
				delegate.updateProfileFailed(le);
			} catch (Exception ee) {
				Logger.log(1, this, ee.toString());
			}
		}	
	}
	
	
	
	/** 
	 * Validates the given profile data and updates the profile of the authenticated subscriber.
	 * @param profVO
	 * @throws LeapException
	 */
	public void updateProfileWithControls(Profile profVO) throws LeapException {
		Logger.log(0, this, "updateProfile()");

		if (updateProfileFlag)
			throw processException(349);
		
		updateProfileFlag = true;
		try {
			
			if(!isLogged())
				throw processException(314);					
						
			if(profVO==null)
				throw processException(320);
			
			
			
			String email = profVO.email;			
			// The work is done on a copy of the active profile, so the shared profile stays
			// unchanged until the server accepts the update.
			Profile profile = new Profile(getActiveProfile());
			int subsType = profile.toSubscriberInfoVO().subscriberType;
			if(subsType==SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS
			|| subsType==SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS
			|| subsType== SUBSCRIBER_TYPE_SYSTEM_WIDE_ANONYMOUS			
			){
				// check that email is empty or identically to current one
				if(email!=null && !profile.email.equals(email) && email.length()!=0)
					throw processException(376);
			} 
			
			// Whether the email is required depends on the submitted profile's anonymousId, not on
			// the stored subscriber type. A non-empty anonymousId skips the required-email check
			// (308) and the format check (307).
			boolean anonymous = 
				profVO.anonymousId!=null &&
				profVO.anonymousId.length()!=0;
			
			if(email!=null)
				email = email.toLowerCase(Locale.getDefault());
			if(!anonymous && (email==null||email.length()==0))
				throw processException(308);
			
			if(!anonymous && !Validator.isValidMail(email))
				throw processException(307);
					
			
			if (!DeviceConnection.networkReachable())
				throw processException(318);

			// The lowercased email is written back into the caller's profVO before it is merged
			// into the copy.
			profVO.email = email;
			profile.fromVO(profVO);				
			
			profile.updatedAt = new Date(); // set current time
			// This follows the same order as updateProfile: server first, then the local save,
			// then the copy replaces the active profile.
			CommunicationHubSync.getInstance().getLCSubscriberService().updateProfile(profile.toLCVO());
			
			// Save the profile.
			ProfileDAO profileDAO = new ProfileDAOImp();
			profileDAO.save(profile);
			
			activeProfile = profile;
		} catch (LeapException le) {
			Logger.log(1, this, le.toString());		
			throw processException(le);
		} catch (Exception e) {
			LeapException le = processException(0);
			le.exception = e;
			Logger.log(1, this, le.toString());		
			throw processException(le);
		} finally {	
			updateProfileFlag = false;
		}
	}
	
	
	
   /**
    * Update the profile of the autenticated subscriber
    * @param profile
    */
	public void updateProfile(final Profile profile, final ProfileServiceDelegate delegate) {
		// Runs the unchecked updateProfile, not updateProfileWithControls, on a new thread and
		// reports through the delegate. An exception thrown by a callback is only logged.
		Thread queryThread = new Thread("updateProfile") {
			public void run() {
				try {
					updateProfile(profile);
					try {
						delegate.updateProfileSuccessful();
					} catch (Exception ee) {
						Logger.log(1, this, ee.toString());
					}
				} catch (LeapException e) {
					LeapError le = new LeapError(e);
					try {
						delegate.updateProfileFailed(le);
					} catch (Exception ee) {
						Logger.log(1, this, ee.toString());
					}
				}
			}
		};
		queryThread.start();		
	}
	
	
	
	
}
