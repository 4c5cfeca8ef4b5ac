/*
 * Bank account number and name pair, both exposed to Gson.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

public class BankDetail {
	@Expose
	public String Account;
	
	@Expose
	public String Name;
}
