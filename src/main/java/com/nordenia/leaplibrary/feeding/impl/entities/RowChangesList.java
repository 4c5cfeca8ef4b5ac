/*
 * List of the row changes from one table update. It is parsed from a JSON array using the table's
 * headers and converts either to full row VOs or to VOs holding only the id and action.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.RowActionVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowActionVOList;
import com.nordenia.leaplibrary.feeding.api.vo.RowChangesVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowChangesVOList;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class RowChangesList extends ArrayList<RowChanges> {

	private static final long serialVersionUID = -6724052389697045956L;

	public RowChangesList() {
		super();
	}

	public RowChangesVOList toVO() {
		RowChangesVOList list = new RowChangesVOList();
		int size = size();
		for (int i = 0; i < size; i++) {
			RowChanges rc = get(i);
			RowChangesVO rcvo = rc.toVO();
			list.add(rcvo);
		}
		return list;
	}

	public RowActionVOList toActionsVOList() {
		RowActionVOList list = new RowActionVOList();
		int size = size();
		for (int i = 0; i < size; i++) {
			RowChanges rc = get(i);
			RowActionVO rcvo = rc.toActionsVO();
			list.add(rcvo);
		}
		return list;
	}

	/**
	 * Replaces the list contents, and every array element must be a JSON object. A row that fails
	 * to parse throws JSONException, and the rows parsed before it stay in the list.
	 */
	public void fromJSON(HeaderList headers, JSONArray jRCL) throws JSONException {
		this.removeAll(this);
		int size = jRCL.length();
		for (int i = 0; i < size; i++) {
			RowChanges rowChanges = new RowChanges();
			rowChanges.fromJSON(headers, jRCL.getJSONObject(i));
			this.add(rowChanges);
		}

	}

	/**
	 * Each row prints its values and then its action, so values "7;abc;" with action 2 give
	 * "7;abc;[2];". Every row needs non-null content, which fromJSON ensures.
	 */
	public String toString() {
		String result= "";
		Iterator<RowChanges> itRowChanges = this.iterator();
		while (itRowChanges.hasNext()) {
			RowChanges ch = itRowChanges.next();
			result += ch.getContent().toString()+ "[" + ch.getAction() +  "];";
		}
		return result;
	}
	
}
