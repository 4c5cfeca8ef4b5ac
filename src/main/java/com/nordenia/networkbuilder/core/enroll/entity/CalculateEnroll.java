/*
 * Pairs an autoship order with an initial order for Gson serialization.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;

public class CalculateEnroll {
    @Expose
    public AutoshipOrder AutoshipOrder;
    @Expose
    public InitialOrder InitialOrder;
}
