/*
 * Carries a new subscriber's device and application details plus an optional profile, and converts
 * them to and from a JSON object whose keys match the fields one to one; the profile is nested as
 * LCProfileVO's own JSON.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCSubscriberRegistrationVO implements JSONAble{
	
	public LCProfileVO newProfile;
	public String uid;
	public String deviceType;		
	public String vendor;
	public String model;
	public String os;
	public String osVersion;
	public String provider;
	public String applicationCode;
	public String leapCentralRegion;

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jsonObject= new JSONObject();
		// A null profile is written as JSONObject.NULL, so the NewProfile key is present in the
		// output either way.
		if(this.newProfile!=null){
			jsonObject.put("NewProfile", this.newProfile.toJSON());
		}else{
			jsonObject.put("NewProfile", JSONObject.NULL);
		}
		jsonObject.put("UID", this.uid);
		jsonObject.put("DeviceType", this.deviceType);
		jsonObject.put("Vendor", this.vendor);
		jsonObject.put("Model", this.model);
		jsonObject.put("OS", this.os);
		jsonObject.put("OsVersion", this.osVersion);
		jsonObject.put("Provider", this.provider);
		jsonObject.put("ApplicationCode", this.applicationCode);
		jsonObject.put("LeapCentralRegion", this.leapCentralRegion);
		return jsonObject;
	}

	@Override
	public void fromJSON(JSONObject jsonObject) throws JSONException {
		// When NewProfile is null or missing, newProfile keeps its previous value, which is null
		// on a fresh instance.
		if(!jsonObject.isNull("NewProfile")){
			this.newProfile=new LCProfileVO();
			newProfile.fromJSON(jsonObject.getJSONObject("NewProfile"));
		}
		// Each remaining key is required; getString throws JSONException at the first missing one,
		// after the earlier fields have already been set.
		this.uid=jsonObject.getString("UID");
		this.deviceType=jsonObject.getString("DeviceType");
		this.vendor=jsonObject.getString("Vendor");
		this.model=jsonObject.getString("Model");
		this.os=jsonObject.getString("OS");
		this.osVersion=jsonObject.getString("OsVersion");
		this.provider=jsonObject.getString("Provider");
		this.applicationCode=jsonObject.getString("ApplicationCode");
		this.leapCentralRegion=jsonObject.getString("LeapCentralRegion");
	}


}
