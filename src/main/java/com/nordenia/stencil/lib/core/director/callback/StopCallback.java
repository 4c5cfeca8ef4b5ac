/*
 * Reports whether a stop request succeeded or failed with a library error.
 */
package com.nordenia.stencil.lib.core.director.callback;

import com.nordenia.leaplibrary.commons.error.LeapError;

public interface StopCallback {

	void stopSucessful();

	void stopFailed(LeapError error);

}
