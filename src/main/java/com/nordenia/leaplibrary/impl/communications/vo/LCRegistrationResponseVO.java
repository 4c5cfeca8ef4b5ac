/*
 * Holds a subscriber ID and a device password returned by registration, and maps them to the keys
 * SubscriberId and DevicePassword in both directions.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCRegistrationResponseVO implements JSONAble {

	public String subscriberId;
	public String devicePassword;
	@Override
	public JSONObject toJSON() throws JSONException {
		 JSONObject json = new JSONObject();
		 json.put("SubscriberId", subscriberId);
		json.put("DevicePassword", devicePassword);
		return json;
	}
	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		// Both keys must be present, and a null field written by toJSON is left out of the object.
		this.subscriberId = json.getString("SubscriberId");
		this.devicePassword = json.getString("DevicePassword");
		
	}
	
}
