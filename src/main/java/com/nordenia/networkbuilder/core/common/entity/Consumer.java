/*
 * Gson-mapped person record used for enrollment, with identity numbers, login, contact, spouse,
 * bill/ship/mail addresses, bank detail, enroller and membership fields.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Consumer {
	@Expose
	public String OrgUnit;
	@Expose
	public String SponsorID;
	@Expose
	public String CorporateID;
	@Expose
	public String EnrolleeID;
	@Expose
	public String NIN;
	@Expose
	public String NIN2;
	@Expose
	public String SpouseNIN1;
	@Expose
	public String SpouseNIN2;
	@Expose
	public String UserName;
	@Expose
	public String Password;
	@Expose
	public String Phone;
	@Expose
	public String Phone2;
	@Expose
	public String Mobile;
	@Expose
	public String Fax;
	@Expose
	public String Email;
	@Expose
	public String FirstName;
	@Expose
	public String SpouseFirstName;
	@Expose
	public String LastName;
	@Expose
	public String SpouseLastName;
	@Expose
	public String MiddleName;
	@Expose
	public String SpouseMiddleName;
	@Expose
	public Address BillAddress;
	@Expose
	public Address ShipAddress;
	@Expose
	public Address MailAddress;
	@Expose
	public String DateOfBirth;
	@Expose
	public String Locale;
	@Expose
	public BankDetail BankDetail;
	@Expose
	public String SubscriptionType;
	@Expose
	public String MemberType;
	@Expose
	public String EnrollerID;
	@Expose
	public String EnrollerFirstName;
	@Expose
	public String EnrollerLastName;
	/**
	 * The field and its JSON key are spelled "Gener", and renaming the field would change that
	 * key.
	 */
	@Expose
	public String Gener;
	@Expose
	public String PreferredName;
	@Expose
	public String Title;
	@Expose
	public String MaritalStatus;
	/**
	 * The only member that starts non-null; the three addresses and BankDetail stay null until a
	 * caller sets them.
	 */
	@Expose
	public List<AdditionalData> AdditionalData = new ArrayList<AdditionalData>();
	@Expose
	public String Company;
	@Expose
	public String Signature;
	/**
	 * A boxed Boolean, so it can be true, false or null, and null means the conditions were never
	 * answered.
	 */
	@Expose
	public Boolean AcceptConditions;
	@Expose
	public String PaymentType;
	@Expose
	public String TimeZone;
	@Expose
	public String DeviceType;
}
