/*
 * Error details returned by the server: a code, message, stack trace and a loosely typed list of
 * errors that starts empty.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class ResponseStatus {

	@Expose
	public String ErrorCode;
	@Expose
	public String Message;
	@Expose
	public String StackTrace;
	@Expose
	public List<Object> Errors = new ArrayList<Object>();
}
