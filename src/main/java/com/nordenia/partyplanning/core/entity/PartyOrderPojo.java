/*
 * Bundles a party order's cart and party ids, party, host order, the order to submit, totals,
 * rewards and promotions. @SerializedName maps the lowercase fields to JSON keys such as Order and
 * TOTALS.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;

import java.util.ArrayList;
import java.util.List;

public class PartyOrderPojo {
    @Expose
    public String CartId;
    @Expose
    public String PartyId;
    /**
     * order has no initializer, unlike submitOrder and party, so it is null until set.
     */
    @Expose
    @SerializedName("Order")
    public HostOrder order;
    @Expose
    @SerializedName("SubmitOrder")
    public SubmitOrder submitOrder = new SubmitOrder();
    @Expose
    @SerializedName("Party")
    public Party party = new Party();
    public List<PartyReward> PartyRewards = new ArrayList<>();
    public List<Promotion> Promotions = new ArrayList<>();
    @Expose
    @SerializedName("TOTALS")
    public Totals totals = new Totals();
    @Expose
    @SerializedName("EditableOrder")
    public boolean editableOrder = true;
}
