/*
 * Product column lists joined with prices and assets, sharing one set of index constants.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces;

public interface ProductsQuery {

    String[] PROJECTION = {
            "products._id",
            "products.catalogId",
            "products.catalogPage",
            "products.name",
            "products.description",
            "products.sku",
            "prices_lists.ammount",
            "assets.contentpath",
            "products.discriminator",
            "prices_lists.priceList",
    };

    /**
     * Has the same columns as PROJECTION plus products.custom1 at index 10, which is the column
     * ASSET_NAME reads.
     */
    String [] PROJECTION_SEARCH = {
            "products._id",
            "products.catalogId",
            "products.catalogPage",
            "products.name",
            "products.description",
            "products.sku",
            "prices_lists.ammount",
            "assets.contentpath",
            "products.discriminator",
            "prices_lists.priceList",
            "products.custom1",
    };
    int ID = 0;
    int CATALOGID = 1;
    int CATALOGPAGE = 2;
    int NAME = 3;
    int DESCRIPTION = 4;
    int SKU = 5;
    /**
     * Points at prices_lists.ammount, which ItemCatalog reads as a double.
     */
    int PRICE= 6;
    int CONTENTPATH = 7;
    int DESCRIMINATOR = 8;
    int PRICE_LIST = 9;
    /**
     * Valid only with PROJECTION_SEARCH, since PROJECTION has ten columns, indexed 0 to 9.
     */
    int ASSET_NAME = 10;

}
