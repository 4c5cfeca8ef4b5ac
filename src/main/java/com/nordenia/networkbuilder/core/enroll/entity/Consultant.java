/*
 * Gson model of an enrolling member's profile, grouping names, identity numbers, birth date,
 * member and subscription type, login details, contact numbers, ship, mail and bill addresses,
 * sponsor and enroller ids, signatures, bank details, device locale data and the response status.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.AdditionalData;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.BankDetail;
import com.nordenia.networkbuilder.core.common.entity.CustomResponse;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;

import java.util.ArrayList;
import java.util.List;

public class Consultant {
    @Expose
    public String CorporateID;
    @Expose
    public String FirstName;
    @Expose
    public String MiddleName;
    @Expose
    public String LastName;
    @Expose
    public String PreferredName;
    @Expose
    public String Company;
    @Expose
    public String MaritalStatus;
    @Expose
    public String SpouseFirstName;
    @Expose
    public String SpouseMiddleName;
    @Expose
    public String SpouseLastName;
    @Expose
    public String NIN;
    @Expose
    public String NIN2;
    @Expose
    public String DateOfBirth;
    @Expose
    public String MemberType;
    @Expose
    public String SubscriptionType;
    @Expose
    public String UserName;
    @Expose
    public String Email;
    @Expose
    public String Password;
    @Expose
    public String PaymentType;
    @Expose
    public String OrgUnit;
    @Expose
    public Address ShipAddress;
    @Expose
    public Address MailAddress;
    @Expose
    public Address BillAddress;
    @Expose
    public String Phone;
    @Expose
    public String Phone2;
    @Expose
    public String Mobile;
    @Expose
    public String Fax;
    @Expose
    public String SponsorID;
    @Expose
    public String EnrollerID;
    @Expose
    public String EnrolleeID;
    /**
     * A primitive, so it defaults to false and Gson always writes it, while unset strings are
     * skipped unless the Gson instance serializes nulls.
     */
    @Expose
    public boolean AcceptConditions;
    @Expose
    public String SpouseNIN1;
    @Expose
    public String SpouseNIN2;
    @Expose
    public String Gener;
    /**
     * Signatures declares no Expose fields, so a Gson that excludes unexposed fields writes this
     * object without its two strings.
     */
    @Expose
    public Signatures Signatures;
    /**
     * Both lists start empty rather than null.
     */
    @Expose
    public List<AdditionalData> AdditionalData = new ArrayList<AdditionalData>();
    @Expose
    public List<CustomResponse> CustomResponse = new ArrayList<CustomResponse>();
    @Expose
    public ResponseStatus ResponseStatus;

    @Expose
    public String EnrollerFirstName;
    @Expose
    public String EnrollerLastName;

    /**
     * Locale, time zone and device type are free strings; nothing here checks them.
     */
    @Expose
    public String Locale;
    @Expose
    public String TimeZone;
    @Expose
    public String DeviceType;

    @Expose
    public BankDetail BankDetail;
    /**
     * A single string kept apart from the Signatures object above; both are written when set.
     */
    @Expose
    public String Signature;

    @Expose
    public String Title;
}
