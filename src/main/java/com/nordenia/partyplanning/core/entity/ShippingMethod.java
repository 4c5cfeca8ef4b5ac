/*
 * Pairs a shipping method id with a description.
 */
package com.nordenia.partyplanning.core.entity;

public class ShippingMethod {
    public String ShipMethodId;
    public String Description;

    /**
     * Returns Description, which is null until set.
     */
    @Override
    public String toString() {
        return Description;
    }
}
