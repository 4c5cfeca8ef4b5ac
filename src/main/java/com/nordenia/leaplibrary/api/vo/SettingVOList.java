package com.nordenia.leaplibrary.api.vo;

import java.util.ArrayList;

/**
 * The list of setting value objects.
 * 
 *
 */
public class SettingVOList extends ArrayList<SettingVO>{

	/**
	 * ArrayList is Serializable; change this only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

}
