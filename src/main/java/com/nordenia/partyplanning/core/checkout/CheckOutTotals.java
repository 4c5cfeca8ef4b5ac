/*
 * Request body for the totals call. getJsonTotals fills it from a CheckOutPojo and serializes it
 * with a plain new Gson(). That serializer ignores the @Expose marks, writes every field and drops
 * null ones, so CartId, which is never set there, is left out. Rewards and AdditionalData stay
 * empty and serialize as empty collections.
 */
package com.nordenia.partyplanning.core.checkout;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.partyplanning.core.entity.Host;
import com.nordenia.partyplanning.core.entity.OrderItem;
import com.nordenia.partyplanning.core.entity.Reward;
import com.nordenia.partyplanning.core.entity.Special;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckOutTotals {
    @Expose
    public String CartId;
    @Expose
    public String OrderType;
    @Expose
    public String OrderId;
    @Expose
    public String CorporateId;
    @Expose
    public String PartyId;
    @Expose
    public List<OrderItem> Items = new ArrayList<>();
    @Expose
    public List<Special> Specials = new ArrayList<>();
    @Expose
    public List<Reward> Rewards = new ArrayList<>();
    @Expose
    public String ShipMethod;
    @Expose
    public String HostId;
    @Expose
    public Map<String, String> AdditionalData = new HashMap<>();
    @Expose
    public Host Customer;
    @Expose
    public Address ShipAddress;
    @Expose
    public Address BillAddress;
    @Expose
    public String PriceType;
}
