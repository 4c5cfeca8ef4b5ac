/*
 * Converts a feed's settings between public fields and a JSON object with capitalized keys, where
 * the optimized flag appears as "OptimizedStorage".
 */
package com.nordenia.leaplibrary.feeding.communication.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCFeedVO implements JSONAble {

	public boolean isManaged;

	public boolean downloadOnlyOnWiFi;

	public boolean optimized;

	public boolean downloadOnlyOnDemmand;

	public String name;

	public String description;

	public String version;

	public String id;

	public String feedType;

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Id", this.id);
		json.put("Name", this.name);
		json.put("Description", this.description);
		// IsManaged and OptimizedStorage are written as true whatever isManaged and optimized
		// hold.
		json.put("IsManaged", true);
		json.put("FeedType", this.feedType);
		json.put("Version", this.version);
		json.put("DownloadOnlyOnDemmand", this.downloadOnlyOnDemmand);
		json.put("DownloadOnlyOnWiFi", this.downloadOnlyOnWiFi);
		json.put("OptimizedStorage", true);
		return json;

	}

	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		this.id = json.getString("Id");
		this.name = json.getString("Name");
		this.description = json.getString("Description");
		// isManaged and optimized become true without reading any key, while the two boolean keys
		// that are read must be present or getBoolean throws JSONException.
		this.isManaged = true;
		this.feedType = json.getString("FeedType");
		this.version = json.getString("Version");
		this.downloadOnlyOnDemmand = json.getBoolean("DownloadOnlyOnDemmand");
		this.downloadOnlyOnWiFi = json.getBoolean("DownloadOnlyOnWiFi");
		this.optimized = true;
	}
}
