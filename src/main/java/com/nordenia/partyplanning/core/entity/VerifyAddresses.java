/*
 * Wraps an Addresses pair of billing and shipping addresses as one object.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

public class VerifyAddresses {
    @Expose
    public Addresses Addresses;
}
