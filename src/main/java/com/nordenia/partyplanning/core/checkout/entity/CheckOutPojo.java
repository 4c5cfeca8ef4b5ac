/*
 * Checkout state for a party order, mapped by Gson: fields marked @Expose are read and written
 * when exposure filtering is on, so customerId and sameBillingAddress stay local to the app.
 */
package com.nordenia.partyplanning.core.checkout.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.partyplanning.core.checkout.OrderCheckOut;
import com.nordenia.partyplanning.core.entity.Host;
import com.nordenia.partyplanning.core.entity.OrderItem;
import com.nordenia.partyplanning.core.entity.SubmitOrder;

import java.util.ArrayList;
import java.util.List;

public class CheckOutPojo {
    @Expose
    public String hostId;

    @Expose
    public String partyId;

    @Expose
    public String cartId;

    @Expose
    public String ShipMethod;

    @Expose
    public Address ShipAddress;

    @Expose
    public Address BillAddress;

    @Expose
    public Totals totals = new Totals();

    @Expose
    public List<OrderItem> Items = new ArrayList<>();

    @Expose
    public Host Customer;

    /**
     * Mapped to the "EditableOrder" key, and true until a response or caller sets it otherwise.
     */
    @Expose
    @SerializedName("EditableOrder")
    public boolean editableOrder = true;


    /**
     * Starts as an empty SubmitOrder so callers can fill it without a null check.
     */
    @Expose
    @SerializedName("SubmitOrder")
    public SubmitOrder submitOrder = new SubmitOrder();

    @Expose
    public OrderCheckOut order;

    public String customerId;

    public boolean sameBillingAddress = true;
}
