/*
 * Keeps LCUseReportVO entries in list order and converts the whole list to a JSONArray of their
 * JSON objects, and back again.
 */
package com.nordenia.leaplibrary.messaging.impl.comunications.vo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class LCUseReportVOList extends ArrayList<LCUseReportVO>{

	private static final long serialVersionUID = -1L;

	public LCUseReportVOList() {
		super();
	}
	
	public JSONArray toJSON() throws JSONException{
		JSONArray array = new JSONArray();
		int size = size();
		for(int i=0;i < size;i++){
			LCUseReportVO value = this.get(i);
			array.put(value.toJSON());			
		}
		return array;		
	}
	
	public void fromJSON(JSONArray array) throws JSONException{
		// Empties the list first, so it ends up holding only the entries parsed from the array,
		// one per element, in array order.
		removeAll(this);
		LCUseReportVO object;
		int size = array.length();
		for(int i = 0;i < size;i++){
			object = new LCUseReportVO();
			object.fromJSON(array.getJSONObject(i));
			add(object);
		}
	}
	
}
