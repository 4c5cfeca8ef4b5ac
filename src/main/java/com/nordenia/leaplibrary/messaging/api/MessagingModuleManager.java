package com.nordenia.leaplibrary.messaging.api;

import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.commons.error.LeapException;

/**
 * Messaging Module Manager: gives the services of the messaging module.
 */
public interface MessagingModuleManager extends Module {

	public MessagingService getMessagingService() throws LeapException;

	public EventLogService getReportEventService() throws LeapException;

	public UserMessageService getUserMessageService() throws LeapException;
}
