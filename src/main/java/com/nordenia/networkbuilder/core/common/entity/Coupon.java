/*
 * Coupon code with its amount, held as a float, and extra data; the list starts empty.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Coupon {
	@Expose
	public String Code;
	
	@Expose
	public float Amount;
	
	@Expose
	public List<AdditionalData> AdditionalData = new ArrayList<AdditionalData>();
}
