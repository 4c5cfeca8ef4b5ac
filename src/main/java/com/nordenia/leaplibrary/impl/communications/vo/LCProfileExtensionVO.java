/*
 * Holds one profile extension entry: a key name, type and value, scoped by an application and an
 * account code. It converts all five fields to and from JSON under capitalised keys that are the
 * same in both directions.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCProfileExtensionVO implements JSONAble {
	public String keyName;
	public String keyType;
	public String keyValue;
	public String application;
	public String accountCode;
	
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		// this. is only a style choice here; the values are the same public fields as above.
		json.put("KeyName", this.keyName);
		json.put("KeyType", this.keyType);
		json.put("KeyValue", this.keyValue);
		json.put("Application", this.application);
		json.put("AccountCode", this.accountCode);
		return json;
	}
	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		// All five keys are required. The first missing one throws JSONException, after which the
		// fields read so far keep their new values and the rest keep their old ones.
		this.keyName = json.getString("KeyName");
		this.keyType = json.getString("KeyType");
		this.keyValue = json.getString("KeyValue");
		this.application = json.getString("Application");
		this.accountCode = json.getString("AccountCode");
	}
}
