/*
 * Combines a subscriber ID, an optional nested profile and a device password. The profile is
 * converted through its own toJSON and fromJSON, and a missing profile is shown as an explicit
 * JSON null.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCReloadProfileVO implements JSONAble {
	public String subscriberId;
	public LCProfileVO profile;
	public String devicePassword;
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject res = new JSONObject();
		res.put("SubscriberId", subscriberId);
		if(null==profile){
		  // JSONObject.NULL is put on purpose, because put with a plain null would drop the
		  // Profile key entirely.
		  res.put("Profile", JSONObject.NULL);
		}
		else{
		  res.put("Profile", profile.toJSON());
		}
		res.put("DevicePassword", devicePassword);
		return res;
	}
	
	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		this.subscriberId = json.getString("SubscriberId");
		// Resetting to null first stops a reused instance from keeping an earlier profile when the
		// input has none.
		this.profile = null;
		// isNull is true both for a missing key and for a JSON null, so either case leaves profile
		// null.
		if(!json.isNull("Profile")){
		  this.profile = new LCProfileVO();
		  this.profile.fromJSON(json.getJSONObject("Profile"));
		}
		
		this.devicePassword=json.getString("DevicePassword");
	}
}
