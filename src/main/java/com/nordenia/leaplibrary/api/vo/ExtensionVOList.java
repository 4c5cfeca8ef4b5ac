package com.nordenia.leaplibrary.api.vo;

import java.util.ArrayList;

/**
 * List of extension value objects.
 * 
 *
 */
public class ExtensionVOList extends ArrayList<ExtensionVO>{

	/**
	 * ArrayList is Serializable; change this only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

}
