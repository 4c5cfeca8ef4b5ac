/*
 * Carries the account code, message type and last-sync time sent as "messageRequest", mapped to
 * the JSON keys AccountCode, MessageType and LastSynchedAt.
 */
package com.nordenia.leaplibrary.messaging.impl.comunications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LCStagedMessageRequestVO implements JSONAble {

	/**
	 * Fields start as empty strings and the construction time, so toJSON works on an object nobody
	 * has filled.
	 */
	private String accountCode = "";
	private String messageType = "";
	private Date lastSynchedAt = new Date();
	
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
	public Date getLastSynchedAt() {
		return lastSynchedAt;
	}
	public void setLastSynchedAt(Date lastSynchedAt) {
		this.lastSynchedAt = lastSynchedAt;
	}
	
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jObject = new JSONObject();
        jObject.put("AccountCode", this.accountCode);
        jObject.put("MessageType", this.messageType);
        // The date is written as a string through IsoDate, with the same format argument 3 that
        // fromJSON uses to read it back.
        jObject.put("LastSynchedAt", IsoDate.dateToString(this.lastSynchedAt, 3));
        return jObject;
	}

	@Override
	public void fromJSON(JSONObject jsonObject) throws JSONException {
        // Each key is required; fields are assigned in order, so a missing later key leaves the
        // earlier fields already overwritten.
        this.accountCode = jsonObject.getString("AccountCode");
        this.messageType = jsonObject.getString("MessageType");
        this.lastSynchedAt = IsoDate.stringToDate(jsonObject.getString("LastSynchedAt"), 3);
	}

}
