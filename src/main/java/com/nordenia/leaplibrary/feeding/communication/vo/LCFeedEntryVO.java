/*
 * Converts one feed entry between its public fields and a JSON object with capitalized keys ("Id",
 * "PostedAt", "Sequence" and so on), with both dates passed through IsoDate using the same
 * argument, 3, in each direction.
 */
package com.nordenia.leaplibrary.feeding.communication.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LCFeedEntryVO implements JSONAble {
	
	/**
	 * Feed entry ID
	 */
	public String id;
	/**
	 * Feed Id
	 */
	public String feedId;
	/**
	 * Feed entry type
	 */
	public String feedType;
	/**
	 * Date of publication of the entry
	 */
	public Date postedAt;
	/**
	 * Date of expiration of the entry
	 */
	public Date expiresAt;
	/**
	 * Content of the entry
	 */
	public String content;
	/**
	 * Sequence
	 */
	public String sequenceNumber;
	
	/**
	 * A null String field leaves its key out of the object, since org.json drops a key whose put
	 * value is null.
	 */
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Id", this.id);
		json.put("FeedId", this.feedId);
		json.put("FeedType", this.feedType);
		json.put("PostedAt",    IsoDate.dateToString(postedAt, 3));
		json.put("ExpiresAt",   IsoDate.dateToString(expiresAt, 3));
		json.put("Content",     this.content);
		json.put("Sequence",    this.sequenceNumber);		
		return json;
	}

	@Override
	public void fromJSON(JSONObject json) throws JSONException {		
		// Every key is required: getString throws JSONException at the first absent key, and the
		// fields set before it keep their new values.
		this.id             = json.getString("Id");
		this.feedId         = json.getString("FeedId");
		this.feedType       = json.getString("FeedType");
		this.postedAt       = IsoDate.stringToDate(json.getString("PostedAt"), 3);
		this.expiresAt      = IsoDate.stringToDate(json.getString("ExpiresAt"), 3);
		this.content        = json.getString("Content");
		this.sequenceNumber = json.getString("Sequence");
	}

}
