/*
 * Address-and-phone view of an account, filled by MyData.getMyAddress.
 */
package com.nordenia.stencil.lib.core.account.entity;

public class MyDataAddress{

	public String address1;
	public String address2;
	public String city;
	public String state;
	public String zip;
	public String phone;
}
