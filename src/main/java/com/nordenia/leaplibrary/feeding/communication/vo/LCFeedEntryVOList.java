/*
 * Vector of feed entries that converts as a whole to and from a JSON array, element by element
 * through LCFeedEntryVO, and can be ordered by sequence number.
 */
package com.nordenia.leaplibrary.feeding.communication.vo;

import java.util.Collections;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class LCFeedEntryVOList extends Vector<LCFeedEntryVO> {

	private static final long serialVersionUID = 5419839034013420363L;
	
	public JSONArray toJSON() throws JSONException {
		JSONArray array = new JSONArray();
		int count = this.size();
		
		for (int i = 0; i < count; i++){
			LCFeedEntryVO entry = this.get(i);
			array.put(entry.toJSON());			
		}		
		return array;
	}
			
	public void fromJSON(JSONArray array) throws JSONException {		
		// Clearing first makes the list mirror the array; a failure part way leaves only the
		// entries read so far.
		this.removeAllElements();
		
		int count = array.length();
		for (int i = 0; i < count; i++){
			LCFeedEntryVO map = new LCFeedEntryVO();
			map.fromJSON(array.getJSONObject(i));			
			this.add(map);
		}
	}
	
	public void sort(){		
		Collections.sort(this, new LCFeedEntryVOListComparator());
	}


}
