/*
 * Holds a warning's error text, code and message, all exposed to Gson.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

public class Warning{
	
	@Expose
	public String Error;
	@Expose
	public String WarnCode;
	@Expose
	public String Message;
	
}
