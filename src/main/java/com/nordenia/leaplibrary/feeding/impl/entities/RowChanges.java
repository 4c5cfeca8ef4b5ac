package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.RowActionVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowChangesVO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One changed table row: its id, an integer action code and its typed cell values. It is parsed
 * from JSON using the table's headers and converts to either a full VO or an action-only VO.
 */
public class RowChanges {

	private String rowId;
	private int action;
	private RowContentItemList content;

	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public RowContentItemList getContent() {
		return content;
	}

	public void setContent(RowContentItemList content) {
		this.content = content;
	}

	/**
	 * content must be set, which fromJSON guarantees.
	 */
	public RowChangesVO toVO() {
		RowChangesVO rvo = new RowChangesVO();
		rvo.setRowId(rowId);
		rvo.setAction(action);
		rvo.setContent(content.toVO());
		return rvo;
	}

	public RowActionVO toActionsVO() {
		RowActionVO rvo = new RowActionVO();
		rvo.setRowId(rowId);
		rvo.setAction(action);
		return rvo;
	}

	/**
	 * Only "RId" is required. A missing or non-integer "A" becomes action 0, and a missing or null
	 * "C" becomes an empty content list, so content is never null afterwards.
	 */
	public void fromJSON(HeaderList headers, JSONObject jRC) throws JSONException {
		rowId = jRC.getString("RId");
		try {
			action = jRC.getInt("A");
		} catch (Exception e) {
			action = 0;
		}
		if (jRC.isNull("C")) {
			content = new RowContentItemList();
		} else {
			content = new RowContentItemList();
			content.fromJSON(headers, jRC.getJSONArray("C"));
		}
	}

}
