/*
 * Wraps a list of order items under the OrderItems key; the list starts empty rather than null.
 */
package com.nordenia.networkbuilder.core.cashcarry.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;

import java.util.ArrayList;
import java.util.List;

public class OrderItemPojo {
	@Expose
	public List<OrderItem> OrderItems = new ArrayList<OrderItem>();
}
