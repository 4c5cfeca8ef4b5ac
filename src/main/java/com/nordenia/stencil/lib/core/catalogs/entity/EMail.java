package com.nordenia.stencil.lib.core.catalogs.entity;

/**
 * Plain data holder; every field is null until set.
 */
public class EMail {
	public String name;
	public String destination;
	public String profFirstName;
	public String profLastName;
	public String profEmail;
	public String destCopy;
	public String destBCopy;
	public String notes;
	
	
}
