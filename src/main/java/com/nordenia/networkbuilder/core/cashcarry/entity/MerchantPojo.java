/*
 * Plain holder for a merchant's contact, address, tax, identity and bank fields. Every field is
 * public, starts null and carries no Gson annotation, and dates and the citizen flag are kept as
 * text.
 */
package com.nordenia.networkbuilder.core.cashcarry.entity;

import com.nordenia.networkbuilder.core.common.entity.SimpleAddress;

public class MerchantPojo {

	public String SubscriberId;
	public String Phone;
	public String Email;
	public String FirstName;
	public String LastName;

	public SimpleAddress Address;
	public String DateOfBirth;

	public String FedTaxId;
	public String SSN;
	public String CorporateId;

	public String ForeingId;
	public String ForeingIdType;

	public String BankAccount;
	public String BankRouting;
	public String ExpirationDate;

	public String BusinessName;

	public String USCitizen;

	public String IssuanceCountry;
}
