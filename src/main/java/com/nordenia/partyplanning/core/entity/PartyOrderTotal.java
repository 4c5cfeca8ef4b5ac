/*
 * Holds a party order's money figures: amounts per order source, discount and adjustment, cash and
 * credit, tax and shipping with their codes and percentages, subtotal and total, and PV, UV and
 * sales totals. Every numeric field defaults to 0.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

public class PartyOrderTotal {
    @Expose
    public double Adjustment;
    @Expose
    public double AmountGuestOrders;
    @Expose
    public double AmountHostOrder;
    @Expose
    public double AmountOutsideOrders;
    @Expose
    public double ApplicableRewardAmount;
    @Expose
    public double CashAmount;
    @Expose
    public double CreditAmount;
    @Expose
    public double Discount;
    @Expose
    public double Donations;
    @Expose
    public double GuestOrders;
    /**
     * OrderNumber, ShipTaxCode and TaxCode are the only text fields and stay null until set.
     */
    @Expose
    public String OrderNumber;
    @Expose
    public double OutsideOrders;
    @Expose
    public double SalesTaxableAmount;
    @Expose
    public String ShipTaxCode;
    @Expose
    public double ShipTaxPercent;
    @Expose
    public double ShippingCost;
    @Expose
    public double ShippingTax;
    @Expose
    public double SubtotalAmount;
    @Expose
    public double TaxAmount;
    @Expose
    public String TaxCode;
    @Expose
    public double TaxPercent;
    @Expose
    public double TotalAmount;
    @Expose
    public double TotalPV;
    @Expose
    public double TotalSales;
    @Expose
    public double TotalUV;
}
