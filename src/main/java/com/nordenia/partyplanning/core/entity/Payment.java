/*
 * Combines the ways an order is paid: an optional Cash entry, any number of cards and coupons, and
 * the paying account.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Payment {
    @Expose
    public Cash Cash;
    @Expose
    public List<Card> Cards = new ArrayList<>();
    @Expose
    public List<Coupon> Coupons = new ArrayList<>();
    @Expose
    public String PayerAccount;
}
