/*
 * Callbacks for the profile service: reload and subscriber login hand back the resulting Profile
 * on success, update reports only completion, and every failure method receives a LeapError.
 */
package com.nordenia.leaplibrary.impl.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.impl.entities.Profile;

/**
 * The ProfileServiceImpl delegate interface.
 */
public interface ProfileServiceImpDelegate {

	void reloadProfileSuccessful(Profile profile);
	void reloadProfileFailed(LeapError error);

	void subscriberLoginSuccessful(Profile profile);
	void subscriberLoginFailed(LeapError error);

	void updateProfileSuccessful();
	void updateProfileFailed(LeapError error);
}
