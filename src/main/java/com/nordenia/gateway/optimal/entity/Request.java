package com.nordenia.gateway.optimal.entity;

/**
 * Body of a card payments request (an authorization, its settlement or its void).
 * Fields left null are not sent.
 */
public class Request {

	public String merchantRefNum;

	/** In minor units (cents) */
	public String amount;

	public boolean dupCheck;

	public Card card;

	public Profile profile;

	public BillingDetails billingDetails;
}
