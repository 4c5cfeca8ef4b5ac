/*
 * Serializable credit card record holding card data, the holder's name and address, the amount and
 * transaction results.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Credit Card entity POJO.
 */
public class Card implements Serializable { 
	@Expose
	public String TransactionStatus;
	
	@Expose
	public String ApprovalCode;
	
	@Expose
	public String CardType;
	
	@Expose
	public String Trademark;
	
	@Expose
	public String Number;
	
	@Expose
	public String CVV2;
	
	@Expose
	public String CVV;
	
	@Expose
	public String CardName;
	
	@Expose
	public String ExpirationYear;
	
	@Expose
	public String ExpirationMonth;
	
	@Expose
	public String FirstName;
	
	@Expose
	public String LastName;
	
	@Expose 
	public String Email;
	
	@Expose
	public Address Address_2;
	
	@Expose
	public double Amount;
	
	@Expose
	public String PaymentToken;
	
	@Expose
	public transient List<AdditionalData> AdditionalData = new ArrayList<AdditionalData>();
	
	@Expose
	public String Token;
	
	@Expose
	public String TransactionCode;
	
	/**
	 * Also transient and left out the same way; this is why TransDetail does not need to be
	 * Serializable for Card to be.
	 */
	@Expose
	public transient TransDetail TransDetail;
	
	@Expose
	public String TransactionFailed;
	
	/**
	 * Sets the text fields that forms read to "" and creates the nested address and TransDetail,
	 * so callers can fill a card without null checks on those. CVV2, Token, TransactionCode,
	 * TransactionStatus and TransactionFailed stay null, and Amount stays 0.
	 */
	public static Card createEmpty() {
		Card card = new Card();
		
		card.Address_2 = Address.createEmpty();
		card.CardName = "";
		card.CardType = "";
		card.CVV = "";
		card.Email = "";
		card.ExpirationMonth = "";
		card.ExpirationYear = "";
		card.Number = "";
		card.PaymentToken = "";
		card.Trademark = "";
		card.FirstName = "";
		card.LastName = "";
		card.ApprovalCode = "";
		card.TransDetail = new TransDetail();
		
		return card;
	}
	
	@Override
	public String toString() {
		// Gives the card number wherever a card is turned into text, and null if Number was never
		// set.
		return Number;
	}
}
