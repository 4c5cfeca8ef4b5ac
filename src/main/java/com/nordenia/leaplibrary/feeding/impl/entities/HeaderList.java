/*
 * Ordered column headers of a table feed. The order matters because RowContentItemList matches row
 * values to headers by index.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.HeaderVO;
import com.nordenia.leaplibrary.feeding.api.vo.HeaderVOList;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class HeaderList extends ArrayList<Header> {

	private static final long serialVersionUID = 8722264101528026499L;

	public HeaderVOList toVO() {
		HeaderVOList hl = new HeaderVOList();
		int size = size();
		for (int i = 0; i < size; i++) {
			Header h = get(i);
			HeaderVO ho = h.toVO();
			hl.add(ho);
		}
		return hl;
	}

	/**
	 * Clears the list, then builds one Header from each array element read as a string.
	 */
	public void fromJSON(JSONArray jValues) throws JSONException {
		this.removeAll(this);
		int size = jValues.length();
		for (int i = 0; i < size; i++) {
			Header header = new Header(jValues.getString(i));
			this.add(header);
		}
	}

	/**
	 * Joins each header as name[type];, so two headers give for example "Id[Int32];Name[String];".
	 * An empty list gives an empty string.
	 */
	public String toString() {
		String result = "";
		Iterator<Header> itHeaders = this.iterator();
		while (itHeaders.hasNext()) {
			Header header = itHeaders.next();
			result += header.getName() + "[" + header.getType() + "];";
		}
		return result;
	}

}
