/*
 * Builds the JSON strings used in checkout. getJsonItems assembles cart extra data by hand with
 * JsonObject. The other builders map a CheckOutPojo onto typed request objects and serialize them
 * with a new Gson. Order type is "SingleOrder" when partyId is "0" and "PartyOrder" otherwise.
 * getSubmitOrder changes the pojo's submitOrder and the card objects in place, as well as
 * returning JSON.
 */
package com.nordenia.partyplanning.core.checkout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nordenia.gateway.optimal.entity.Response;
import com.nordenia.partyplanning.core.checkout.adapter.CheckOutCardInfoAdapter;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.Addresses;
import com.nordenia.partyplanning.core.entity.Card;
import com.nordenia.partyplanning.core.entity.Cash;
import com.nordenia.partyplanning.core.entity.Payment;
import com.nordenia.partyplanning.core.entity.SubmitOrder;
import com.nordenia.partyplanning.core.entity.VerifyAddresses;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;

import java.util.ArrayList;
import java.util.List;

public class JsonExtraData {
    public static final String PARTY_ID = "partyId";
    public static final String CART_ID = "cartId";
    public static final String PATH = "Path";
    public static final String ORDER = "order";
    public static final String TOTALS = "totals";
    public static final String ORDER_TYPE = "SingleOrder";
    public static final String ORDER_TYPE_PARTY = "PartyOrder";
    public static final String TOTAL = "total";
    public static final String SUBTOTAL = "subtotal";
    public static final String ITEMS = "OrderItems";
    public static final String SKU = "Sku";
    public static final String QUANTITY = "Qty";
    public static final String PRICE = "Price";
    public static final String PV = "PV";
    public static final String QV = "QV";
    public static final String BKODRQTY = "BkOdrQty";
    public static final String AVAILQTY = "AvailQty";
    public static final String DESCRIPTION = "Description";

    /**
     * Output shape: partyId, cartId, order.OrderItems[], and totals with total 0.00 and the
     * computed subtotal. A null items list gives an empty array and a subtotal of 0.
     */
    public static String getJsonItems(List<ProductItem> items, String partyId, String cartId) {
        JsonObject json = new JsonObject();
        json.addProperty(PARTY_ID, partyId);
        json.addProperty(CART_ID, cartId);
        JsonObject orderJson = new JsonObject();
        double subTotal = 0.00;
        JsonArray orderItemsJsonArray = new JsonArray();
        if (items != null) {
            for (ProductItem cartItem : items) {
                JsonObject orderItemJson = new JsonObject();
                orderItemJson.addProperty(SKU, cartItem.sku);
                orderItemJson.addProperty(QUANTITY, cartItem.qty);
                // PV, AvailQty, QV and BkOdrQty start at 0. The summary step's updateProducts
                // later copies server values into these fields.
                orderItemJson.addProperty(PV, 0);
                orderItemJson.addProperty(AVAILQTY, 0);
                orderItemJson.addProperty(QV, 0);
                orderItemJson.addProperty(BKODRQTY, 0);
                // Price uses originPrice, while the subtotal below uses price. Non-numeric strings
                // throw NumberFormatException.
                orderItemJson.addProperty(PRICE, Double.parseDouble(cartItem.originPrice));
                orderItemJson.addProperty(PATH, cartItem.drawablePath);
                orderItemsJsonArray.add(orderItemJson);
                // Example: qty "2" and price "4.50" add 9.0 to the subtotal.
                subTotal += Double.parseDouble(cartItem.qty) * Double.parseDouble(cartItem.price);
            }
        }
        orderJson.add(ITEMS, orderItemsJsonArray);
        json.add(ORDER, orderJson);
        JsonObject totalsJson = new JsonObject();
        totalsJson.addProperty(TOTAL, 0.00);
        totalsJson.addProperty(SUBTOTAL, subTotal);
        json.add(TOTALS, totalsJson);
        return json.toString();
    }

    public static String getJsonTotals(CheckOutPojo data) {
        CheckOutTotals party = new CheckOutTotals();
        party.OrderId = data.order.OrderID;
        party.CorporateId = data.Customer.EnrollerID;
        // partyId must be non-null. "0" marks an order with no party.
        party.OrderType = data.partyId.equals("0") ? ORDER_TYPE : ORDER_TYPE_PARTY;
        party.PartyId = data.partyId;
        party.HostId = data.hostId;
        party.ShipMethod = data.ShipMethod;
        party.PriceType = data.Customer.MemberType;
        party.Customer = data.Customer;
        party.BillAddress = data.Customer.BillAddress;
        party.ShipAddress = data.Customer.ShipAddress;
        // The lists are shared by reference with the pojo, not copied.
        party.Items = data.order.OrderItems;
        party.Specials = data.order.Specials;
        return new Gson().toJson(party);
    }

    public static String getSubmitOrder(CheckOutPojo data, CheckOutCardInfoAdapter mCardInfoAdapter, List<Response> mResponsesAuth) {
        // Missing parts are created, and existing ones are kept, so fields already on submitOrder,
        // such as Donations and RoundUp, survive into the request.
        if (data.submitOrder == null) {
            data.submitOrder = new SubmitOrder();
        }
        if (data.submitOrder.Payment == null) {
            data.submitOrder.Payment = new Payment();
        }
        if (data.submitOrder.Payment.Cash == null) {
            data.submitOrder.Payment.Cash = new Cash();
        }
        List<Card> cards = new ArrayList<>();
        // Cards are paired with authorization responses by index. mResponsesAuth must have at
        // least as many entries as there are cards, or get throws.
        for (int index = 0; index < mCardInfoAdapter.getCards().size(); index++) {
            Card card = mCardInfoAdapter.getCards().get(index);
            card.CapturedResult = mResponsesAuth.get(index).id;
            cards.add(card);
        }
        data.submitOrder.Payment.Cards = cards;
        data.submitOrder.OrderId = data.order.OrderID;
        data.submitOrder.CorporateId = data.Customer.EnrollerID;
        data.submitOrder.OrderType = data.partyId.equals("0") ? ORDER_TYPE : ORDER_TYPE_PARTY;
        data.submitOrder.PartyId = data.partyId;
        data.submitOrder.HostId = data.hostId;
        data.submitOrder.ShipMethod = data.ShipMethod;
        data.submitOrder.PriceType = data.Customer.MemberType;
        data.submitOrder.Customer = data.Customer;
        data.submitOrder.BillAddress = data.Customer.BillAddress;
        data.submitOrder.ShipAddress = data.Customer.ShipAddress;
        data.submitOrder.Items = data.order.OrderItems;
        data.submitOrder.Specials = data.order.Specials;
        // Only submitOrder is serialized, not the whole pojo.
        return new Gson().toJson(data.submitOrder);
    }

    public static String getJsonAddress(CheckOutPojo data) {
        // Wraps the customer's ship and bill addresses for the address verification request.
        VerifyAddresses verifyAddress = new VerifyAddresses();

        verifyAddress.Addresses = new Addresses();
        verifyAddress.Addresses.ShipAddress = data.Customer.ShipAddress;
        verifyAddress.Addresses.BillAddress = data.Customer.BillAddress;
        return new Gson().toJson(verifyAddress);
    }
}
