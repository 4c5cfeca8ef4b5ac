/*
 * Holds a realm, a ring number and an expiry date, and converts them to and from JSON. The date
 * goes through IsoDate, which turns it into a string and back.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LCClearanceLevelVO implements JSONAble {

	 public String realm;
	 public int ring;
	 public Date expiresAt;
   	
	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		this.realm = json.getString("Realm");
		this.ring = json.getInt("Ring");
		// The same argument 3 is passed here and in toJSON, so a date string written by this class
		// uses the form that this line parses.
		this.expiresAt = IsoDate.stringToDate(json.getString("ExpiresAt"),3);
	}
	
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject res = new JSONObject();
		res.put("Realm", realm);
		// ring is an int, so it is always written, with 0 when it was never set.
		res.put("Ring", ring);
		res.put("ExpiresAt",IsoDate.dateToString(expiresAt,3));
		return res;
	}
}
