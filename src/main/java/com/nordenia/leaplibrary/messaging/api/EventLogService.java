package com.nordenia.leaplibrary.messaging.api;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.messaging.api.delegates.EventLogServiceDelegate;

import java.util.Date;

/**
 * Report actions on the messages, kept locally and sent to the gateway.
 */
public interface EventLogService {

	public void registerReportEvent(String itemId, int actionId, Date itemCreation, Date actionMoment,
			String messageId, String applicationVersion) throws LeapException;

	public void sendReportAction() throws LeapException;

	public void sendReportEvents(EventLogServiceDelegate delegate);
}
