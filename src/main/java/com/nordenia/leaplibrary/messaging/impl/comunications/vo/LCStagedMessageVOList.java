/*
 * Holds full staged messages and converts them to and from a JSON array of objects, each one
 * handled by LCStagedMessageVO.
 */
package com.nordenia.leaplibrary.messaging.impl.comunications.vo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class LCStagedMessageVOList extends ArrayList<LCStagedMessageVO> {

	private static final long serialVersionUID = -1L;

	public JSONArray toJSON() throws JSONException
    {
        JSONArray jArray = new JSONArray();
        for (int i=0, l=this.size(); i<l; i++) {
            LCStagedMessageVO m = this.get(i);
            jArray.put(m.toJSON());            
        }        
        return jArray;
    }

    public void fromJSON(JSONArray jArray) throws JSONException
    {
        // The list is emptied first; each array element becomes a new LCStagedMessageVO, and one
        // bad element throws after the earlier ones were already added.
        this.removeAll(this);
        for (int i=0, l=jArray.length(); i<l; i++) {
            LCStagedMessageVO m = new LCStagedMessageVO();
            m.fromJSON(jArray.getJSONObject(i));
            this.add(m);
        }
    }

}
