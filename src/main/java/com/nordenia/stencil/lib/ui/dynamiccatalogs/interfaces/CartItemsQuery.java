/*
 * Column list for cart item queries, with constants giving each column's position in PROJECTION.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces;

public interface CartItemsQuery {

    String[] PROJECTION = {
            "cart_items.cart_id",
            "cart_items.product_name",
            "cart_items.quantity",
            "cart_items.origin_price",
            "cart_items.unit_price",
            "cart_items.sku",
            "cart_items.drawable_path",
            "cart_items.buyerType",
            "cart_items.backOrder",
    };

    /**
     * These must stay in step with PROJECTION's order; for example, QUANTITY is 2 because quantity
     * is the third column.
     */
    int CARTID = 0;
    int PRODUCTNAME = 1;
    int QUANTITY = 2;
    int ORIGINPRICE = 3;
    int UNITPRICE = 4;
    int SKU = 5;
    int PATH = 6;
    int BUYERTYPE = 7;
    int BACKORDER = 8;


}
