/*
 * Carries a cart's order submission together with its host, totals and order as one Gson-mapped
 * object; submitOrder and totals start non-null, while host and order stay null until set.
 */
package com.nordenia.networkbuilder.core.cashcarry.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.partyplanning.core.entity.Host;

public class OrderPojo {
	
	@Expose 
	public String CartId;
	
	/**
	 * The JSON key is "SubmiOrder" exactly, and renaming it here changes what is read and written.
	 */
	@Expose
	@SerializedName("SubmiOrder")
	public SubmitOrder submitOrder = new SubmitOrder();
	
	@Expose
	@SerializedName("Host")
	public Host host;
	
	@Expose
	@SerializedName("TOTALS")
	public Totals totals = new Totals();
	
	@Expose
	@SerializedName("Order")
	public Order order;
	
	/**
	 * Starts true, so the order counts as editable unless a caller clears the flag.
	 */
	@Expose
	@SerializedName("EditableOrder")
	public boolean editableOrder  = true;
}
