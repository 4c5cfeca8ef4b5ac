/*
 * Holds staged message ids as plain strings and converts them to and from a JSON array in the same
 * order.
 */
package com.nordenia.leaplibrary.messaging.impl.comunications.vo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class LCStagedMessageIdVOList extends ArrayList<String> {

	private static final long serialVersionUID = -1L;

	public JSONArray toJSON() throws JSONException
    {
        JSONArray jArray = new JSONArray();
        for (int i=0, l=this.size(); i<l; i++) {
            String m = this.get(i);
            jArray.put(m);            
        }        
        return jArray;
    }

    public void fromJSON(JSONArray jArray) throws JSONException
    {
        // Removing itself empties the list first, so a reused instance keeps only the parsed ids.
        this.removeAll(this);
        for (int i=0, l=jArray.length(); i<l; i++) {
            this.add(jArray.getString(i));
        }
    }


}
