/*
 * Column indices and projection for the parties table. Each index constant is its column's
 * position in PROJECTION; for example, HOSTNAME is 5 for parties.host_name. QUERTY repeats the
 * cart SQL of CartsQuery.QUERTY, with its two placeholders bound first for payments and then for
 * carts.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces;

public interface PartyQuery {
int ROWID = 0;
int PARTYID = 1;
int SUBSCRIBERID = 2;
int STATE = 3;
int NAME = 4;
int HOSTNAME = 5;
int JSONDATA= 6;
int CREATIONDATE= 7;

/**
 * The order here fixes the index constants above, so inserting a column shifts every later index.
 */
String[] PROJECTION = {
        "parties._id",
        "parties.party_id",
        "parties.subscriber_id",
        "parties.state",
        "parties.name",
        "parties.host_name",
        "parties.json_data",
        "parties.creation_date",
};

    /*Queries Carts*/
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





}
