/*
 * Card number, CVV and expiry nested in Request's JSON body.
 */
package com.nordenia.gateway.optimal.entity;

public class Card {

	public String cardNum;

	public String cvv;

	public CardExpiry cardExpiry;
}
