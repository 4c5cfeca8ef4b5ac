/*
 * Declares profile calls for the logged subscriber: reading, updating, retrieving and reloading
 * the Profile, changing the PIN, listing profiles kept locally, and reading or updating the
 * per-account LinkedAccountProfileVO. getCurrentSubscriber and isLogged declare no exception,
 * while the other blocking forms throw LeapException. Only updateProfile, changePassword,
 * retrieveProfile, getLinkedAccountProfile and updateLinkedAccountProfile have void overloads
 * ending in a ProfileServiceDelegate.
 */
package com.nordenia.leaplibrary.api;

import com.nordenia.leaplibrary.api.delegates.ProfileServiceDelegate;
import com.nordenia.leaplibrary.api.vo.LinkedAccountProfileVO;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVOList;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;

/**
 * The profile of the logged subscriber and the profiles kept on the device.
 */
public interface ProfileService {

	Profile getCurrentProfile() throws LeapException;

	String getCurrentSubscriber();

	boolean isLogged();

	void logout() throws LeapException;

	void updateProfile(Profile profile) throws LeapException;

	/**
	 * Takes the new PIN twice, as newPin and confirmPin, and has no parameter for the current PIN.
	 */
	void changePassword(String newPin, String confirmPin) throws LeapException;

	Profile retrieveProfile() throws LeapException;

	Profile reloadProfile(String email, String pin) throws LeapException;

	SubscriberInfoVOList localProfileEmailList() throws LeapException;

	LinkedAccountProfileVO getLinkedAccountProfile(String accountCode) throws LeapException;

	void updateLinkedAccountProfile(LinkedAccountProfileVO linkedAccountProfileVO, String accountCode)
			throws LeapException;

	void updateProfile(Profile profile, ProfileServiceDelegate delegate);

	void changePassword(String newPin, String confirmPin, ProfileServiceDelegate delegate);

	void retrieveProfile(ProfileServiceDelegate delegate);

	void getLinkedAccountProfile(String accountCode, ProfileServiceDelegate delegate);

	void updateLinkedAccountProfile(LinkedAccountProfileVO linkedAccountProfileVO, String accountCode,
			ProfileServiceDelegate delegate);
}
