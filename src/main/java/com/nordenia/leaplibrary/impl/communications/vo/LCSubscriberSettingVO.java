/*
 * Holds one subscriber setting, a named and typed value tied to an application, and copies its
 * four fields to and from JSON keys of matching names.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCSubscriberSettingVO implements JSONAble {
	
	public String keyName;
	public String keyType;
	public String keyValue;
	public String application;

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jsonObject=new JSONObject();
		jsonObject.put("KeyName", this.keyName);
		jsonObject.put("KeyType", this.keyType);
		jsonObject.put("KeyValue", this.keyValue);
		jsonObject.put("Application", this.application);
		return jsonObject;
	}

	@Override
	public void fromJSON(JSONObject jsonObject) throws JSONException {
		// All four keys are required; getString throws JSONException when any of them is absent.
		this.keyName=jsonObject.getString("KeyName");
		this.keyType=jsonObject.getString("KeyType");
		this.keyValue=jsonObject.getString("KeyValue");
		this.application=jsonObject.getString("Application");
	}

}
