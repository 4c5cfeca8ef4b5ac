/*
 * Pairs a calculated order with its product list.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.myorder.entity.Order;

import java.util.List;

public class CalculateOrderResponse {
	@Expose
	@SerializedName("Order")
	public Order order;
	
	public List<Product> items;
}
