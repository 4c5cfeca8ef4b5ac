/*
 * Gson holder for an order totals reply: identifiers, shipping methods, items, specials and
 * rewards, the amount, tax, shipping and volume figures, optional Error and Warning, and a string
 * map of extra values. The class only carries the figures; no total is computed here.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.order.entity.Warning;
import com.nordenia.partyplanning.core.entity.OrderItem;
import com.nordenia.partyplanning.core.entity.Reward;
import com.nordenia.partyplanning.core.entity.ShippingMethod;
import com.nordenia.partyplanning.core.entity.Special;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TotalsResponse {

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
	@Expose
	public List<ShippingMethod> ShippingMethods = new ArrayList<ShippingMethod>();
	@Expose
	public List<OrderItem> Items = new ArrayList<OrderItem>();
	@Expose
	public List<Special> Specials = new ArrayList<Special>();
	@Expose
	public List<Reward> Rewards = new ArrayList<Reward>();
	/**
	 * Numeric fields are primitives, so one missing from the reply reads as 0.0 and cannot be told
	 * apart from a real zero.
	 */
	@Expose
	public double SubtotalAmount;
	@Expose
	public double TaxPercent;
	@Expose
	public double TaxAmount;
	@Expose
	public double ShipCost;
	@Expose
	public double Discount;
	@Expose
	public double Adjustment;
	@Expose
	public double TotalAmount;
	@Expose
	public double TotalPV;
	@Expose
	public double TotalQV;
	@Expose
	public double ShipTaxPercent;
	@Expose
	public double ShipTaxAmount;
	@Expose
	public Map<String,String> AdditionalData = new HashMap<String,String>();
}
