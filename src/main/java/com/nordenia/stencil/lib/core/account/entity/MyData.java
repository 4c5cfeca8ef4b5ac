/*
 * Holds a user's account profile as public fields and splits it into two smaller views, one for
 * personal information and one for address, each built as a new object from the current field
 * values.
 */
package com.nordenia.stencil.lib.core.account.entity;

public class MyData {

	public String username;
	public String subscriberId;
	public String email;
	public String firstName;
	public String lastName;
	public String address1;
	public String address2;
	public String city;
    public String state;
	public String zip;
	public String phone;
	public String birthDate;
	
	/**
	 * Copies only username, email and the two name fields; subscriberId, birthDate and the address
	 * fields are left out.
	 */
	public MyDataInformation getMyInformation(){
		MyDataInformation information = new MyDataInformation();
        information.username = this.username;
        information.email = this.email;
        information.firstName = this.firstName;
        information.lastName = this.lastName;
		return information; 
	}
	
	/**
	 * Copies the address fields and phone into a new object, so later changes to this profile do
	 * not reach it.
	 */
	public MyDataAddress getMyAddress(){
		MyDataAddress address = new MyDataAddress();
		address.address1 = this.address1;
		address.address2 = this.address2;
		address.city = this.city;
		address.state = this.state;
		address.zip = this.zip;
		address.phone = this.phone;
		return address;
	}
}
