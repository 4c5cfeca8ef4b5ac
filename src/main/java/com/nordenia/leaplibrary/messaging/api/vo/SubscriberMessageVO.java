/*
 * Holds an outgoing message built by the caller before it is sent to the communications layer
 * through toLCVO. The content body is stored in Base64: setContent encodes text or bytes,
 * getContent and getContentBytes decode, and toLCVO forwards the encoded form. The other fields
 * are pass-through properties copied one to one into the LCSubscriberMessageVO.
 * MessagingServiceDelegate echoes the object back in the sendMessage callbacks.
 */
package com.nordenia.leaplibrary.messaging.api.vo;

import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCSubscriberMessageVO;

import java.util.Date;

import org.bouncycastle.util.encoders.Base64;

/**
 * Keeps LibraryClient's messages to be delivered to communications later on
 * 
 *
 */
public class SubscriberMessageVO {

	private String id;
	private String messageType;
	/**
	 * Stored in Base64, except that null and empty are kept unchanged.
	 */
	private String content;
	private String priority;
	private Date postedAt;
	private int ttl;
	private boolean isEncrypted;
	private boolean isSigned;
	private String cypher;
	private String padOffSet;
	private String messageEncoding;
	
	/**
	 * postedAt starts null, the strings empty and the flags false; unlike StagedMessageVO there is
	 * no note or taken field.
	 */
	public SubscriberMessageVO () {
		id = "";
		messageType = "";
		content = "";
		priority = "";
		postedAt = null;
		ttl = 0;
		isEncrypted = false;
		isSigned = false;
		cypher = "";
		padOffSet = "";
		messageEncoding = "";
		
	}
	
	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	public String getMessageType() {
		return messageType;
	}
	/**
	 * Null and empty are stored as given; other text is encoded from its platform-default-charset
	 * bytes, so "hi" is stored as "aGk=".
	 */
	public void setContent(String content) {
		if (content == null || content.length() == 0) {
			this.content = content;
		} else {
			byte encodedContents[] = Base64.encode(content.getBytes());
			this.content = new String(encodedContents);
		}
	}
	
	/**
	 * An empty array encodes to an empty string, which getContentBytes then returns as an empty
	 * array.
	 */
	public void setContent (byte[] content) {
	      byte encodedContents[] = Base64.encode(content);
          this.content = new String(encodedContents);
	}
	
	/**
	 * Inverse of setContent(String): decodes the Base64 and rebuilds the text with the default
	 * charset, passing null or empty through.
	 */
	public String getContent() {
		if (content == null || content.length() == 0) {
			return content;
		}
		
		byte decodedContents[] = Base64.decode(content.getBytes());
		return new String(decodedContents);
	}
	
	public byte[] getContentBytes () {
		
		if (content == null || content.length() == 0) {
			// Null gives null and an empty body gives an empty array, unlike
			// StagedMessageVO.getMessageBytes, which returns null for both.
			return content == null ? null : content.getBytes();
		}
		
		byte decodedTemp[] = Base64.decode(content.getBytes());
		return decodedTemp;
	}
	
	public void setPriority(String priority) {
		this.priority = priority;
	}
	public String getPriority() {
		return priority;
	}
	public void setPostedAt(Date postedAt) {
		this.postedAt = postedAt;
	}
	public Date getPostedAt() {
		return postedAt;
	}
	public void setTtl(int ttl) {
		this.ttl = ttl;
	}
	public int getTtl() {
		return ttl;
	}
	public void setIsEncrypted(boolean isEncrypted) {
		this.isEncrypted = isEncrypted;
	}
	public boolean isIsEncrypted() {
		return isEncrypted;
	}
	public void setIsSigned(boolean isSigned) {
		this.isSigned = isSigned;
	}
	public boolean isIsSigned() {
		return isSigned;
	}
	public void setCypher(String cypher) {
		this.cypher = cypher;
	}
	public String getCypher() {
		return cypher;
	}
	public void setPadOffSet(String padOffSet) {
		this.padOffSet = padOffSet;
	}
	public String getPadOffSet() {
		return padOffSet;
	}
	public void setMessageEncoding(String messageEncoding) {
		this.messageEncoding = messageEncoding;
	}
	public String getMessageEncoding() {
		return messageEncoding;
	}

	/**
	 * Returns as LC:Library Client data format (serving to communications)
	 * 
	 * @return LCSubscriberMessageVO
	 */
	public LCSubscriberMessageVO toLCVO () {
		
		// A new LC object is built on each call, and all eleven fields are copied into it.
		LCSubscriberMessageVO lcSubscriberMessageVO = new LCSubscriberMessageVO();
		lcSubscriberMessageVO.setId(this.id);
		lcSubscriberMessageVO.setMessageType(this.messageType);
		// The Base64 form held in content is passed, not the decoded text from getContent, so the
		// receiver gets the encoded body.
		lcSubscriberMessageVO.setMensaje(this.content);
		lcSubscriberMessageVO.setPriority(this.priority);
		lcSubscriberMessageVO.setPostedAt(this.postedAt);
		lcSubscriberMessageVO.setTtl(this.ttl);
		lcSubscriberMessageVO.setEncrypted(this.isEncrypted);
		lcSubscriberMessageVO.setSigned(this.isSigned);
		lcSubscriberMessageVO.setCypher(this.cypher);
		lcSubscriberMessageVO.setPadOffSet(this.padOffSet);
		lcSubscriberMessageVO.setMessageEncoding(this.messageEncoding);
		
		return lcSubscriberMessageVO;
	}
}
