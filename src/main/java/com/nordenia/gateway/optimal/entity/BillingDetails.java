/*
 * Billing street, city, state and zip nested in Request's JSON body.
 */
package com.nordenia.gateway.optimal.entity;

public class BillingDetails {

	public String street;

	public String city;

	public String state;

	public String zip;
}
