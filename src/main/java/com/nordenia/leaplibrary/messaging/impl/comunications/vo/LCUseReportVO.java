/*
 * Acts as a report entry with no data: toJSON always returns a new empty object, and fromJSON
 * reads nothing.
 */
package com.nordenia.leaplibrary.messaging.impl.comunications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCUseReportVO implements JSONAble {

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		
		return json;
	}

	@Override
	public void fromJSON(JSONObject o) throws JSONException {
		
	}

}
