/*
 * Typed cell values of one row. Each JSON value is paired with the header at the same index and
 * converted according to that header's type.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.commons.utils.JsonDateDecoder;
import com.nordenia.leaplibrary.feeding.api.vo.RowContentItemVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowContentItemVOList;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class RowContentItemList extends ArrayList<RowContentItem> {

	private static final long serialVersionUID = 7920122456075619617L;

	public RowContentItemVOList toVO() {
		RowContentItemVOList rowContentItemVOList = new RowContentItemVOList();
		int size = this.size();
		for (int i = 0; i < size; i++) {
			RowContentItem rowContentItem = this.get(i);
			RowContentItemVO rowContentItemVO = rowContentItem.toVO();
			rowContentItemVOList.add(rowContentItemVO);
		}
		return rowContentItemVOList;
	}

	/**
	 * Each value is followed by ";", and a null value prints as "null".
	 */
	public String toString() {
		String str = "";
		for (int i =0; i < size(); i++){
			RowContentItem it = get(i);
			str += it.getValue()+";";
		}
		return str;
	}
	
	/**
	 * Value i is matched to headers.get(i), so the header list needs at least as many entries as
	 * there are values. A header with a null name drops its value, so the result can be shorter
	 * than jValues.
	 */
	public void fromJSON(HeaderList headers, JSONArray jValues)
			throws JSONException {
		this.removeAll(this);
		int size = jValues.length();
		for (int i = 0; i < size; i++) {
			RowContentItem rci = new RowContentItem();

			String colName = headers.get(i).getName();
			if (colName == null) {
				continue;
			}
			rci.setColumnName(headers.get(i).getName());

			String type = headers.get(i).getType();
			rci.setType(type);

			// Unknown column types yield a null value
			Object value = null;
			String jValue = jValues.getString(i);
			// An empty string means null for every type and is checked before any parsing.
			if (jValue.equals("")) {
				value = null;
			} else if (type.equalsIgnoreCase("String")) {
				value = jValue;
			} else if (type.equalsIgnoreCase("Int16")) {
				// Int16 and Int32 both become Integer. "12" gives 12, and a bad number such as
				// "1x" falls back to 0.
				try {
					value = Integer.valueOf(jValue);
				} catch (Exception e) {
					value = 0;
				}
			} else if (type.equalsIgnoreCase("Int32")) {
				try {
					value = Integer.valueOf(jValue);
				} catch (Exception e) {
					value = 0;
				}
			} else if (type.equalsIgnoreCase("Int64")) {
				try {
					value = Long.valueOf(jValue);
				} catch (Exception e) {
					value = 0;
				}
			} else if (type.equalsIgnoreCase("DateTime")) {
				// Dates try the ISO parser first, then JsonDateDecoder, and fall back to the epoch
				// if both fail.
				try {
					value = IsoDate.stringToDate(jValue, 3);
				} catch (Exception e) {
					try {
						value = JsonDateDecoder.formatDate(jValue);
					} catch (Exception ex) {
						value = new Date(0);
					}
				}
			} else if (type.equalsIgnoreCase("Float")) {
				// A Float or Double parse failure falls back to zero of the same type.
				try {
					value = Float.valueOf(jValue);
				} catch (Exception e) {
					value = Float.valueOf(0);
				}
			} else if (type.equalsIgnoreCase("Double")) {
				try {
					value = Double.valueOf(jValue);
				} catch (Exception e) {
					value = Double.valueOf(0);
				}
			}
			rci.setValue(value);
			this.add(rci);
		}
	}

}
