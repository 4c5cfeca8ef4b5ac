/*
 * Describes a promotion with its discount, amount and item limits, and the Special items it
 * offers, in a list that starts empty.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Promotion {
    @Expose
    public String Description;
    @Expose
    public double Discount;
    @Expose
    public double MaxAmount;
    @Expose
    public int MaxItems;
    @Expose
    public String PromotionId;
    @Expose
    public List<Special> Products = new ArrayList<>();
    @Expose
    public String Type;

}
