/*
 * Value object for one message shown to a user. XStream maps it to a MessageForUser element and
 * writes its four string fields as the attributes PostedAt, IssuingEntity, MessageText and
 * AdditionalData. Getters and setters pass values through unchanged.
 */
package com.nordenia.leaplibrary.messaging.api.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * 
 * Keeps values from messages for the user
 *
 */
@XStreamAlias("MessageForUser")
public class MessageForUserVO {
	
	@XStreamAlias("PostedAt")
	@XStreamAsAttribute
	private String postedAt;
	
	@XStreamAlias("IssuingEntity")
	@XStreamAsAttribute
	private String issuingEntity;
	
	@XStreamAlias("MessageText")
	@XStreamAsAttribute
	private String messageText;
	
	@XStreamAlias("AdditionalData")
	@XStreamAsAttribute
	private String additionalData;
	
	/**
	 * All fields start as empty strings, so getters return "" rather than null until a setter
	 * runs.
	 */
	public MessageForUserVO (){
		postedAt = "";
		issuingEntity = "";
		messageText = "";
		additionalData = "";
	}
	
	public void setPostedAt(String postedAt) {
		this.postedAt = postedAt;
	}
	public String getPostedAt() {
		return postedAt;
	}
	public void setIssuingEntity(String issuingEntity) {
		this.issuingEntity = issuingEntity;
	}
	public String getIssuingEntity() {
		return issuingEntity;
	}
	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}
	public String getMessageText() {
		return messageText;
	}
	public void setAdditionalData(String additionalData) {
		this.additionalData = additionalData;
	}
	public String getAdditionalData() {
		return additionalData;
	}

}
