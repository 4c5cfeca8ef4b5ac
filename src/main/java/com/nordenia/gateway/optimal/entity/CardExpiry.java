/*
 * Expiry month and year, kept as strings, nested in Card.
 */
package com.nordenia.gateway.optimal.entity;

public class CardExpiry {

	public String month;

	public String year;
}
