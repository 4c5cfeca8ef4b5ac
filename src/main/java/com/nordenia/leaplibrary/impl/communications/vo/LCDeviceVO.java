/*
 * Describes a device by its identifier, type, vendor, model, operating system and version, and
 * provider, and converts these to and from JSON. Each field has its own key, such as UID, OS and
 * OSVersion, and the same keys are used in both directions.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCDeviceVO implements JSONAble {
	public String uid;
	public String deviceType;
	public String vendor;
	public String model;
	public String os;
	public String osVersion;
	public String provider;
	
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject res = new JSONObject();
		// Any field still null is not written, because put with a null value stores no entry.
		res.put("UID", uid);
		res.put("DeviceType", deviceType);
		res.put("Vendor", vendor);
		res.put("Model", model);
		res.put("OS", os);
		res.put("OSVersion", osVersion);
		res.put("Provider", provider);
		return res;
	}
	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		// All seven keys are required; the first missing one throws JSONException and leaves the
		// remaining fields as they were.
		this.uid = json.getString("UID");
		this.deviceType = json.getString("DeviceType");
		this.vendor = json.getString("Vendor");
		this.model = json.getString("Model");
		this.os = json.getString("OS");
		this.osVersion = json.getString("OSVersion");
		this.provider = json.getString("Provider");
	}
}
