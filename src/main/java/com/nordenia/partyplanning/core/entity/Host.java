/*
 * Holds a member profile: names, birth date, gender, contact numbers, identity numbers, spouse
 * details, three addresses, a bonus bank account, signatures, login and account settings, plus a
 * map of extra values. In this package it serves as the Host of bookings and parties and as the
 * Customer of orders.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.enroll.entity.Signatures;

import java.util.HashMap;
import java.util.Map;

public class Host {
    /**
     * Billing, mailing and shipping addresses are kept separately, and none is filled by default.
     */
    @Expose
    public Address BillAddress;
    @Expose
    public BonusAccount BonusAccount;
    @Expose
    public String Company;
    @Expose
    public String DateOfBirth;
    @Expose
    public String Email;
    @Expose
    public String EnrollerID;
    @Expose
    public String Fax;
    @Expose
    public String FirstName;
    @Expose
    public String Gender;
    @Expose
    public String LastName;
    @Expose
    public String Locale;
    @Expose
    public Address MailAddress;
    @Expose
    public String MaritalStatus;
    @Expose
    public String MemberId;
    @Expose
    public String MemberType;
    @Expose
    public String MiddleName;
    @Expose
    public String Mobile;
    @Expose
    public String NIN;
    @Expose
    public String NIN2;
    @Expose
    public String OrgUnit;
    @Expose
    public String Password;
    @Expose
    public String PayoutMethod;
    @Expose
    public String Phone;
    @Expose
    public String Phone2;
    @Expose
    public String PreferredName;
    @Expose
    public Address ShipAddress;
    @Expose
    public String ShipMethod;
    @Expose
    public Signatures Signatures;
    @Expose
    public String SponsorID;
    @Expose
    public String SpouseFirstName;
    @Expose
    public String SpouseLastName;
    @Expose
    public String SpouseMiddleName;
    @Expose
    public String SpouseNIN1;
    @Expose
    public String SpouseNIN2;
    @Expose
    public String TimeZone;
    @Expose
    public String Title;
    @Expose
    public String UserName;
    /**
     * If the incoming JSON has no AdditionalData, Gson keeps this empty map, because it builds the
     * object through the no-arg constructor. An explicit null in the JSON replaces it.
     */
    @Expose
    public Map<String, String> AdditionalData = new HashMap<>();

}
