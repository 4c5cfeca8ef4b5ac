/*
 * Wraps one CalculateOrder under the JSON key "Order", so Gson reads and writes it as {"Order":
 * {...}}.
 */
package com.nordenia.networkbuilder.core.myorder.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CalculateOrderPOJO {
    @SerializedName("Order")
    @Expose
    private CalculateOrder order;

    public CalculateOrder getOrder() {
        return order;
    }

    public void setOrder(CalculateOrder order) {
        this.order = order;
    }
    
}
