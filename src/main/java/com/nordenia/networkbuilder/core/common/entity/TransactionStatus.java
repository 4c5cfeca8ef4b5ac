/*
 * Holds an error code and message, both exposed to Gson.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

public class TransactionStatus {

	@Expose
	public String ErrorCode;
	@Expose
	public String Message;

}
