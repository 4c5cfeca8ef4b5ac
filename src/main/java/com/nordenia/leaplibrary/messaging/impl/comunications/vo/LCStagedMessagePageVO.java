/*
 * Holds one page of staged messages and a Pending flag read from a JSON object.
 */
package com.nordenia.leaplibrary.messaging.impl.comunications.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class LCStagedMessagePageVO {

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

    public void fromJSON(JSONObject messageRequest) throws JSONException
    {
        // A new list replaces any previous one, and messages stays null until fromJSON or
        // setMessages runs. A missing "Messages" or "Pending" key throws JSONException.
        this.messages = new LCStagedMessageVOList();
        this.messages.fromJSON(messageRequest.getJSONArray("Messages"));
        this.pending = messageRequest.getBoolean("Pending");
    }

}
