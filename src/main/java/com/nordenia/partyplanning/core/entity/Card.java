/*
 * Carries one card payment: the card data, amount, authorization and transaction results, and a
 * map of extra values. createEmpty gives a starting instance with most text fields set to empty
 * strings rather than null.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.TransDetail;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Card implements Serializable {
    @Expose
    public Address Address_2;
    @Expose
    public double Amount;
    @Expose
    public String AuthorizationCode;
    @Expose
    public String CVV;
    @Expose
    public String CVV2;
    @Expose
    public String CapturedResult;
    @Expose
    public String CardType;
    @Expose
    public String Email;
    @Expose
    public String ExpirationMonth;
    @Expose
    public String ExpirationYear;
    @Expose
    public String NameOnCard;
    @Expose
    public String Number;
    @Expose
    public String PaymentToken;
    @Expose
    public String Token;
    @Expose
    public String Trademark;
    @Expose
    public transient TransDetail TransDetail;
    @Expose
    public String TransactionId;
    @Expose
    public String TransactionStatus;
    @Expose
    public Map<String, String> AdditionalData = new HashMap<>();

    /**
     * CVV2, CapturedResult, Token, TransactionId and TransactionStatus stay null, Amount stays 0,
     * and CardType starts as Credit.
     */
    public static Card createEmpty() {
        Card card = new Card();
        card.Address_2 = Address.createEmpty();
        card.CardType = "Credit";
        card.CVV = "";
        card.Email = "";
        card.ExpirationMonth = "";
        card.ExpirationYear = "";
        card.Number = "";
        card.PaymentToken = "";
        card.Trademark = "";
        card.NameOnCard = "";
        card.AuthorizationCode = "";
        card.TransDetail = new TransDetail();
        return card;
    }

    /**
     * Returns Number, which is null on a card built with new rather than createEmpty.
     */
    @Override
    public String toString() {
        return Number;
    }
}
