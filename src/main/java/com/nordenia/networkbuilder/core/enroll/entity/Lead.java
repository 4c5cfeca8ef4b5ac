/*
 * Gson model of one lead: identity, contact data, birth date, three addresses, sponsor, creation
 * time and whether the lead has enrolled.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;

public class Lead {
    @Expose
    public String Id;
    @Expose
    public String RequestedNamespace;
    @Expose
    public String FirstName;
    @Expose
    public String LastName;
    @Expose
    public String MiddleName;
    @Expose
    public String Email;
    @Expose
    public String Phone;
    @Expose
    public String DateOfBirth;
    @Expose
    public Address BillingAddress;
    @Expose
    public Address MailingAddress;
    @Expose
    public Address ShippingAddress;
    @Expose
    public String SponsorId;
    @Expose
    public String SponsorUserName;
    @Expose
    public String CreatedAt;
    /**
     * Boxed, so it stays null when the JSON omits it.
     */
    @Expose
    public Boolean Enrolled;

    /**
     * Joins first and last name with a space; unset parts print as null, giving "null null" when
     * both are missing.
     */
    @Override
    public String toString() {
        return FirstName + " " + LastName;
    }
}
