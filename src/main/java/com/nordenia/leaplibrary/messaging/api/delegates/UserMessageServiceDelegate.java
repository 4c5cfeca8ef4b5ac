/*
 * Callback contract that delivers the messages addressed to a user as a MessageForUserVOList, or a
 * LeapError when fetching them fails.
 */
package com.nordenia.leaplibrary.messaging.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVOList;

public interface UserMessageServiceDelegate {

	public void getMessagesToUserSuccessful (MessageForUserVOList messages);
	
	public void getMessagesToUserFailed (LeapError leapError);
	
}
