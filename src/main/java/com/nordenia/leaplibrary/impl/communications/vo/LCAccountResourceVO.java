/*
 * Holds one key resource (name, value, type and file name) and converts it to and from a JSON
 * object. toJSON and fromJSON use the same four capitalised keys, so the output of one can be read
 * back by the other.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCAccountResourceVO implements JSONAble {

   public String keyName;
   public String keyValue;
   public String keyType;
   public String fileName;
   
	@Override
	public JSONObject toJSON() throws JSONException {
		// JSONObject.put with a null value stores nothing for that key, so any field left null is
		// missing from the output.
		JSONObject res = new JSONObject();
		res.put("KeyName", keyName);
		res.put("KeyValue", keyValue);
		res.put("KeyType", keyType);
		res.put("FileName", fileName);
		return res;
	}
	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		// getString throws JSONException if a key is absent, so all four keys must be present in
		// the input.
		this.keyName = json.getString("KeyName");
		this.keyValue = json.getString("KeyValue");
		this.keyType = json.getString("KeyType");
		this.fileName = json.getString("FileName");
	}
	
}
