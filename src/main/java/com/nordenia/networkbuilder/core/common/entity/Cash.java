/*
 * Cash payment amount with its extra data; the list starts empty rather than null.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Cash {
	@Expose
	public double Amount;
	
	@Expose
	public List<AdditionalData> AdditionalData = new ArrayList<AdditionalData>();
}
