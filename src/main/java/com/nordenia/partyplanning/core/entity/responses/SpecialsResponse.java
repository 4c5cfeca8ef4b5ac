/*
 * Gson holder for a specials reply on an order or cart: customer, price type, party, order and
 * cart identifiers, the order items, promotions and a string map of extra values, plus optional
 * Error and Warning.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.order.entity.Warning;
import com.nordenia.partyplanning.core.entity.OrderItem;
import com.nordenia.partyplanning.core.entity.Promotion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpecialsResponse {

	@Expose
	public String CustomerId;
	@Expose
	public String PriceType;
	@Expose
	public String PartyId;
	@Expose
	public String OrderId;
	@Expose
	public String OrderType;
	@Expose
	public String CartId;
	@Expose
	public com.nordenia.partyplanning.core.entity.Error Error;
	@Expose
	public Warning Warning;
	/**
	 * Items, Promotions and AdditionalData start empty, so keys absent from the reply leave empty
	 * collections instead of null.
	 */
	@Expose
	public List<OrderItem> Items = new ArrayList<OrderItem>();
	@Expose
	public List<Promotion> Promotions = new ArrayList<Promotion>();
	@Expose
	public Map<String,String> AdditionalData = new HashMap<String,String>();
}
