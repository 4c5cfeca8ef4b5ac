/*
 * Monetary and volume totals for one order, including shipping, tax, cash and credit amounts, as
 * exposed Gson fields.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

/**
 * OrderTotal entity POJO.
 */
public class OrderTotal {

	@Expose
	public double Adjustment;
	
	@Expose
	public double ShippingCost;
	
	@Expose
	public double ShippingTax;
	
	@Expose
	public double ShipTaxPercent;
	
	@Expose
	public String ShipTaxCode;
	
	@Expose
	public double CashAmount;
	
	@Expose
	public double CreditAmount;
	
	@Expose
	public double SalesTaxableAmount;
	
	@Expose
	public double TaxPercent;
	
	@Expose
	public String TaxCode;
	
	@Expose
	public double TaxAmount;
	
	@Expose
	public double SubtotalAmount;
	
	@Expose
	public double TotalAmount;
	
	@Expose
	public double TotalPV;
	
	@Expose
	public double TotalUV;
}
