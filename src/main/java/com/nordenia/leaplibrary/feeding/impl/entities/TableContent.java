/*
 * Holds a table's headers and row changes, read from JSON and turned into a value object. fromJSON
 * must build the headers first because row parsing is given the header list, while toVO leaves out
 * whichever part is still null.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.TableContentVO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableContent {
	
	private RowChangesList rowChanges;
	private HeaderList headers;
		
	public RowChangesList getRowChanges() {
		return rowChanges;
	}

	public void setRowChanges(RowChangesList rowChanges) {
		this.rowChanges = rowChanges;
	}

	public HeaderList getHeaders() {
		return headers;
	}

	public void setHeaders(HeaderList headers) {
		this.headers = headers;
	}

	public TableContentVO toVO() {
		TableContentVO vo = new TableContentVO();
		
		if(rowChanges != null)
			vo.setRowChanges(rowChanges.toVO());
		if(headers != null)
			vo.setHeaders(headers.toVO());
		
		return vo;
	}

	public void fromJSON(JSONObject json)
			throws JSONException {

		headers = new HeaderList();
		headers.fromJSON(json.getJSONArray("Hs"));
		
		rowChanges = new RowChangesList();
		JSONArray array;
		
		// Rows are read from the Rs key, and if that key is missing or not an array, RCs is tried
		// instead, so a failure on RCs too propagates as JSONException.
		try {
			array = json.getJSONArray("Rs");
		} catch (JSONException e) {
			array = json.getJSONArray("RCs");
		}
		
		rowChanges.fromJSON(headers, array);		
	}
	
}
