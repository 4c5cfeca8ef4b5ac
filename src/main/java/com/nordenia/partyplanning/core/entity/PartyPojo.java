/*
 * Describes a party: name, type, description, date and times, host, party, billing and shipping
 * addresses, host cart id, and a sync state coded by the constants below.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;

import java.util.HashMap;
import java.util.Map;

public class PartyPojo {
    public static final int UNSYNCHRONIZED = 0;
    public static final int SYNCHRONIZED = 1;
    public static final int READY_TO_CLOSE = 2;
    public static final int CLOSED = 3;
    /**
     * OPEN adds a fifth code beyond the four listed on PartyEntity.state.
     */
    public static final int OPEN = 4;

    @Expose
    public Address BillAddress;
    @Expose
    public String CorporateId;
    @Expose
    public String Description;
    @Expose
    public String DistributionType;
    @Expose
    public String EndTime;
    @Expose
    public Host Host;
    @Expose
    public String OrgUnit;
    @Expose
    public Address PartyAddress;
    @Expose
    public String PartyDate;
    @Expose
    public String PartyId;
    @Expose
    public String PartyName;
    @Expose
    public String PartyType;
    @Expose
    public Address ShipAddress;
    @Expose
    public String StartTime;
    @Expose
    public String hostCartId;
    @Expose
    public Map<String, String> AdditionalData = new HashMap<>();

    /**
     * Starts at -1, which matches none of the constants, so an unset state can be told apart from
     * a real one.
     */
    @Expose
    public int state = -1;
    /**
     * Not exposed to JSON, and true by default.
     */
    public boolean sameBillingAddress = true;


}
