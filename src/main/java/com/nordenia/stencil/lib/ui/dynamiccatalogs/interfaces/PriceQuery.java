/*
 * Column list for price list queries, with indices 0 to 3 giving each column's position in
 * PROJECTION.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces;

public interface PriceQuery {
    String[] PROJECTION = {
            "prices_lists._id",
            "prices_lists.ammount",
            "prices_lists.sku",
            "prices_lists.priceList",
    };
    int ID = 0;
    int AMMOUNT = 1;
    int SKU = 2;
    int PRICELIST = 3;
}
