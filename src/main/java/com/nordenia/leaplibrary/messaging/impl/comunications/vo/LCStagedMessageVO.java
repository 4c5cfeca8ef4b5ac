/*
 * Maps a staged message between Java fields and a JSON object with capitalised keys. The
 * no-argument constructor fills every field with an empty string, false, zero or the current time,
 * so a fresh object can be serialised at once. toJSON writes all thirteen fields and fromJSON
 * reads the same thirteen keys back, with PostedAt passed through IsoDate as a string.
 */
package com.nordenia.leaplibrary.messaging.impl.comunications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to model the staged message VO from Central.
 */
public class LCStagedMessageVO implements JSONAble {

	private String id;
	private String messageType;
	private String messageEncoding;
	private String mensaje;
	private String priority;
	private Date postedAt;
	/**
	 * Read and written as a JSON integer under "TTL"; a non-numeric value makes getInt throw in
	 * fromJSON.
	 */
	private int ttl;
	private boolean isEncrypted;
	private boolean isSigned;
	private String cypher;
	/**
	 * Kept as a string and stored under the key "PADOffset", whose capitalisation differs from the
	 * field name.
	 */
	private String padOffSet;
	private String messageNote;
	private boolean taken;
	
	public LCStagedMessageVO() {
		
		super();
		// Members initialization
		this.id = "";
		this.messageType = "";
		this.messageEncoding = "";
		this.mensaje = "";
		this.priority = "";
		// The default is the construction time, so a message that is never filled still serialises
		// a PostedAt value.
		this.postedAt = new Date();
		this.ttl = 0;
		this.isEncrypted = false;
		this.isSigned = false;
		this.cypher = "";
		this.padOffSet = "";
		this.messageNote = "";
		this.taken = false;
		
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getMessageType() {
		return messageType;
	}
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	public String getMessageEncoding() {
		return messageEncoding;
	}
	public void setMessageEncoding(String messageEncoding) {
		this.messageEncoding = messageEncoding;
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
	public String getMessageNote() {
		return messageNote;
	}
	public void setMessageNote(String messageNote) {
		this.messageNote = messageNote;
	}
	public boolean isTaken() {
		return taken;
	}
	public void setTaken(boolean taken) {
		this.taken = taken;
	}

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Key names must match those fromJSON reads, so a key renamed here also has to change
        // there for round trips to work.
        jsonObject.put("Id", this.id);
        jsonObject.put("MessageType", this.messageType);
        jsonObject.put("MessageEncoding", this.messageEncoding);
        jsonObject.put("Mensaje", this.mensaje);
        jsonObject.put("Priority",this.priority);
        // PostedAt uses IsoDate with argument 3 in both directions.
        jsonObject.put("PostedAt", IsoDate.dateToString(this.postedAt, 3));
        jsonObject.put("TTL", this.ttl);
        jsonObject.put("IsEncrypted", this.isEncrypted);
        jsonObject.put("IsSigned", this.isSigned);
        jsonObject.put("Cypher", this.cypher);
        jsonObject.put("PADOffset", this.padOffSet);
        jsonObject.put("MessageNote", this.messageNote);
        jsonObject.put("Taken", this.taken);
        return jsonObject;
    }
    
    @Override
    public void fromJSON(JSONObject jsonObject) throws JSONException
    {
        // All thirteen keys are required and read with strict getters; a missing or mistyped key
        // throws JSONException after the earlier fields were already overwritten, leaving the
        // object half updated.
        this.id = jsonObject.getString("Id");
        this.messageType = jsonObject.getString("MessageType");
        this.messageEncoding = jsonObject.getString("MessageEncoding");
        this.mensaje = jsonObject.getString("Mensaje");
        this.priority = jsonObject.getString("Priority");
        this.postedAt = IsoDate.stringToDate(jsonObject.getString("PostedAt"), 3);
        this.ttl = jsonObject.getInt("TTL");
        // getBoolean accepts a JSON boolean or the strings "true" and "false" in any case;
        // anything else throws.
        this.isEncrypted = jsonObject.getBoolean("IsEncrypted");
        this.isSigned = jsonObject.getBoolean("IsSigned");
        this.cypher = jsonObject.getString("Cypher");
        this.padOffSet = jsonObject.getString("PADOffset");
        this.messageNote = jsonObject.getString("MessageNote");
        this.taken = jsonObject.getBoolean("Taken");
    }

}
