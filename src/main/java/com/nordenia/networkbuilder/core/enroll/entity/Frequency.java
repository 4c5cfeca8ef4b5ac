/*
 * Id and description pair whose toString returns just the description, possibly null.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

public class Frequency {

	public String description;
	public String id;	
	
	@Override
	public String toString() {
		return description;
	}

}
