/*
 * Holds the account code and activation code for a deactivation request and maps them to the keys
 * AccountCode and ActivationCode in both directions.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCDeactivationRequestVO implements JSONAble {
	public String accountCode;
	public String activationCode;
	
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject res =  new JSONObject();
		res.put("AccountCode", accountCode);
		res.put("ActivationCode", activationCode);
		return res;
	}
	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		// Both keys must be present; getString throws JSONException for a missing key.
		this.accountCode = json.getString("AccountCode");
		this.activationCode = json.getString("ActivationCode");
	}
}
