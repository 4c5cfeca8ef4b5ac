/*
 * A shipping choice whose toString returns its description, so list widgets show that text.
 */
package com.nordenia.networkbuilder.ui.enroll.entity;

public class ShippingMethod {
	
	public String id;
	public String description;
	
	
	@Override
	public String toString() {
		return description;
	}
}
