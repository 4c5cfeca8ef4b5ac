/*
 * Holds the result of fetching autoship orders: the list of orders and a response status, both
 * marked @Expose so a Gson built to require that annotation reads and writes them.
 */
package com.nordenia.networkbuilder.core.autoship.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;

import java.util.ArrayList;
import java.util.List;

public class NBGetAutoOrder {

    /**
     * Starts as an empty list, so a response without this key leaves an empty list rather than
     * null; only setAutoOrders or an explicit null can make it null.
     */
    @Expose
    private List<AutoshipOrder> AutoOrders = new ArrayList<AutoshipOrder>();
    @Expose
    private ResponseStatus ResponseStatus;

    /**
     * 
     * @return
     *     The AutoOrders
     */
    public List<AutoshipOrder> getAutoOrders() {
        return AutoOrders;
    }

    /**
     * 
     * @param AutoOrders
     *     The AutoOrders
     */
    public void setAutoOrders(List<AutoshipOrder> AutoOrders) {
        this.AutoOrders = AutoOrders;
    }

    /**
     * 
     * @return
     *     The ResponseStatus
     */
    public ResponseStatus getResponseStatus() {
        return ResponseStatus;
    }

    /**
     * 
     * @param ResponseStatus
     *     The ResponseStatus
     */
    public void setResponseStatus(ResponseStatus ResponseStatus) {
        this.ResponseStatus = ResponseStatus;
    }

}
