/*
 * Pairs an account code with a flag that says whether activation succeeded, under the keys
 * AccountCode and Activated. The same keys are used in both directions.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCActivationResponseVO implements JSONAble {

	public String accountCode;
	public boolean activated;
	
	@Override
	public JSONObject toJSON() throws JSONException {
		 JSONObject json = new JSONObject();
		json.put("AccountCode", accountCode);
		json.put("Activated", activated);
		return json;
	}
	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		this.accountCode = json.getString("AccountCode");
		// getBoolean takes a JSON boolean or the strings true or false in any case, and throws on
		// anything else.
		this.activated = json.getBoolean("Activated");
	}
	
}
