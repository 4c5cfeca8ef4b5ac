package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.HeaderVO;

/**
 * A column of a table feed. The feed gives each header as "name[type]",
 * e.g. "SKU[String]"; a header without type is a String column.
 */
public class Header {

	private String name;
	private String type;

	public Header() {
	}

	public Header(String header) {
		int open = header.lastIndexOf('[');
		if (open > 0 && header.endsWith("]")) {
			name = header.substring(0, open);
			type = header.substring(open + 1, header.length() - 1);
		} else {
			name = header;
			type = "String";
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public HeaderVO toVO() {
		HeaderVO vo = new HeaderVO();
		vo.setName(name);
		vo.setType(type);
		return vo;
	}
}
