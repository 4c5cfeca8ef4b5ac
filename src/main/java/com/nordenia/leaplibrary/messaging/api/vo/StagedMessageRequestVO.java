/*
 * Request holding a message type and a last-synchronisation time, which toLCVO turns into the
 * communications-layer LCStagedMessageRequestVO. MessagingServiceDelegate echoes it back in the
 * retrieveMessageList and retrieveMessages callbacks.
 */
package com.nordenia.leaplibrary.messaging.api.vo;

import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCStagedMessageRequestVO;

import java.util.Date;

/**
 * Keeps Messages's values to be delivered to communications
 * 
 *
 */
public class StagedMessageRequestVO {

	private String messageType;
	private Date lastSynchedAt;
	
	public StagedMessageRequestVO () {
		messageType = "";
		// lastSynchedAt stays null until set, and toLCVO passes that null along unchanged.
		lastSynchedAt = null;
	}
	
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	public String getMessageType() {
		return messageType;
	}
	public void setLastSynchedAt(Date lastSynchedAt) {
		this.lastSynchedAt = lastSynchedAt;
	}
	public Date getLastSynchedAt() {
		return lastSynchedAt;
	}
	
	/**
	 * Serving of Messages's values to be delivered to communications
	 * 
	 * @return LCStagedMessageRequestVO
	 */
	public LCStagedMessageRequestVO toLCVO () {
		// A new LC request is built on every call, so later setter calls on this object leave an
		// already returned request untouched.
		LCStagedMessageRequestVO request = new LCStagedMessageRequestVO ();
		request.setMessageType(messageType);
		request.setLastSynchedAt(lastSynchedAt);
		
		return request;
	}
}
