package com.nordenia.leaplibrary.messaging.api.vo;

/**
 * Request of the messages of a type not taken yet.
 */
public class NonTakenMessagesRequestVO {

	private String messageType;
	private int take;

	public NonTakenMessagesRequestVO () {
		messageType = "";
		take = 0;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	public String getMessageType() {
		return messageType;
	}
	/**
	 * @param take the number of messages to take
	 */
	public void setTake(int take) {
		this.take = take;
	}
	public int getTake() {
		return take;
	}
}
