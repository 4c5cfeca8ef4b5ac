/*
 * Contract for reading the cached push registration id of the current subscriber.
 */
package com.nordenia.stencil.lib.core.push;

import com.nordenia.leaplibrary.commons.error.LeapException;

public interface PushService {
	String getRegistrationId() throws LeapException;
}
