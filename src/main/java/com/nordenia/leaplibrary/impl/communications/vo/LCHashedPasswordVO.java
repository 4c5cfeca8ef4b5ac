/*
 * Holds a sequence number, a mask string and a hash string, and converts them to and from JSON
 * under the keys Sequence, Mask and Hash.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCHashedPasswordVO implements JSONAble {
	public int sequence;
	public String mask;
	public String hash;

	/**
	 * Starting the fields at 0 and empty strings means toJSON on a new instance writes all three
	 * keys instead of leaving the strings out.
	 */
	public LCHashedPasswordVO(){
		sequence = 0;
		mask="";
		hash = "";
	}
	
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json =new JSONObject();
		json.put("Sequence", this.sequence);
		json.put("Mask", this.mask);
		json.put("Hash", this.hash);
		
		return json;
	}
	
	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		// getInt also accepts a numeric string and throws if the value cannot be read as a number.
		this.sequence = json.getInt("Sequence");
		this.mask = json.getString("Mask");
		this.hash = json.getString("Hash");
	}

	
}
