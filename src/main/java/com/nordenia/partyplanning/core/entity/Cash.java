/*
 * Holds a cash payment amount, 0 by default, plus a map of extra string values.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

public class Cash {
    @Expose
    public double Amount;
    @Expose
    public Map<String, String> AdditionalData = new HashMap<>();
}
