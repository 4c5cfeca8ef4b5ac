/*
 * Shipping options for one country, as read through Gson.
 */
package com.nordenia.partyplanning.core.checkout.entity;

import com.google.gson.annotations.Expose;

public class ShippingMethod {
    /**
     * The getters return ShippingMethodId and Description, so setId and setTitle still write the
     * base fields, which these getters ignore.
     */
    public class ShipMethods extends PopUpMenuItem {

        @Override
        public String toString() {
            return Description;
        }

        @Override
        public String getId() {
            return ShippingMethodId;
        }

        @Override
        public String getTitle() {
            return Description;
        }

        @Expose
        public String ShippingMethodId;

        @Expose
        public String Description;
    }

    @Expose
    public String CountryId;

    @Expose
    public ShipMethods[] shipMethods;
}
