/*
 * Pairs the verified billing and shipping addresses; both are null until set.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

public class VerifiedAddresses {
    @Expose
    public VerifiedAddress BillAddress;
    @Expose
    public VerifiedAddress ShipAddress;
}
