/*
 * Serializable, Gson-mapped postal address with the contact name and phone for that address.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Address entity POJO.
 */
public class Address implements Serializable {	
	@Expose
	public String Address1;
	
	@Expose
	public String Address2;
	
	@Expose
	public String Address3;
	
	@Expose
	public String Zip;
	
	@Expose
	public String State;
	
	@Expose
	public String County;
	
	@Expose
	public String City;
	
	@Expose
	public String Country;
	
	@Expose
	public String FirstName;
	
	@Expose
	public String LastName;
	
	@Expose
	public String Phone;
	
	/**
	 * Returns an address with every field null; it exists so callers such as Card.createEmpty get
	 * a non-null address object to fill in.
	 */
	public static Address createEmpty() {
		Address address = new Address();
		
		return address;
	}
	
}
