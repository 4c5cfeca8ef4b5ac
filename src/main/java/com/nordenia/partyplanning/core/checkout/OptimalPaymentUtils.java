/*
 * Static helpers that turn checkout data into gateway payloads and read gateway results back. One
 * builder copies card, customer and billing fields into a Request from a CheckOutPojo and the
 * other from a PartyOrderPojo, and both set the amount through getAmountGatewayOP. Capture and
 * void requests carry only a merchant reference and the dupCheck flag. A separate pair of helpers
 * checks a customer's name and packs the customer into a member-search JSON object.
 */
package com.nordenia.partyplanning.core.checkout;

import android.app.Activity;

import com.nordenia.gateway.optimal.entity.BillingDetails;
import com.nordenia.gateway.optimal.entity.CardExpiry;
import com.nordenia.gateway.optimal.entity.Profile;
import com.nordenia.gateway.optimal.entity.Request;
import com.nordenia.gateway.optimal.entity.Response;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.Card;
import com.nordenia.partyplanning.core.entity.Host;
import com.nordenia.partyplanning.core.entity.PartyOrderPojo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OptimalPaymentUtils {

    public static final String TAG_DEBUG = "resourcesLF";

    /**
     * True when the customer has a non-empty first name or a non-empty last name, so one of the
     * two is enough; a null Customer throws NullPointerException.
     */
    public static boolean isValidSearchMember(CheckOutPojo orderPojo) {
        return (orderPojo.Customer.FirstName != null && orderPojo.Customer.FirstName.length() > 0) || (orderPojo.Customer.LastName != null && orderPojo.Customer.LastName.length() > 0);
    }

    public static JSONObject getSearchMemberJson(Activity activity, MobileLibraryManager mobileLibraryManager, CheckOutPojo orderPojo) throws JSONException, LeapException {
        // The member id comes from the library manager and fills the CorporateId key; getting it
        // may throw LeapException.
        String corporateID = Utils.getCurrentMemberId(activity, mobileLibraryManager);
        JSONObject memberJS = new JSONObject();
        Host customer = orderPojo.Customer;
        memberJS.put("CorporateId", corporateID);
        memberJS.put("MemberType", "Customer");
        // With org.json, put with a null value removes the key rather than storing JSON null, so
        // customer fields that are null are left out of the object.
        memberJS.put("MemberId", customer.MemberId);
        memberJS.put("SponsorId", customer.SponsorID);
        memberJS.put("FirstName", customer.FirstName);
        memberJS.put("LastName", customer.LastName);
        memberJS.put("Email", customer.Email);
        memberJS.put("Phone", customer.Phone);
        return memberJS;
    }

    // Gateway amount is expressed in minor units (cents).
    public static String getAmountGatewayOP(double totalAmount) {
        // Rounding absorbs binary floating-point error: 19.99 * 100 evaluates to
        // 1998.9999999999998, which Math.round turns into 1999, returned as "1999".
        return String.valueOf(Math.round(totalAmount * 100));
    }

    /**
     * Card number, CVV and expiry go into the card entity, the checkout customer's name and email
     * into the profile, and the card's Address_2 into billing details. The merchant reference is
     * partyId and the amount comes from the card's own Amount, not from the order totals. A null
     * Customer or Address_2 throws NullPointerException.
     */
    public static Request getRequestGateway(Card card, CheckOutPojo mCheckOutPojo) {

        CardExpiry expiration = new CardExpiry();
        expiration.month = card.ExpirationMonth;
        expiration.year = card.ExpirationYear;
        com.nordenia.gateway.optimal.entity.Card cardEntity = new com.nordenia.gateway.optimal.entity.Card();
        cardEntity.cardNum = card.Number;
        cardEntity.cvv = card.CVV;
        cardEntity.cardExpiry = expiration;

        Profile profile = new Profile();
        profile.firstName = mCheckOutPojo.Customer.FirstName;
        profile.lastName = mCheckOutPojo.Customer.LastName;
        profile.email = mCheckOutPojo.Customer.Email;

        BillingDetails billingDetails = new BillingDetails();
        billingDetails.street = card.Address_2.Address1;
        billingDetails.state = card.Address_2.State;
        billingDetails.city = card.Address_2.City;
        billingDetails.zip = card.Address_2.Zip;

        Request requestAuth = new Request();
        requestAuth.profile = profile;
        requestAuth.billingDetails = billingDetails;
        requestAuth.card = cardEntity;
        requestAuth.dupCheck = false;
        requestAuth.merchantRefNum = mCheckOutPojo.partyId;
        requestAuth.amount = getAmountGatewayOP(card.Amount);

        return requestAuth;
    }

    /**
     * Same mapping as getRequestGateway, except that the profile comes from the host order's
     * customer inside the party and the merchant reference from PartyId; a null link anywhere on
     * that path throws NullPointerException.
     */
    public static Request getRequestGatewayAuth(Card card, PartyOrderPojo data) {

        CardExpiry expiration = new CardExpiry();
        expiration.month = card.ExpirationMonth;
        expiration.year = card.ExpirationYear;
        com.nordenia.gateway.optimal.entity.Card cardEntity = new com.nordenia.gateway.optimal.entity.Card();
        cardEntity.cardNum = card.Number;
        cardEntity.cvv = card.CVV;
        cardEntity.cardExpiry = expiration;

        Profile profile = new Profile();
        profile.firstName = data.party.HostOrder.Customer.FirstName;
        profile.lastName = data.party.HostOrder.Customer.LastName;
        profile.email = data.party.HostOrder.Customer.Email;

        BillingDetails billingDetails = new BillingDetails();
        billingDetails.street = card.Address_2.Address1;
        billingDetails.state = card.Address_2.State;
        billingDetails.city = card.Address_2.City;
        billingDetails.zip = card.Address_2.Zip;

        Request requestAuth = new Request();
        requestAuth.profile = profile;
        requestAuth.billingDetails = billingDetails;
        requestAuth.card = cardEntity;
        requestAuth.dupCheck = false;
        requestAuth.merchantRefNum = data.PartyId;
        requestAuth.amount = getAmountGatewayOP(card.Amount);

        return requestAuth;
    }

    /**
     * Amount, card and profile stay unset, so the merchant reference is the only identifier this
     * request carries.
     */
    public static Request getRequestGatewayCapture(String id) {
        Request requestCapture = new Request();
        requestCapture.merchantRefNum = id;
        requestCapture.dupCheck = false;
        return requestCapture;
    }

    /**
     * Built the same way as the capture request, with the merchant reference as its only
     * identifier.
     */
    public static Request getRequestGatewayVoidAuth(String id) {
        Request requestVoidAuth = new Request();
        requestVoidAuth.merchantRefNum = id;
        requestVoidAuth.dupCheck = false;
        return requestVoidAuth;
    }

    /**
     * Returns true at the first response whose error is non-null and stops scanning there; an
     * empty list returns false.
     */
    public static boolean hasErrorsAuth(List<Response> mResponsesAuth) {
        boolean executeVoidAuth = false;
        for (Response response : mResponsesAuth) {
            if (response.error != null) {
                executeVoidAuth = true;
                break;
            }
        }
        return executeVoidAuth;
    }

    public static boolean hasErrorCapture(List<Response> mResponsesCapture) {
        boolean executeVoidCapture = false;
        // Looks only at the list's size, not at each element's error field: any non-empty list
        // returns true whatever its elements hold, and an empty list returns false.
        if (mResponsesCapture.size() > 0) {
            executeVoidCapture = true;
        }
        return executeVoidCapture;
    }
}
