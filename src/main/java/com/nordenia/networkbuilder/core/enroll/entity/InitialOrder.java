/*
 * Gson model of an initial order with ids, names, ship method, sponsor, price and order type,
 * contact details, totals, billing and shipping addresses, and item, special and additional-data
 * lists. Unlike AutoshipOrder it carries no cards, warning, fax, second phone or scheduling
 * fields.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.AdditionalData;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.common.entity.Special;

import java.util.ArrayList;
import java.util.List;

public class InitialOrder {
	@Expose
	public String CustomerID;
	@Expose
	public String CorporateID;
	@Expose
	public String OrgUnitID;
	@Expose
	public String FirstName;
	@Expose
	public String MiddleName;
	@Expose
	public String LastName;
	@Expose
	public String OrderID;
	@Expose
	public String ShipMethod;
	@Expose
	public String SponsorID;
	@Expose
	public String PriceType;
	@Expose
	public String OrderType;
	@Expose
	public String Email;
	@Expose
	public String Phone;
	@Expose
	public String Mobile;
	@Expose
	public OrderTotal OrderTotal;	
	@Expose
	public Address BillingAddress;
	@Expose
	public Address ShippingAddress;
	/**
	 * The three lists start empty rather than null; the totals and addresses stay null until set.
	 */
	@Expose
	public List<OrderItem> OrderItems = new ArrayList<OrderItem>();
	@Expose
	public List<Special> Specials = new ArrayList<Special>();	
	@Expose
	public List<AdditionalData> AdditionalData = new ArrayList<AdditionalData>();
	@Expose
	public ResponseStatus ResponseStatus;

}
