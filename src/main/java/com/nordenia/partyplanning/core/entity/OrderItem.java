/*
 * Represents one order line and builds one from a catalog cart item.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;

import java.util.HashMap;
import java.util.Map;

public class OrderItem {
    @Expose
    public int AvailQty;
    @Expose
    public int BkOdrQty;
    @Expose
    public String Description;
    @Expose
    public String OrdItemID;
    @Expose
    public double PV;
    @Expose
    public String Path;
    @Expose
    public double Price;
    @Expose
    public double QV;
    @Expose
    public int Qty;
    @Expose
    public String Sku;
    @Expose
    public Map<String, String> AdditionalData = new HashMap<>();

    /**
     * Parses the cart item's qty and originPrice strings; for example, "3" and "12.50" give Qty 3
     * and Price 12.5. A non-numeric qty throws NumberFormatException, and a null originPrice
     * throws NullPointerException. PV, QV and the stock counts are 0, and OrdItemID stays null.
     */
    public static OrderItem getOrderByObject(ProductItem cartItem) {
        OrderItem orderItem = new OrderItem();
        orderItem.Sku = cartItem.sku;
        orderItem.Qty = Integer.parseInt(cartItem.qty);
        orderItem.PV = 0;
        orderItem.QV = 0;
        orderItem.AvailQty = 0;
        orderItem.BkOdrQty = 0;
        orderItem.Price = Double.parseDouble(cartItem.originPrice);
        orderItem.Path = cartItem.drawablePath;
        orderItem.Description = cartItem.getTitle();

        return orderItem;
    }
}
