/*
 * Gson model of a member's user name, names, type, status, sponsor id and email.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;

public class Member{
	
	@Expose
	public String UserName;
	@Expose
	public String FirstName;
	@Expose
	public String LastName;
	@Expose
	public String MemberType;
	@Expose
	public String Status;
	@Expose
	public String SponsorID;
	@Expose
	public String Email;
}
