/*
 * Gson-mapped order returned at checkout; its fields are read and written only where marked
 * @Expose when Gson is set to honour that annotation. Its one behaviour, updateProducts, copies
 * server price, volume and stock values onto local products by SKU and flags those that can't be
 * filled as ordered.
 */
package com.nordenia.partyplanning.core.checkout;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.AdditionalData;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.CustomResponse;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.common.entity.Warning;
import com.nordenia.partyplanning.core.entity.OrderItem;
import com.nordenia.partyplanning.core.entity.Promotion;
import com.nordenia.partyplanning.core.entity.Reward;
import com.nordenia.partyplanning.core.entity.Special;

import java.util.ArrayList;
import java.util.List;

public class OrderCheckOut {

    @Expose
    public String CorporateID;

    @Expose
    public String CustomerID;

    @Expose
    public String OrderID;

    @Expose
    public String OrderType;

    @Expose
    public String PriceType;

    @Expose
    public String OrgUnitID;

    @Expose
    public String FirstName;

    @Expose
    public String MiddleName;

    @Expose
    public String LastName;

    @Expose
    public String Email;

    @Expose
    public String Mobile;

    @Expose
    public String Phone;

    @Expose
    public String ShipMethod;

    @Expose
    public double Subtotal;

    @Expose
    public double ModifiedSubtotal;

    @Expose
    public OrderTotal OrderTotal;

    @Expose
    public Address ShippingAddress;

    @Expose
    public Address BillingAddress;

    /**
     * The list fields start empty, so a response that omits them leaves an empty list instead of
     * null.
     */
    @Expose
    public List<OrderItem> OrderItems = new ArrayList<>();

    @Expose
    public List<Special> Specials = new ArrayList<>();

    @Expose
    public List<Reward> Rewards = new ArrayList<>();

    @Expose
    public List<Promotion> Promotions = new ArrayList<>();

    @Expose
    public Warning Warning;

    @Expose
    public ResponseStatus ResponseStatus;

    @Expose
    public String SponsorID;

    @Expose
    public List<AdditionalData> AdditionalData = new ArrayList<>();

    @Expose
    public List<CustomResponse> CustomResponse = new ArrayList<>();

    /**
     * Compares each local product with every order item; when several items share a SKU, the last
     * one wins. Products with no match are left untouched, and a null local Sku throws
     * NullPointerException.
     */
    public void updateProducts(List<Product> localOrderItems) {
        for (Product localProduct : localOrderItems)
            for (OrderItem remoteProduct : OrderItems)
                if (localProduct.Sku.equals(remoteProduct.Sku)) {
                    localProduct.Price = remoteProduct.Price;
                    localProduct.PV = remoteProduct.PV;
                    // The local UV field takes the remote QV value.
                    localProduct.UV = remoteProduct.QV;
                    localProduct.availQty = remoteProduct.AvailQty;
                    localProduct.bkOdrQty = remoteProduct.BkOdrQty;
                    // Conflict when stock is below the ordered quantity (e.g. 2 available for 3
                    // ordered) or when both available and back-order quantities are zero; the flag
                    // is only set here, never cleared.
                    if (localProduct.availQty < localProduct.Qty || (localProduct.availQty == 0 && localProduct.bkOdrQty == 0))
                        localProduct.hasConflict = true;
                }
    }
}
