/*
 * Pairs a billing and a shipping address in one object; both stay null until set.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;

public class Addresses {
    @Expose
    public Address BillAddress;
    @Expose
    public Address ShipAddress;
}
