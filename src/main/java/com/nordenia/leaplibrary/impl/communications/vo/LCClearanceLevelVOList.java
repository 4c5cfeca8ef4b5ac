/*
 * Turns a list of clearance levels into a JSON array and back, with each element handled by its
 * own toJSON and fromJSON. Array order follows list order.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Extends ArrayList directly, so callers can add, remove and iterate entries as in any list.
 */
public class LCClearanceLevelVOList  extends ArrayList<LCClearanceLevelVO>{

	private static final long serialVersionUID = 1L;

	public JSONArray toJSON() throws JSONException {
		JSONArray array = new JSONArray();
		int size = size();
		for(int i=0;i<size;i++){
			LCClearanceLevelVO jso = get(i);
			array.put(jso.toJSON());
		}
		return array;
	}
	
	public void fromJSON(JSONArray array) throws JSONException {
		// Passing the list to its own removeAll empties it, so repeated reads replace the contents
		// rather than adding to them.
		LCClearanceLevelVOList.this.removeAll(LCClearanceLevelVOList.this);
		int size = array.length();
		for(int i=0;i<size;i++){
			LCClearanceLevelVO jso = new LCClearanceLevelVO();
			// If an element is not an object or fails to parse, the exception stops the loop, and
			// the entries added before it stay in the list.
			jso.fromJSON(array.getJSONObject(i));
			LCClearanceLevelVOList.this.add(jso);
		}
	}
}
