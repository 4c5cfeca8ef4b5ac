package com.nordenia.leaplibrary.websocket.lfprotocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payload carried inside a Message. getName must return the tag that Message.getMessage matches
 * against "MC".
 */
public interface MessageClass
{
    public JSONObject toJSON() throws JSONException;
    public void fromJSON(JSONObject aJSONObject) throws JSONException;
    public String getName();
}
