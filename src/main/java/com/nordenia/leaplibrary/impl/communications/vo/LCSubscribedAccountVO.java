/*
 * Holds a subscribed account's alias, code and active flag. The flag is read from and written to
 * the key Activated, even though the field is named active.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCSubscribedAccountVO implements JSONAble {

	public String alias;
	public String accountCode;
	public boolean active;
	
	@Override
	public JSONObject toJSON() throws JSONException {
		 JSONObject json = new JSONObject();
		 json.put("Alias", alias);
		 json.put("AccountCode", accountCode);
		 // The field active goes under the key Activated, and fromJSON reads the same key.
		 json.put("Activated",active);
		return json;
	}
	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		this.alias = json.getString("Alias");
		this.accountCode = json.getString("AccountCode");
		// getBoolean throws if Activated is missing or is not a boolean or a true or false string.
		this.active = json.getBoolean("Activated");
		
	}
}
