/*
 * Fetches the messages addressed to the user, either blocking and throwing LeapException on
 * failure, or asynchronously with the results going to a UserMessageServiceDelegate.
 */
package com.nordenia.leaplibrary.messaging.api;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.messaging.api.delegates.UserMessageServiceDelegate;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVOList;

/**
 * Messages the platform addresses to the user.
 */
public interface UserMessageService {

	public MessageForUserVOList getMessagesToUser() throws LeapException;

	/**
	 * Returns nothing; the list reaches the delegate.
	 */
	public void getMessagesToUser(UserMessageServiceDelegate delegate);
}
