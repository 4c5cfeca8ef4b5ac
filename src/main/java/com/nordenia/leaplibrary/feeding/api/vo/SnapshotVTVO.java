/*
 * Holds one snapshot chunk read from JSON: ids, sequence number, row count, an end flag and the
 * full JSON text as content. fromJSON never touches headers or weightKB, which change only through
 * their setters.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapshotVTVO {

	private RowChangesVOList rowChanges;
	private HeaderVOList headers;
	private String id;
	private String rawId;
	private int rowsQty;
	private long weightKB;
	private boolean isEnd;
	private int snapSeq;
	private String content;
	
	public RowChangesVOList getRowChanges() {
		return rowChanges;
	}
	public void setRowChanges(RowChangesVOList rowChanges) {
		this.rowChanges = rowChanges;
	}
	public HeaderVOList getHeaders() {
		return headers;
	}
	public void setHeaders(HeaderVOList headers) {
		this.headers = headers;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getRawId() {
		return rawId;
	}
	public void setRawId(String rawId) {
		this.rawId = rawId;
	}
	public int getRowsQty() {
		return rowsQty;
	}
	public void setRowsQty(int rowsQty) {
		this.rowsQty = rowsQty;
	}
	public long getWeightKB() {
		return weightKB;
	}
	public void setWeightKB(long weightKB) {
		this.weightKB = weightKB;
	}
	public boolean isEnd() {
		return isEnd;
	}
	public void setEnd(boolean isEnd) {
		this.isEnd = isEnd;
	}
	public int getSnapSeq() {
		return snapSeq;
	}
	public void setSnapSeq(int snapSeq) {
		this.snapSeq = snapSeq;
	}
	
	/**
	 * Id, RawId, SnapSeq, RowsQty and IsEnd are required; a missing or unconvertible key throws
	 * JSONException, leaving fields set before it assigned.
	 */
	public void fromJSON(JSONObject data) throws JSONException{
	    this.setId(data.getString("Id"));
	    this.setRawId(data.getString("RawId"));
	    this.setSnapSeq(data.getInt("SnapSeq"));
	    this.setRowsQty(data.getInt("RowsQty"));
	    this.setEnd(data.getBoolean("IsEnd"));
	    
	    // The whole object's text is kept so getContent returns it as received.
	    content = data.toString();
	    
        // Rs is read as a string: the text "null" leaves rowChanges null, any other value yields
        // an empty list, and a missing Rs throws JSONException.
        if (data.getString("Rs").equals("null"))
            this.rowChanges = null;
        else {
            this.rowChanges = new RowChangesVOList();
        }
	}
	public String getContent() {
		return content;
	}
	
}
