/*
 * Holds a coupon code and its amount, which is stored as a float, with a map of extra values.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

public class Coupon {
    @Expose
    public float Amount;
    @Expose
    public String Code;
    @Expose
    public Map<String, String> AdditionalData = new HashMap<>();

}
