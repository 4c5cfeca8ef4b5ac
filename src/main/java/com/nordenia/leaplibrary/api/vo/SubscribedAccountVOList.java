package com.nordenia.leaplibrary.api.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * List of subscribed account value objects.
 * 
 *
 */
public class SubscribedAccountVOList {
	
	/**
	 * Wraps the list instead of extending ArrayList, so the public methods give read access only.
	 */
	protected List<SubscribedAccountVO> subscribedAccounts;

	/**
	 * Constructor.
	 */
	public SubscribedAccountVOList() {
		
		this.subscribedAccounts = new ArrayList<SubscribedAccountVO>();
	}
	
	/**
	 * Retrieves an item at the specified index.
	 * @param index The index.
	 * @return The subscribed account at the specified index.
	 */
	public SubscribedAccountVO get(int index) {
		
		// Throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
		return this.subscribedAccounts.get(index);
	}
	
	/**
	 * Return the size of the list.
	 * @return The size of the list.
	 */
	public int size() {
		
		return this.subscribedAccounts.size();
	}
}
