/*
 * Order request body mapped by Gson, holding buyer details, price and order type, addresses,
 * shipping method, line items and extra data. @Expose marks every field for a Gson instance that
 * skips unexposed fields.
 */
package com.nordenia.networkbuilder.core.myorder.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.AdditionalData;
import com.nordenia.networkbuilder.core.common.entity.Address;

import java.util.ArrayList;
import java.util.List;

public class CalculateOrder {
    @Expose
    public String Email; 
    @Expose
    public String FirstName ; 
    @Expose
    public String LastName; 
    @Expose
    public String Mobile ;
    @Expose
	public String CorporateID;
    /**
     * Has no SerializedName, so its JSON key is the field name exactly, "sponsorID", unlike the
     * capitalised keys of its neighbours.
     */
    @Expose
    public String sponsorID;
    @Expose
    public String PriceType;
    @Expose
    public String OrderType;
    @Expose
    @SerializedName("ShippingAddress")
    public Address shippingAddress;
    @Expose
    @SerializedName("ShipMethod")
    public String shipMethod;
    @Expose
    public Address BillingAddress;

    /**
     * Both lists start empty, so when nothing is added Gson writes [] instead of leaving the key
     * out as it does for null.
     */
    @Expose
    @SerializedName("OrderItems")
    public List<CalculateOrderItem> orderItems = new ArrayList<>();
    @Expose
    public List<AdditionalData> AdditionalData = new ArrayList<>();
    
}
