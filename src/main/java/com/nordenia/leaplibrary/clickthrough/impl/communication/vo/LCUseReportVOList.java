/*
 * A list of use reports that serializes to a JSON array by calling toJSON on each element in
 * order, and rebuilds itself from such an array.
 */
package com.nordenia.leaplibrary.clickthrough.impl.communication.vo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class LCUseReportVOList extends ArrayList<LCUseReportVO> {

	private static final long serialVersionUID = 7101877559364684295L;
	
	public JSONArray toJSON() throws JSONException {
		
		JSONArray array = new JSONArray();
		
		int size = size();
		for (int i = 0; i < size; i++) {
			LCUseReportVO object = get(i);
			array.put(object.toJSON());
		}
		
		return array;
	}
	
	public void fromJSON(JSONArray jsonArray) throws JSONException {
		
		removeAll(this);
		
		int size = jsonArray.length();
		
		for (int i = 0; i < size; i++) {
			
			LCUseReportVO object = new LCUseReportVO();
			// getJSONObject throws JSONException for an entry that is not an object, which leaves
			// the items added so far in the list.
			object.fromJSON(jsonArray.getJSONObject(i));
			
			add(object);
			
		}
		
	}

}
