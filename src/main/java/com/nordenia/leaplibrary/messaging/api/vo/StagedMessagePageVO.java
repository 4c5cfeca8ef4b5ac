package com.nordenia.leaplibrary.messaging.api.vo;

import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCStagedMessagePageVO;
import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCStagedMessageVOList;

/**
 * 
 * Keeps the retrieval of messages to be returned to LibraryClient
 *
 */
public class StagedMessagePageVO {

	/**
	 * This holds the communications-layer list itself; its entries are not converted to
	 * StagedMessageVO.
	 */
	private LCStagedMessageVOList messages;
	private boolean pending;
	
	public LCStagedMessageVOList getMessages() {
		return messages;
	}
	public void setMessages(LCStagedMessageVOList messages) {
		this.messages = messages;
	}
	public boolean isPending() {
		return pending;
	}
	public void setPending(boolean pending) {
		this.pending = pending;
	}
	
	/**
	 * Serving data to be returned to LibraryClient
	 * 
	 * @param lcStagedMessagePageVO communications data
	 */
	public void fromLCVO (LCStagedMessagePageVO lcStagedMessagePageVO) {
		// The list is stored as the source returns it, without converting any entries.
		this.messages = lcStagedMessagePageVO.getMessages();
		this.pending = lcStagedMessagePageVO.isPending();
	}
	
	
	
}
