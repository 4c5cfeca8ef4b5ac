/*
 * Reports a version check's outcome: an update (forced or not, with patch URL and message), no
 * update, or failure.
 */
package com.nordenia.stencil.lib.core.director.callback;

import com.nordenia.leaplibrary.commons.error.LeapError;

public interface CheckVersionCallback {

	void sendCheckVersionSuccessfulWithUpdate(boolean forceUpdate, String patchUrl, String updateMessage);

	void sendCheckVersionSuccessfulWithoutUpdate();

	void sendCheckVersionFailed(LeapError err);

}
