/*
 * Order calculation reply mapped by Gson. Consumer and Warning resolve to the classes of this
 * package, while Order is the myorder entity class.
 */
package com.nordenia.networkbuilder.core.order.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.myorder.entity.Order;

public class CalculateOrder {
	@SerializedName("Consumer")
	@Expose
	public Consumer consumer;
	@SerializedName("Warning")
	@Expose
	public Warning warning;
	@SerializedName("Order")
	@Expose
	public Order order;
	@SerializedName("ResponseStatus")
	@Expose
	public ResponseStatus responseStatus;
	
}
