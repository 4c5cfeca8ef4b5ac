/*
 * Holds the current application version, an update description and a required-update flag, and
 * reads and writes them under the keys CurrentVersion, UpdateDescription and UpdateRequired.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCApplicationVersionVO implements JSONAble {
	public String currentVersion;
	public String updateDescription;
	public boolean updateRequired;
	
	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		// All three keys are required here; a missing key stops the read with JSONException, and
		// the fields assigned before it keep their new values.
		currentVersion = json.getString("CurrentVersion");
		updateDescription = json.getString("UpdateDescription");
		updateRequired = json.getBoolean("UpdateRequired");
	}
	
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject res = new JSONObject();
		res.put("CurrentVersion", currentVersion);
		res.put("UpdateDescription", updateDescription);
		// The primitive flag is always written, while a null version or description is left out of
		// the object.
		res.put("UpdateRequired", updateRequired);
		return res;
	}
}
