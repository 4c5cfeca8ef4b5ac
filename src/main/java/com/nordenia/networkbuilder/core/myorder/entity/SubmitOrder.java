/*
 * Gson-mapped envelope that pairs an order with its consumer, payment, custom data and total, and
 * carries back the transaction status and warning.
 */
package com.nordenia.networkbuilder.core.myorder.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.CustomData;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.common.entity.TransactionStatus;
import com.nordenia.networkbuilder.core.common.entity.Warning;

import java.util.ArrayList;
import java.util.List;

public class SubmitOrder {
	@Expose
	public Order Order;
	@Expose
	public Consumer Consumer;
	@Expose
	public Payment Payment;
	@Expose
	public List<CustomData> CustomData;
	@Expose
	public OrderTotal OrderTotal;
	@Expose
	public TransactionStatus TransactionStatus;
	@Expose
	public Warning Warning;
	
	/**
	 * Only CustomData is created here; Order, Consumer, Payment and the other fields stay null
	 * until set or read from JSON.
	 */
	public SubmitOrder() {
		this.CustomData = new ArrayList<CustomData>();
	}
}
