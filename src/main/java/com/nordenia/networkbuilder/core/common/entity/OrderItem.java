/*
 * One order line as exchanged with the server, carrying quantity, price, volume figures, stock
 * quantities and its content path.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * OrderItem entity POJO.
 */
public class OrderItem {
	@Expose
	public String OrderItemID;
	
	@Expose
	public String Sku;
	
	@Expose
	public int Qty;
	
	@Expose
	public int Delivered;
	
	@Expose
	public double Price;
	
	public double Tax;
	
	public String TaxCode;
	
	@Expose
	public double UV;
	
	@Expose
	public double PV;
	
	@Expose
	public int AvailQty;
	
	@Expose
	public int BkOdrQty;
	
	@Expose
	public String Path;
	
	@Expose
	public String Description;
	
	@Expose
    public List<AdditionalData> AdditionalData = new ArrayList<AdditionalData>();
}
