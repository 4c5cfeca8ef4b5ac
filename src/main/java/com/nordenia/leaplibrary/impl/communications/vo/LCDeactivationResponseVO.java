/*
 * Pairs an account code with a flag that says whether deactivation happened. The flag is stored
 * under the key DeActivated, and toJSON and fromJSON both use that spelling.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCDeactivationResponseVO implements JSONAble {
	public String accountCode;
	public boolean deactivated;
	
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject res = new JSONObject();
		res.put("AccountCode", accountCode);
		res.put("DeActivated", deactivated);
		return res;
	}
	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		this.accountCode = json.getString("AccountCode");
		// The key's spelling must match toJSON exactly, since JSON keys are case-sensitive.
		this.deactivated = json.getBoolean("DeActivated");
	}
}
