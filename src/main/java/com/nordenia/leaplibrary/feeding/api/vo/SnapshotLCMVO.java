/*
 * Vector of asset contents rebuilt by fromJSON: it clears existing elements, then parses each
 * array object into an AssetContent and adds its VO in order; a failing element leaves earlier
 * items in place.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import com.nordenia.leaplibrary.feeding.impl.entities.AssetContent;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class SnapshotLCMVO extends Vector<AssetContentVO> {
    private static final long serialVersionUID = 7384162692188717763L;

    public void fromJSON(JSONArray jsonArray) throws JSONException {
		this.removeAllElements();
		int size = jsonArray.length();
		for (int i = 0; i < size; i++) {
			AssetContent item = new AssetContent();
			item.fromJSON(jsonArray.getJSONObject(i));
			this.add(item.toVO());
		}
	}

}
