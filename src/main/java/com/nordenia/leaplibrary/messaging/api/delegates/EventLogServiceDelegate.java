/*
 * Callback contract reporting whether an event-log report action succeeded, or failed with a
 * LeapError.
 */
package com.nordenia.leaplibrary.messaging.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;

public interface EventLogServiceDelegate {
	public void sendReportActionSuccessful ();
	public void sendReportActionFailed (LeapError leapError);
}
