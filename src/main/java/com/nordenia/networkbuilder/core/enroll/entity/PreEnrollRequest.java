/*
 * Gson model of a pre-enrollment request with namespace, names, contact, birth date, sponsor and
 * three addresses. Its fields match Lead's, minus Id, CreatedAt and Enrolled.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;

public class PreEnrollRequest{

	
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
	public String SponsorId;
	@Expose
	public String SponsorUserName;
	@Expose
	public Address BillingAddress;
	@Expose
	public Address ShippingAddress;
	@Expose
	public Address MailingAddress;	
 
}
