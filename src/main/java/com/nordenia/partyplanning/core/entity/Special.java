/*
 * Represents a promotional item with its normal and promotional prices, the promotion it belongs
 * to, PV and QV, and stock counts.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

public class Special {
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
    public double PromoPrice;
    @Expose
    public String PromotionId;
    @Expose
    public double QV;
    @Expose
    public int Qty;
    @Expose
    public String Sku;
    @Expose
    public Map<String, String> AdditionalData = new HashMap<>();

    public int QtySelected = 0;
}
