/*
 * Represents one reward line on an order, with a RewardPrice separate from the normal Price. Under
 * Gson's default field naming, OrdItemId and OrderItem.OrdItemID map to different JSON keys.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

public class Reward {
    @Expose
    public int AvailQty;
    @Expose
    public int BkOdrQty;
    @Expose
    public String Category;
    @Expose
    public String Description;
    @Expose
    public String OrdItemId;
    @Expose
    public double PV;
    @Expose
    public double Price;
    @Expose
    public String Path;
    @Expose
    public double QV;
    @Expose
    public int Qty;
    @Expose
    public String RewardId;
    @Expose
    public double RewardPrice;
    @Expose
    public String Sku;
}
