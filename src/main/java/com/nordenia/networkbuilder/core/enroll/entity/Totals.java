/*
 * Keeps order totals for initial, autoship, send and party orders, and calculate sums the initial
 * and autoship ones into four combined figures.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.partyplanning.core.entity.PartyOrderTotal;

public class Totals {

    public static final String TAG = "TOTALS";

    @Expose
    public OrderTotal initialOrderTotals = new OrderTotal();
    @Expose
    public OrderTotal autoshipOrderTotals = new OrderTotal();
    @Expose
    public OrderTotal orderSendOrderTotals = new OrderTotal();
    @Expose
    public PartyOrderTotal partyOrderTotals = new PartyOrderTotal();

    @Expose
    public double subtotal;
    @Expose
    public double totalPv;
    @Expose
    public double totalUv;
    @Expose
    public double total;

    /**
     * Only the initial and autoship totals are summed; for example subtotals 40 and 25 give a
     * subtotal of 65. Call it again after either changes, since the combined fields are not
     * updated on their own.
     */
    public void calculate() {
        subtotal = initialOrderTotals.SubtotalAmount + autoshipOrderTotals.SubtotalAmount;
        total = initialOrderTotals.TotalAmount + autoshipOrderTotals.TotalAmount;
        totalPv = initialOrderTotals.TotalPV + autoshipOrderTotals.TotalPV;
        totalUv = initialOrderTotals.TotalUV + autoshipOrderTotals.TotalUV;
    }
}
