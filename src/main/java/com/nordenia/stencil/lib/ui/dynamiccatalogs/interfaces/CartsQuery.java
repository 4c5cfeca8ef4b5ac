/*
 * Raw SQL and a column projection for carts. QUERTY selects one cart plus, as its twelfth column,
 * the sum of that cart's payments. PROJECTION lists the cart columns ending with is_host.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces;

public interface CartsQuery {
    /**
     * There are two placeholders: the first filters payments and the second filters carts, so
     * arguments are bound in that order. To match a single cart, both take its id.
     */
    String QUERTY =
            "SELECT " +
                    "carts._id," +
                    "carts.cart_id," +
                    "carts.creation_date," +
                    "carts.name," +
                    "carts.total," +
                    "carts.buyerType," +
                    "carts.type_order," +
                    "carts.sincronized," +
                    "carts.credit," +
                    "carts.extra_data," +
                    "carts.party_id," +

                    "(SELECT SUM(payments.amount )" +
                    " FROM payments" +
                    " WHERE payments.cart_id =? " +
                    " ) payments" +
                    " FROM carts" +
                    " WHERE carts.cart_id=?";
    String [] PROJECTION = {
            //cart values
            "carts._id",
            "carts.cart_id",
            "carts.creation_date",
            "carts.name",
            "carts.total",
            "carts.buyerType",
            "carts.type_order",
            "carts.sincronized",
            "carts.credit",
            "carts.extra_data",
            "carts.party_id",
            "carts.is_host",
    };
    int ID = 0;
    int CARTID = 1;
    int DATETIME = 2;
    int NAME = 3;
    int TOTAL = 4;
    int BUYERTYPE = 5;
    int TYPEORDER = 6;
    int SYNCRONIZED = 7;
    int CREDIT = 8;
    int EXTRAS = 9;
    /**
     * PAYMENTS_SUM indexes QUERTY's result, where the payments subquery is column 11. IS_HOST
     * indexes PROJECTION, where is_host is also at 11.
     */
    int PAYMENTS_SUM=11;
    int PARTYID = 10;
    int IS_HOST=11;


}
