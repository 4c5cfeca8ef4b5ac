/*
 * Holds one staged message from the communications layer, filled field by field by fromLCVO and
 * read back through getters. The body is kept internally as Base64 text: setMessage encodes plain
 * text or bytes on the way in, and getMessage and getMessageBytes decode on the way out, while
 * fromLCVO stores the communications value as is. The remaining fields are plain pass-through
 * properties, and StagedMessageVOList builds one instance per LC message.
 */
package com.nordenia.leaplibrary.messaging.api.vo;

import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCStagedMessageVO;

import java.util.Date;

import org.bouncycastle.util.encoders.Base64;

/**
 * Keeps communications's messages ready to be served LibraryClient 
 * 
 *
 */
public class StagedMessageVO {
	private String id;
	private String messageType;
	private String messageEncoding;
	/**
	 * Holds the body in Base64 form, except that null and empty are stored unchanged.
	 */
	private String message;
	private String priority;
	private Date postedAt;
	private int ttl;
	private boolean isEncrypted;
	private boolean isSigned;
	private String cypher;
	private String padOffSet;
	private String messageNote;
	private boolean taken;
	
	/**
	 * postedAt starts null, the other strings start empty and the flags false, so an unset message
	 * reads as "" rather than null.
	 */
	public StagedMessageVO () {
		id = "";
		messageType = "";
		messageEncoding = "";
		message = "";
		priority = "";
		postedAt = null;
		ttl = 0;
		isEncrypted = false;
		isSigned = false;
		cypher = "";
		padOffSet = "";
		messageNote = "";
		taken = false;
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
	public void setMessageEncoding(String messageEncoding) {
		this.messageEncoding = messageEncoding;
	}
	public String getMessageEncoding() {
		return messageEncoding;
	}
	/**
	 * Null and empty text are stored untouched so getMessage returns them as given; any other text
	 * is turned into bytes with the platform default charset and Base64-encoded, e.g. "hi" becomes
	 * "aGk=".
	 */
	public void setMessage(String message) {
		
		if (message == null || message.length() == 0) {
			this.message = message;
		} else {
			byte encodedContents[] = Base64.encode(message.getBytes());
			this.message = new String(encodedContents);
		}

	}
	
	/**
	 * An empty array encodes to an empty string, which getMessageBytes later reports as null.
	 */
	public void setMessage (byte[] message) {
		byte encodedContents[] = Base64.encode(message);
		this.message = new String(encodedContents);
	}
	
	/**
	 * Decodes the stored Base64 and rebuilds text with the platform default charset, the inverse
	 * of setMessage(String); null or empty is returned as is.
	 */
	public String getMessage() {
		if (message == null || message.length() <= 0) {
			return message;
		}
		
		byte decodedContents[] = Base64.decode(message.getBytes());
		return new String(decodedContents);
	}
	
	/**
	 * Returns the raw decoded bytes for binary bodies; both a null and an empty body yield null
	 * rather than an empty array.
	 */
	public byte[] getMessageBytes () {

        if (message == null || message.length() <= 0) {
                return null;
        }
        
        byte decodedBytes[] = Base64.decode(message.getBytes());
        return decodedBytes;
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
	public void setMessageNote(String messageNote) {
		this.messageNote = messageNote;
	}
	public String getMessageNote() {
		return messageNote;
	}
	public void setTaken(boolean taken) {
		this.taken = taken;
	}
	public boolean isTaken() {
		return taken;
	};
	
	/**
	 * Serving data to be returned to LibraryClient
	 * 
	 * @param lcStagedMessageVO communications data
	 */
	public void fromLCVO (LCStagedMessageVO lcStagedMessageVO) {
		
		// All thirteen fields are overwritten, so nothing from an earlier state survives a call.
		this.id = lcStagedMessageVO.getId();
		this.messageType = lcStagedMessageVO.getMessageType();
		this.messageEncoding = lcStagedMessageVO.getMessageEncoding();
		// Copied as is, without the encoding setMessage applies, so getMessage and getMessageBytes
		// will Base64-decode whatever the communications layer supplied.
		this.message = lcStagedMessageVO.getMensaje();
		this.priority = lcStagedMessageVO.getPriority();
		this.postedAt = lcStagedMessageVO.getPostedAt();
		this.ttl = lcStagedMessageVO.getTtl();
		this.isEncrypted = lcStagedMessageVO.isEncrypted();
		this.isSigned = lcStagedMessageVO.isSigned();
		this.cypher = lcStagedMessageVO.getCypher();
		this.padOffSet = lcStagedMessageVO.getPadOffSet();
		this.messageNote = lcStagedMessageVO.getMessageNote();
		this.taken = lcStagedMessageVO.isTaken();
		
	}
}
