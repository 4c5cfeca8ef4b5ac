/*
 * Warning mapped by Gson with a message, code, error text and argument list.
 */
package com.nordenia.networkbuilder.core.order.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Warning {
	@Expose
	public String Message;
	@Expose
	public String WarnCode;
	@Expose
	public String Error;
	@Expose
	public List<String> Args = new ArrayList<String>();
}
