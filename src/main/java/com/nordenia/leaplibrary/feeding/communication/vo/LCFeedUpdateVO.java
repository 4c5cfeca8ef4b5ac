/*
 * Holds one batch of feed entries and whether more remain, read either from an object with
 * "Remaining" and "Entries" keys or from a bare array, which counts as nothing remaining.
 */
package com.nordenia.leaplibrary.feeding.communication.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCFeedUpdateVO implements JSONAble {
	
	public LCFeedEntryVOList entries;
	
	public boolean remaining;

	
	@Override
	public JSONObject toJSON() throws JSONException {
		return null;
	}

	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		this.remaining = json.getBoolean("Remaining");
		this.entries = new LCFeedEntryVOList();
		this.entries.fromJSON(json.getJSONArray("Entries"));		
	}
	
	public void fromJSON(JSONArray json) throws JSONException {
		this.remaining = false;
		this.entries = new LCFeedEntryVOList();
		this.entries.fromJSON(json);		
	}

}
