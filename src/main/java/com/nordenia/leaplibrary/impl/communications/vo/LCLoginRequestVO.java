/*
 * Holds an account code, email, PIN and application code for a login request and maps each one to
 * its own capitalised key, PIN among them, in both directions.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCLoginRequestVO implements JSONAble{

   public String accountCode;
   public String email;
   public String pin;
   public String applicationCode;
   
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		// The order of the puts has no effect on the JSON; only the key names matter.
		json.put("AccountCode", accountCode);
		json.put("ApplicationCode", applicationCode);
		json.put("Email", email);
		json.put("PIN", pin);
		return json;
	}
	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		// Every key is required, and a missing one throws JSONException partway through, leaving
		// the later fields unchanged.
		this.accountCode = json.getString("AccountCode");
		this.applicationCode = json.getString("ApplicationCode");
		this.email = json.getString("Email");
		this.pin = json.getString("PIN");
	}
   
   
}
