/*
 * Declares platform utility calls. Each blocking form throws LeapException, and each is paired
 * with a void overload ending in a UtilityServiceDelegate, except the deprecated no-argument
 * checkVersion and getLastSubscriberLoggedIn.
 */
package com.nordenia.leaplibrary.api;

import com.nordenia.leaplibrary.api.delegates.UtilityServiceDelegate;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.commons.error.LeapException;

/**
 * Version check, platform urls, device and push registration.
 */
public interface UtilityService {

	void checkVersion(String accountCode, String applicationId, String applicationOrigin, String deviceModel)
			throws LeapException;

	void checkVersion(String accountCode, String applicationId, String applicationOrigin, String deviceModel,
			UtilityServiceDelegate delegate);

	/**
	 * Deprecated; the four-argument overloads pass the account, application id, origin and device
	 * model explicitly.
	 */
	@Deprecated
	void checkVersion() throws LeapException;

	String getBaseURL() throws LeapException;

	void getBaseURL(UtilityServiceDelegate delegate);

	String getTermURL() throws LeapException;

	void getTermURL(UtilityServiceDelegate delegate);

	boolean isDeviceInUse() throws LeapException;

	void isDeviceInUse(UtilityServiceDelegate delegate);

	void registerPushToken(String pushToken) throws LeapException;

	void registerPushToken(String pushToken, UtilityServiceDelegate delegate);

	/**
	 * The only call here that declares no LeapException and has no delegate form.
	 */
	SubscriberInfoVO getLastSubscriberLoggedIn();
}
