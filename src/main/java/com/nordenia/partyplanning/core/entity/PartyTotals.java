/*
 * Carries an order's customer, addresses, ship method and price type, with cart, order, corporate,
 * host and party ids. Its items, specials and rewards are kept in lists that start empty.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartyTotals {
    @Expose
    public Address BillAddress;
    @Expose
    public String CartId;
    @Expose
    public String CorporateId;
    @Expose
    public Host Customer;
    /**
     * HostId is a plain id string, while Customer holds a full Host profile.
     */
    @Expose
    public String HostId;
    @Expose
    public String OrderId;
    @Expose
    public String OrderType;
    @Expose
    public String PartyId;
    @Expose
    public String PriceType;
    @Expose
    public Address ShipAddress;
    @Expose
    public String ShipMethod;
    @Expose
    public List<OrderItem> Items = new ArrayList<>();
    @Expose
    public List<Special> Specials = new ArrayList<>();
    @Expose
    public List<Reward> Rewards = new ArrayList<>();
    @Expose
    public Map<String, String> AdditionalData = new HashMap<>();
}
