/*
 * Describes a product a reward offers: its normal and reward prices, PV and QV, quantity and stock
 * counts, and a map of extras.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

public class RewardProduct {
    @Expose
    public int AvailQty;
    @Expose
    public int BkOdrQty;
    @Expose
    public String Description;
    @Expose
    public double PV;
    @Expose
    public double Price;
    @Expose
    public double QV;
    @Expose
    public int Qty;
    @Expose
    public double RewardPrice;
    @Expose
    public String Sku;
    @Expose
    public Map<String, String> AdditionalData = new HashMap<>();

}
