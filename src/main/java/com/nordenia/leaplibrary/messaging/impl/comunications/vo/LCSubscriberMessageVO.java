/*
 * Holds one subscriber message as a mutable bean and converts it to and from a JSONObject through
 * the JSONAble contract. toJSON writes every field under a capitalised key such as PADOffset or
 * TTL, putting JSONObject.NULL for null object fields so that each key is always present. fromJSON
 * reads the same keys back and overwrites every field. The posting date is passed through IsoDate
 * with the same argument, 3, in both directions, so toJSON output is the shape fromJSON expects.
 */
package com.nordenia.leaplibrary.messaging.impl.comunications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscriber message envelope
 * 
 */
public class LCSubscriberMessageVO implements JSONAble {

	/**
	 * String fields start as empty strings rather than null, so a new instance serializes empty
	 * strings, not JSON nulls, unless a setter stores null.
	 */
	private String id = "";
	private String accountCode = "";
	private String messageType = "";
	private String mensaje = "";
	private String priority = "";
	/**
	 * Defaults to the moment this object is constructed, not the moment it is sent.
	 */
	private Date postedAt = new Date();
	/**
	 * Stays zero until a setter or fromJSON changes it, and it is emitted as a number under TTL.
	 */
	private int ttl = 0;
	private boolean isEncrypted = false;
	private boolean isSigned = false;
	private String cypher = "";
	private String padOffSet = "";
	private String messageEncoding = "";
	
	
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAccountCode() {
		return accountCode;
	}

	public void setAccountCode(String accountCode) {
		this.accountCode = accountCode;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getMensaje() {
		return mensaje;
	}

	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public Date getPostedAt() {
		return postedAt;
	}

	public void setPostedAt(Date postedAt) {
		this.postedAt = postedAt;
	}

	public int getTtl() {
		return ttl;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	public boolean isEncrypted() {
		return isEncrypted;
	}

	public void setEncrypted(boolean isEncrypted) {
		this.isEncrypted = isEncrypted;
	}

	public boolean isSigned() {
		return isSigned;
	}

	public void setSigned(boolean isSigned) {
		this.isSigned = isSigned;
	}

	public String getCypher() {
		return cypher;
	}

	public void setCypher(String cypher) {
		this.cypher = cypher;
	}

	public String getPadOffSet() {
		return padOffSet;
	}

	public void setPadOffSet(String padOffSet) {
		this.padOffSet = padOffSet;
	}

	public String getMessageEncoding() {
		return messageEncoding;
	}

	public void setMessageEncoding(String messageEncoding) {
		this.messageEncoding = messageEncoding;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		// Null fields are written explicitly as JSONObject.NULL because putting a Java null
		// removes the key instead of recording it, and fromJSON needs every key present.
		if ( id == null)  json.put("Id", JSONObject.NULL);
		else json.put("Id", id);
		if ( accountCode == null)  json.put("AccountCode", JSONObject.NULL);
		else json.put("AccountCode", accountCode);
		if ( messageType == null)  json.put("MessageType", JSONObject.NULL);
		else json.put("MessageType", messageType);
		if ( messageEncoding == null)  json.put("MessageEncoding", JSONObject.NULL);
		else json.put("MessageEncoding", messageEncoding);
		if ( mensaje == null)  json.put("Mensaje", JSONObject.NULL);
		else json.put("Mensaje", new String(mensaje));
		if ( priority == null)  json.put("Priority", JSONObject.NULL);
		else json.put("Priority", priority);
		if ( postedAt == null)  json.put("PostedAt", JSONObject.NULL);
		else json.put("PostedAt", IsoDate.dateToString(postedAt, 3));
		// Primitive fields can't be null, so they are written directly.
		json.put("TTL", ttl);
		json.put("IsEncrypted", isEncrypted);
		json.put("IsSigned", isSigned);
		if ( cypher == null)  json.put("Cypher", JSONObject.NULL);
		else json.put("Cypher", cypher);
		if ( padOffSet == null)  json.put("PADOffset", JSONObject.NULL);
		else json.put("PADOffset", padOffSet);
		return json;
	}

	@Override
	public void fromJSON(JSONObject object) throws JSONException {
		// Each key is read with a required getter, so a missing key, or a wrong type for getInt or
		// getBoolean, throws JSONException. Fields assigned before the failing key keep their new
		// values.
		this.id = object.getString("Id");
		this.accountCode = object.getString("AccountCode");
		this.messageType = object.getString("MessageType");
		this.mensaje = object.getString("Mensaje");
		this.priority = object.getString("Priority");
		this.postedAt = IsoDate.stringToDate(object.getString("PostedAt"), 3);
		this.ttl = object.getInt("TTL");
		this.isEncrypted = object.getBoolean("IsEncrypted");
		this.isSigned = object.getBoolean("IsSigned");
		this.cypher = object.getString("Cypher");	
		this.padOffSet = object.getString("PADOffset");
		this.messageEncoding = object.getString("MessageEncoding");
	}
	
	
}
