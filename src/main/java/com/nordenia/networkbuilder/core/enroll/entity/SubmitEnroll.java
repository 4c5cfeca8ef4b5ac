/*
 * Gson model of a full enrollment submission: the consultant, initial and autoship orders, custom
 * data, a warning, overall totals, payment and transaction status.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.CustomData;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.common.entity.TransactionStatus;
import com.nordenia.networkbuilder.core.common.entity.Warning;

import java.util.ArrayList;
import java.util.List;

public class SubmitEnroll {
    @Expose
    public Consultant Consultant;
    @Expose
    public InitialOrder InitialOrder;
    @Expose
    public AutoshipOrder AutoshipOrder;
    @Expose
    public List<CustomData> CustomData = new ArrayList<CustomData>();
    @Expose
    public Warning Warning;
    /**
     * SerializedName repeats the field name, so the key stays OrderTotal even if the field is
     * renamed; it starts as a new instance, unlike the other object fields, which stay null until
     * set.
     */
    @Expose
    @SerializedName("OrderTotal")
    public OrderTotal OrderTotal = new OrderTotal();

    @Expose
    public Payment Payment;
    @Expose
    public TransactionStatus TransactionStatus;

}
