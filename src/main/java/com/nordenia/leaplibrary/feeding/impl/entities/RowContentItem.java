/*
 * Holds one cell of a table-feed row: the column name, its type text and an untyped value. toVO
 * copies the three into a new RowContentItemVO.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.RowContentItemVO;

/**
 * The value of one column of a table feed's row.
 */
public class RowContentItem {

	private String columnName;
	private String type;
	private Object value;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public RowContentItemVO toVO() {
		RowContentItemVO vo = new RowContentItemVO();
		vo.setColumnName(columnName);
		vo.setType(type);
		// The value reference is passed as is, so a mutable value object ends up shared with the
		// VO.
		vo.setValue(value);
		return vo;
	}
}
