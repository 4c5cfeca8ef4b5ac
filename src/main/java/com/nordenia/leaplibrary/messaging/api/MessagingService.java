/*
 * Gateway messaging operations, each offered twice: a blocking form that returns the result or
 * throws LeapException, and an asynchronous form taking a MessagingServiceDelegate that returns at
 * once. The operations are sending a subscriber message, listing staged message ids, fetching
 * staged messages in bulk or by id, and fetching a page of messages not yet taken.
 */
package com.nordenia.leaplibrary.messaging.api;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.messaging.api.delegates.MessagingServiceDelegate;
import com.nordenia.leaplibrary.messaging.api.vo.NonTakenMessagesRequestVO;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageIdVOList;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessagePageVO;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageRequestVO;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVOList;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;

/**
 * Messages between the subscriber and the platform's gateway.
 * The asynchronous calls return the id of the request, which the delegate receives.
 */
public interface MessagingService {

	/**
	 * Blocking send; the result is the staged form of the message that was sent.
	 */
	public StagedMessageVO sendMessage(SubscriberMessageVO subscriberMessage) throws LeapException;

	/**
	 * Returns ids only; retrieveMessages takes the same kind of request and returns the full
	 * messages.
	 */
	public StagedMessageIdVOList retrieveMessageList(StagedMessageRequestVO messageRequest) throws LeapException;

	public StagedMessageVOList retrieveMessages(StagedMessageRequestVO messageRequest) throws LeapException;

	public StagedMessageVO retrieveMessage(String messageId) throws LeapException;

	/**
	 * The request gives the message type and how many to take; the answer comes back as one page.
	 */
	public StagedMessagePageVO retrieveNonTakenMessages(NonTakenMessagesRequestVO request) throws LeapException;

	/**
	 * Same operation as the blocking sendMessage; the outcome or error reaches the delegate
	 * instead of being returned or thrown.
	 */
	public String sendMessage(SubscriberMessageVO subscriberMessage, MessagingServiceDelegate delegate);

	public String retrieveMessageList(StagedMessageRequestVO messageRequest, MessagingServiceDelegate delegate);

	public String retrieveMessages(StagedMessageRequestVO messageRequest, MessagingServiceDelegate delegate);

	public String retrieveMessage(String messageId, MessagingServiceDelegate delegate);

	public String retrieveNonTakenMessages(NonTakenMessagesRequestVO request, MessagingServiceDelegate delegate);
}
