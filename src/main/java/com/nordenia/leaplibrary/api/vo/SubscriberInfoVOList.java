package com.nordenia.leaplibrary.api.vo;

import java.util.ArrayList;

/**
 * List of SubscriberInfo value objects.
 * 
 *
 */
public class SubscriberInfoVOList extends ArrayList<SubscriberInfoVO>{

	/**
	 * ArrayList is Serializable; change this only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

}
