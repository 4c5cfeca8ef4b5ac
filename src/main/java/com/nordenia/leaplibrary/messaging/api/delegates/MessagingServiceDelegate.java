/*
 * Callback contract through which the messaging operations hand back their outcome. Five
 * operations each have a Successful and a Failed method: fetching one message, fetching a list of
 * message ids, fetching a list of messages, fetching a page of non-taken messages, and sending a
 * message. Every callback receives the arguments of the original call, such as the id and type or
 * the request and motive, next to either the result or a LeapError, so the receiver can tell which
 * call a result belongs to.
 */
package com.nordenia.leaplibrary.messaging.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.messaging.api.vo.NonTakenMessagesRequestVO;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageIdVOList;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessagePageVO;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageRequestVO;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVOList;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;

public interface MessagingServiceDelegate {
	
	void retrieveMessageSuccessful (String idMessage, String messageType, StagedMessageVO messageVO);
	void retrieveMessageListSuccessful (StagedMessageRequestVO request, String motive, StagedMessageIdVOList messageIdsVO);
	/**
	 * The page result carries the messages together with a pending flag, both filled by
	 * StagedMessagePageVO.fromLCVO.
	 */
	void retrieveNonTakenMessagesSuccessful (NonTakenMessagesRequestVO request, String motive, StagedMessagePageVO messagePageVO);
	void retrieveMessagesSuccessful (StagedMessageRequestVO request, String motive, StagedMessageVOList messageVO);
	void retrieveMessageFailed (String idMessage, String messageType, LeapError leapError);
	void retrieveMessageListFailed (StagedMessageRequestVO request, String motive, LeapError leapError);
	void retrieveMessagesFailed (StagedMessageRequestVO request, String motive, LeapError leapError);
	void retrieveNonTakenMessagesFailed (NonTakenMessagesRequestVO request, String motive, LeapError leapError);
	void sendMessageSuccessful (SubscriberMessageVO messageVO, String motive, StagedMessageVO stagedMessageVO);
	void sendMessageFailed (SubscriberMessageVO messageVO, String motive, LeapError leapError);
	
}
