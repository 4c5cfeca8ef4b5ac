/*
 * Callbacks for profile work: retrieving and updating the profile, changing the password, and
 * reading and updating the linked account profile, each with a success method and a LeapError
 * failure method.
 */
package com.nordenia.leaplibrary.api.delegates;

import com.nordenia.leaplibrary.api.vo.LinkedAccountProfileVO;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.impl.entities.Profile;

/**
 * The ProfileService delegate interface.
 * 
 *
 */
public interface ProfileServiceDelegate {
	
	void retrieveProfileSuccessful(Profile profile);
	void retrieveProfileFailed(LeapError error);
	
	void updateProfileSuccessful();
	void updateProfileFailed(LeapError error);
	
	void changePasswordSuccessful();
	void changePasswordFailed(LeapError error);
	
	/**
	 * Delivers the linked account profile as a LinkedAccountProfileVO.
	 */
	void getLinkedAccountProfileSuccessful(LinkedAccountProfileVO linkedAccountProfileVO);
	void getLinkedAccountProfileFailed(LeapError error);
	
	void updateLinkedAccountProfileSuccessful();
	void updateLinkedAccountProfileFailed(LeapError error);
}
