/*
 * Gson model of an address-validation reply: a qualified flag, a warning, the result addresses,
 * the response status and a custom response.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class ValidateAddressResponse{
	
	/**
	 * Boxed, so it stays null when the reply omits it.
	 */
	@Expose
	public Boolean Qualified;
	@Expose
	public Warning Warning;
	@Expose
	public List<ResultAddr> ResultAddr = new ArrayList<ResultAddr>();
	@Expose
	public ResponseStatus ResponseStatus;
	@Expose
	public CustomResponse CustomResponse;
}
