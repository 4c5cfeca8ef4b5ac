/*
 * Holds one clickthrough event and converts it to and from the JSON object the gateway exchanges,
 * using capitalised keys.
 */
package com.nordenia.leaplibrary.clickthrough.impl.communication.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the information about the clickthrough action to 
 * report to the gateway
 */
public class LCUseReportVO implements JSONAble {

	/**
	 * The id is not written by toJSON or read by fromJSON, so it never travels through JSON.
	 */
	public long		id;
	public Date		postedAt;
	public String	view;
	public String	action;
	public String	actionParameters;
	public String	elementName;
	public String	navigateTo;
	public String	navigateFrom;
	public String	location;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public JSONObject toJSON() throws JSONException {
		
		JSONObject object = new JSONObject();
		
		// postedAt is formatted with IsoDate using the same argument 3 that fromJSON parses with.
		object.put("PostedAt", IsoDate.dateToString(postedAt, 3));
		object.put("View", view);
		object.put("Action", action);
		object.put("ActionParameters", actionParameters);
		object.put("ElementName", elementName);
		object.put("NavigateTo", navigateTo);
		object.put("NavigateFrom", navigateFrom);
		object.put("Location", location);
		
		return object;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fromJSON(JSONObject jsonobj) throws JSONException {
	
		// getString throws JSONException when a key is missing, so all eight keys must be present.
		// The id is left unchanged.
		postedAt = IsoDate.stringToDate(jsonobj.getString("PostedAt"), 3);
		view = jsonobj.getString("View");
		action = jsonobj.getString("Action");
		actionParameters = jsonobj.getString("ActionParameters");
		elementName = jsonobj.getString("ElementName");
		navigateTo = jsonobj.getString("NavigateTo");
		navigateFrom = jsonobj.getString("NavigateFrom");
		location = jsonobj.getString("Location");
		
	}

}
