/*
 * Provides utility operations backed by the remote services reached through CommunicationHubSync:
 * version checking, the base and terms URLs, a device-in-use query and push token registration. It
 * also looks up the profile of the last subscriber who signed in from local storage. The version,
 * URL and device methods guard against re-entry with static flags: a second call made while one is
 * running is rejected at once, and a finally block clears the flag. The four-argument checkVersion
 * stores its outcome in static fields, which its async variant reads after the call and hands to
 * the delegate. Each async variant runs the synchronous method on a new thread and reports to a
 * UtilityServiceDelegate.
 */
package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.UtilityService;
import com.nordenia.leaplibrary.api.delegates.UtilityServiceDelegate;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.Validator;
import com.nordenia.leaplibrary.impl.communications.CommunicationHubSync;
import com.nordenia.leaplibrary.impl.communications.vo.LCApplicationVersionVO;
import com.nordenia.leaplibrary.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.impl.dao.ProfileDAO;
import com.nordenia.leaplibrary.impl.dao.ProfileDAOImp;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.log.Logger;

import java.util.Locale;

/**
 * It is an utility service class.
 */
public class UtilityServiceImpl extends ServiceBase implements UtilityService {

	/**
	 * Busy flags for each operation, shared by every instance; a method sets its flag on entry and
	 * clears it in finally. getBaseURL and getTermURL have separate flags.
	 */
	private static boolean checkVersionFlag = false;
	private static boolean isDeviceInUseFlag = false;
	private static boolean getTermURLFlag = false;
	private static boolean getBaseURLFlag = false;

	/**
	 * Results of the last four-argument checkVersion; they are static so the async variant can
	 * read them on its thread after the call returns.
	 */
	private static boolean isMinorVersion = false;
	private static boolean requiresUpdate = false;
	private static LeapException versionMessage = null;

	public UtilityServiceImpl(){
		super(LocalizedStringBase.getInstance());
		// Because these fields are static, constructing any instance clears the stored version
		// results for every holder.
		isMinorVersion = false;
		requiresUpdate = false;
		versionMessage = null;
	};

	/**
	 * Check for the library version.
	 * 
	 * @throws LeapException
	 * 
	 */
	public void checkVersion(String accountCode, String applicationId, String applicationOrigin, String deviceModel) throws LeapException {

		Logger.log( 0, this, "checkVersion()" );
		// The busy check and the flag set sit outside the try, so a call rejected with 346 does
		// not run the finally; the flag stays owned by the call already running, whose finally
		// clears it.
		if(checkVersionFlag){
			throw processException( 346 );
		} else {
			checkVersionFlag = true;
		}
		try {

			// A null or empty account code is rejected before format validation, so it gets 313
			// rather than 311.
			if(accountCode == null || accountCode.length() == 0){
				throw processException( 313 );
			}
			
			if(!Validator.isValidAccountCode(accountCode)){
				throw processException( 311 );
			}
			
			// Check if network is reachable
			if(!DeviceConnection.networkReachable()) {
				throw processException( 318 );
			}

			// An empty language from the factory falls back to the JVM default locale's language,
			// which is then sent with the version request.
			String userLanguage = MobileLibraryFactory.getInstance().getLanguage();
			// ask for the system property if it is not set.
			if(userLanguage.equals("")) userLanguage = Locale.getDefault().getLanguage();
			//	CheckVersion for Global Addressing Service
			LCApplicationVersionVO vo = CommunicationHubSync.getInstance().
				getLCGlobalAddressingService().checkVersion(accountCode, applicationId, applicationOrigin, deviceModel, userLanguage);

			//	Nos ubicamos en Director y obtenemos el Gestor con el identificador de la Libreria
			MobileLibraryManager director = MobileLibraryFactory.getInstance();	
			// The local version is an Integer that is unboxed in the comparison; the server's
			// currentVersion must parse as an int, and a NumberFormatException ends up wrapped
			// with code 0.
			Integer appLocalVersion = director.getApplicationVersion();
			int appLastVersion = Integer.parseInt( vo.currentVersion );
			// versionMessage is cleared first so an earlier description cannot carry over. A
			// non-empty updateDescription is stored in a code-331 LeapException that is handed to
			// the delegate, not thrown.
			versionMessage = null;
			if(vo.updateDescription != null && vo.updateDescription.length() > 0 ) {
				// keep the update description as a message for the delegate
				LeapException leapException = processException( 331 );
				leapException.description = vo.updateDescription;
				versionMessage = leapException;
			};
			// Example: local 3, server "5" and updateRequired true give isMinorVersion and
			// requiresUpdate both true. Local 5 and server "5" leave both false even when
			// updateRequired is true, because requiresUpdate needs isMinorVersion.
			isMinorVersion = false;
			requiresUpdate = false;
			if( appLocalVersion < appLastVersion ) {
				isMinorVersion = true;
			}
			if(isMinorVersion && vo.updateRequired) {
				requiresUpdate = true;
			}
			
		} catch(LeapException leapException) {
			Logger.log( 1, this, leapException.toString() );
			// Code 331 is rethrown unchanged, bypassing processException; every other
			// LeapException goes through it.
			if(leapException.code == 331) throw leapException;
			throw processException( leapException );
		}  catch(Exception exception) {
			LeapException leapException = processException( 0 );
			leapException.exception = exception;
			Logger.log( 1, this, leapException.toString() );
			throw processException( leapException );
		} finally {
			// Runs on every exit, success included, so the next checkVersion is not rejected with
			// 346.
			checkVersionFlag = false;
		}
	}

	/**
	 * Check for the library version asynch.
	 */
	@Override
	public void checkVersion(final String accountCode, final String applicationId, final String applicationOrigin, final String deviceModel, final UtilityServiceDelegate delegate) {
		// Runs the synchronous check on a thread named "checkVersion", then passes the static
		// results that call stored to the success callback.
		new Thread("checkVersion") {
			
			public void run() {
				try {
					checkVersion(accountCode, applicationId, applicationOrigin, deviceModel);
					try{
						delegate.checkVersionSuccessfulILocalVersionIsMinor(isMinorVersion, requiresUpdate, versionMessage);
					}	catch(Exception exception){
						Logger.log( 1, this, exception.toString() );
					}
				} catch(LeapException leapException) {
					LeapError leapError = new LeapError(leapException);
					try {
						delegate.checkVersionFailed(leapError);
					}	catch(Exception exception){
						Logger.log( 1, this, exception.toString() );
					}
				}
			}
		}.start();
	}


	/**
	 * Check for the library version synch.
	 * Deprecated. Do not use it.
	 */
	@Override
	@Deprecated
	public void checkVersion() throws LeapException {
		// Uses the same busy guard and 346 rejection as the four-argument checkVersion, but does
		// not log its entry. It sends null account, application and device values together with
		// the default locale's language.
		if( checkVersionFlag ) {
			throw processException( 346 );
		} else {
			checkVersionFlag = true;
		}
		try {
			//	Verificamos la disponibilidad de red
			if(!DeviceConnection.networkReachable()) {
				throw processException( 318 );
			}
			//	Consultamos la version actual de la aplicacion
			LCApplicationVersionVO vo = CommunicationHubSync.getInstance().
					getLCGlobalAddressingService().checkVersion( null, null, null, null, Locale.getDefault().getLanguage());

			//	Nos ubicamos en Director y obtenemos el Gestor con el identificador de la Libreria
			MobileLibraryManager director = MobileLibraryFactory.getInstance();
			Integer appVersionLocal = director.getApplicationVersion();
			int appVVO = Integer.parseInt( vo.currentVersion );
			// An outdated version that must be updated is thrown as a code-331 exception carrying
			// the description. Example: local 3 and server "5" throw when updateRequired is true
			// and return normally when it is false. No static result fields are set here.
			if( appVersionLocal < appVVO && vo.updateRequired ) {
				LeapException leapException = processException( 331 );
				leapException.description = vo.updateDescription;
				throw leapException;
			};
			
		} catch(LeapException leapException) {
			Logger.log( 1, this, leapException.toString() );
			if(leapException.code == 331) throw leapException;
			throw processException( leapException );

		}  catch(Exception exception) {
			LeapException leapException = processException( 0 );
			leapException.exception = exception;
			Logger.log( 1, this, leapException.toString() );
			throw processException( leapException );
		} finally {
			checkVersionFlag = false;
		}
	}

	/**
	 * Returns the base URL synch.
	 * 
	 * @throws LeapException
	 * 
	 * @return String
	 */
	public String getBaseURL() throws LeapException {
		Logger.log( 0, this, "getBaseURL()" );
		// Rejected with 337 while another getBaseURL is running; getTermURL also uses 337 but
		// keeps its own flag, so the two can run together.
		if(getBaseURLFlag){
			throw processException( 337 );
		} else {
			getBaseURLFlag = true;
		}
		try {
			//	Verificamos la disponibilidad de la red
			if( !DeviceConnection.networkReachable() ) {
				throw processException( 318 );
			}
			//	Obtenemos la URL de la libreria

			String returnURL = CommunicationHubSync.getInstance().
					getLCRegistrationnService().getBaseURL();
			
			// Returning inside the try still runs the finally, so the flag is cleared before the
			// caller receives the URL.
			return returnURL;
			
		} catch(LeapException leapException) {
			Logger.log( 1, this, leapException.toString() );
			throw processException( leapException );
		}  catch(Exception exception) {
			LeapException leapException = processException( 0 );
			leapException.exception = exception;
			Logger.log( 1, this, leapException.toString() );
			throw processException( leapException );
		} finally {
			getBaseURLFlag = false;
		}
	}

	/**
	 * Returns the base URL asynch.
	 */
	@Override
	public void getBaseURL(final UtilityServiceDelegate delegate) {
		// Runs getBaseURL on a new thread and passes the URL or the error to the delegate's
		// getTermsURLSuccessful or getTermsURLFailed callbacks.
		new Thread("getBaseURL") {
			public void run() {
				try {
					String url = getBaseURL();
					try{
						delegate.getTermsURLSuccessful(url);
					}	catch(Exception exception){
						Logger.log( 1, this, exception.toString() );
					}
				} catch(LeapException leapException) {
					LeapError leapError = new LeapError(leapException);
					try {
						delegate.getTermsURLFailed(leapError);
					}	catch(Exception exception){
						Logger.log( 1, this, exception.toString() );
					}
				}
			}
		}.start();
	}

	@Override
	public SubscriberInfoVO getLastSubscriberLoggedIn() {
		Logger.log( 0, this, "getLastSubscriberLoggedIn()");
		Profile profile = null;
		SubscriberInfoVO vo = null;
		try {
			// Reads the name stored under "currentSubscriber" in the "Session" shared preferences
			// (mode 0 is private) and looks it up through ProfileDAOImp; the name is null when
			// nothing was stored.
			String lastSubscriberName = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session", 0).getString("currentSubscriber", null);
			ProfileDAO profileDAO = new ProfileDAOImp();
			profile = profileDAO.find(lastSubscriberName);
		} catch (DataAccessException e) {
			Logger.log( 1, this, e.toString());
		}
		// A missing profile also yields null, so callers must handle a null result.
		if(profile != null){
			vo = profile.toSubscriberInfoVO();
		}
		return vo;
	}

	/**
	 * Return the terms and conditions URL synch.
	 * 
	 * @throws LeapException
	 * 
	 * @return String URL
	 */
	public String getTermURL() throws LeapException {
		Logger.log( 0, this, "getTermURL()" );
		if(getTermURLFlag){
			throw processException( 337 );
		} else {
			getTermURLFlag = true;
		}
		try {
			// Check if network is reachable
			if( !DeviceConnection.networkReachable() ) {
				throw processException( 318 );
			}

			// The language is chosen as in checkVersion, with an empty value falling back to the
			// default locale, and is passed to getTermsURL.
			String userLanguage = MobileLibraryFactory.getInstance().getLanguage();
			// ask for the system property if it is not set.
			if(userLanguage.equals("")) userLanguage = Locale.getDefault().getLanguage();
	
			String returnURL = CommunicationHubSync.getInstance().
					getLCRegistrationnService().getTermsURL(userLanguage);
			
			return returnURL;
			
		} catch(LeapException leapException) {
			Logger.log( 1, this, leapException.toString() );
			throw processException( leapException );
		}  catch(Exception exception) {
			LeapException leapException = processException( 0 );
			leapException.exception = exception;
			Logger.log( 1, this, leapException.toString() );
			throw processException( leapException );
		} finally {
			getTermURLFlag = false;
		}
	}

	/**
	 * Return the terms and conditions URL asynch.
	 */
	@Override
	public void getTermURL(final UtilityServiceDelegate delegate) {
		// Runs getTermURL on a new thread and reports through the terms URL callbacks; callback
		// exceptions are only logged.
		new Thread("getTermURL") {
			public void run() {
				try {
					String url = getTermURL();
					try{
						delegate.getTermsURLSuccessful(url);
					}	catch(Exception exception){
						Logger.log( 1, this, exception.toString() );
					}
				} catch(LeapException leapException) {
					LeapError leapError = new LeapError(leapException);
					try {
						delegate.getTermsURLFailed(leapError);
					}	catch(Exception exception){
						Logger.log( 1, this, exception.toString() );
					}
				}
			}
		}.start();
	}

	/**
	 * Returns true if another user is logged in with the same device synch.
	 * 
	 * @throws LeapException
	 * 
	 * @return boolean
	 */
	public boolean isDeviceInUse() throws LeapException {
		Logger.log( 0, this, "isDeviceInUse()" );
		// Rejected with 347 while another isDeviceInUse call holds the flag; as in the other
		// guarded methods, the rejection happens before the try, so it does not clear the flag.
		if( isDeviceInUseFlag ){
			throw processException( 347 );
		} else {
			isDeviceInUseFlag = true;
		}
		try {
			//	Verificamos la disponibilidad de la red
			if( !DeviceConnection.networkReachable() ) {
				throw processException( 318 );
			}
			//	Verificamos si hay otro usuario en el dispositivo
			boolean deviceUsed = CommunicationHubSync.getInstance().getLCRegistrationnService().isDeviceInUse();

			// The returned boolean comes straight from the registration service; false is a normal
			// answer, and failures throw instead.
			return deviceUsed;
			
		} catch(LeapException leapException) {
			Logger.log( 1, this, leapException.toString() );
			throw processException( leapException );
		}  catch(Exception exception) {
			LeapException leapException = processException( 0 );
			leapException.exception = exception;
			Logger.log( 1, this, leapException.toString() );
			throw processException( leapException );
		} finally {
			isDeviceInUseFlag = false;
		}
	}

	/**
	 * Returns true if another user is logged in with the same device asynch.
	 */
	@Override
	public void isDeviceInUse(final UtilityServiceDelegate delegate) {
		// Runs isDeviceInUse on a new thread and forwards the boolean or a LeapError to the
		// delegate.
		new Thread("isDeviceInUse") {
			public void run() {
				try {
					boolean isDeviceInUse = isDeviceInUse();
					try{
						delegate.isDeviceInUseSuccessful(isDeviceInUse);
					}	catch(Exception exception){
						Logger.log( 1, this, exception.toString() );
					}
				} catch(LeapException leapException) {
					LeapError leapError = new LeapError(leapException);
					try{
						delegate.isDeviceInUseFailed(leapError);
					}	catch(Exception exception){
						Logger.log( 1, this, exception.toString() );
					}
				}
			}
		}.start();
	}

	/**
	 * Has no network check, busy flag, logging or exception wrapping, so anything thrown by the
	 * registration service reaches the caller directly.
	 */
	@Override
	public void registerPushToken(String pushToken) throws LeapException {
		CommunicationHubSync.getInstance().getLCRegistrationnService().registerPushToken(pushToken);
	}

	@Override
	public void registerPushToken(final String pushToken, final UtilityServiceDelegate delegate) {
		// Runs the registration on a new thread and calls registerPushTokenSuccesful or
		// registerPushTokenFailed; only a LeapException reaches the failure callback.
		new Thread("isDeviceInUse") {
			public void run() {
				try {
					registerPushToken(pushToken);
					try{
						delegate.registerPushTokenSuccesful();
					}	catch(Exception exception){
						Logger.log( 1, this, exception.toString() );
					}
				} catch(LeapException leapException) {
					LeapError leapError = new LeapError(leapException);
					try{
						delegate.registerPushTokenFailed(leapError);
					}	catch(Exception exception){
						Logger.log( 1, this, exception.toString() );
					}
				}
			}
		}.start();
	}


}
