/*
 * Holds one address-validation result, with error details, an id and an Address, all exposed to
 * Gson.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

public class ResultAddr{
	@Expose
	public String ErrorCode;
	@Expose
	public String ValidationStatus;
	@Expose
	public String Message;
	@Expose
	public String Id;
	@Expose
	public Address Address;
}
