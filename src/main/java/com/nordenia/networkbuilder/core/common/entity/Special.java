/*
 * Describes one promotion, its numeric limits and the products it covers, with each field exposed
 * to Gson.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Special {
	@Expose
	public String PromotionId;
	@Expose
	public String Description;
	@Expose
	public String Type;
	@Expose
	public int MaxAmount;
	@Expose
	public int Discount;
	@Expose
	public int MaxItems;
	/**
	 * Starts as an empty list rather than null.
	 */
	@Expose
	public List<SpecialProduct> Products = new ArrayList<SpecialProduct>();
}
