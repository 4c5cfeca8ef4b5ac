/*
 * Groups a party's bookings, corporate id, guest bag count and host order. HostOrder starts as a
 * new empty order, so it is not null on a freshly built party.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Party {
    @Expose
    public List<Booking> Bookings = new ArrayList<>();
    @Expose
    public String CorporateId;
    @Expose
    public int GuestBags;
    @Expose
    public HostOrder HostOrder = new HostOrder();
    @Expose
    public String PartyId;
    @Expose
    public Map<String, String> AdditionalData = new HashMap<>();

}
