/*
 * Maps a login reply between JSON and public fields. fromJSON reads each key into a field, and
 * toJSON writes the same keys back. The nested profile is handed to LCProfileVO in both
 * directions.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCSubscriberLoginResponseVO implements JSONAble{
	
	public String subscriberId;
	public LCProfileVO profile;
	public String devicePassword;
	public String wipeComandId;

	@Override
	public void fromJSON(JSONObject jsonObject) throws JSONException {
		// SubscriberId and DevicePassword are required: getString throws JSONException if either
		// one is absent.
		this.subscriberId=jsonObject.getString("SubscriberId");
		// isNull is true for a missing key as well as for JSON null, so an absent Profile leaves a
		// null field instead of throwing.
		if(jsonObject.isNull("Profile")){
			this.profile=null;
		}else{
			this.profile=new LCProfileVO();
			this.profile.fromJSON(jsonObject.getJSONObject("Profile"));
		}
		this.devicePassword=jsonObject.getString("DevicePassword");
		if(jsonObject.isNull("WipeCommandId")){
			this.wipeComandId=null;
		}else{
			this.wipeComandId=jsonObject.getString("WipeCommandId");
		}	
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jsonObject= new JSONObject();
		jsonObject.put("SubscriberId", this.subscriberId);
		if(this.profile==null){
			jsonObject.put("Profile", JSONObject.NULL);
		}else{
			jsonObject.put("Profile", this.profile.toJSON());
		}
		jsonObject.put("DevicePassword", this.devicePassword);
		jsonObject.put("WipeCommandId", this.wipeComandId);
		return jsonObject;
	}

}
