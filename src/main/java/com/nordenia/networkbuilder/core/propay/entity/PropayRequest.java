/*
 * Plain data holder for a payment request, with public fields grouped into a description, billing
 * contact data, direct-debit account data and a payer account id, and no logic.
 */
package com.nordenia.networkbuilder.core.propay.entity;

public class PropayRequest {
    public String description;
    //billing data
    public String address1;
    public String address2;
    public String zipCode;
    public String city;
    public String state;
    public String country;
    public String telephoneNumber ;
    public String email;

    //direct debit data
    public String accountName ;
    public String paymentMethodType;
    public String accountCountryCode;
    public String accountNumber;
    public String expirationDate;

    public String payerAccountId;
}
