/*
 * Describes a reward a party earns: its Type, a whole-number discount, limits on amount and items,
 * and eligible categories and products. The TYPE_PP constants name string values for Type.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class PartyReward {
    public static final String TYPE_PP_CREDIT = "Credit";
    public static final String TYPE_PP_DISCOUNT = "Discount";
    public static final String TYPE_PP_PRODUCT = "Product";
    public static final String TYPE_PP_CREDIT_ON_ORDER = "CreditOnOrder";
    public static final String TYPE_PP_FREE = "Free";
    @Expose
    public List<String> Categories = new ArrayList<>();
    @Expose
    public String Description;
    @Expose
    public int Discount;
    @Expose
    public double MaxAmount;
    @Expose
    public int MaxItems;
    @Expose
    public List<RewardProduct> Products = new ArrayList<>();
    @Expose
    public String RewardId;
    @Expose
    public String Type;

    public int Qty = 0;
    public double Amount = 0;
}
