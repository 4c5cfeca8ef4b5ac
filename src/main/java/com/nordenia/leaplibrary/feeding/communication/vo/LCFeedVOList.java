/*
 * Vector of feeds that converts to and from a JSON array through LCFeedVO, clearing itself before
 * reading.
 */
package com.nordenia.leaplibrary.feeding.communication.vo;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class LCFeedVOList extends Vector<LCFeedVO> {

	private static final long serialVersionUID = -9204572267108452995L;

	public JSONArray toJSON() throws JSONException {
		JSONArray array = new JSONArray();
		int count = this.size();

		for (int i = 0; i < count; i++) {
			LCFeedVO map = this.get(i);
			array.put(map.toJSON());
		}
		return array;
	}

	public void fromJSON(JSONArray array) throws JSONException {
		this.removeAllElements();

		int count = array.length();
		for (int i = 0; i < count; i++) {
			// Null slots in the array are skipped, so the list can hold fewer feeds than the array
			// has elements.
			if (!array.isNull(i)) {
				LCFeedVO map = new LCFeedVO();
				map.fromJSON(array.getJSONObject(i));
				this.add(map);
			}
		}
	}

}
