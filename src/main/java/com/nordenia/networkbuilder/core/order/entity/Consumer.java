/*
 * Consumer as it appears in an order reply, mapped by Gson, with names, member type, status,
 * custom responses and a nested order.
 */
package com.nordenia.networkbuilder.core.order.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.CustomResponse;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.myorder.entity.Order;

import java.util.ArrayList;
import java.util.List;

public class Consumer {
	@Expose
	public String EnrolleeID;
	@Expose
	public String FirstName;
	@Expose
	public String MiddleName;
	@Expose
	public String CorporateID;
	@Expose
	public String LastName;
	
	@Expose
	@SerializedName("Order") 
	public Order order;
	
	/**
	 * The fully qualified type is the common entity Warning, not the Warning class declared in
	 * this package.
	 */
	@Expose	
	@SerializedName("Warning") 
	public com.nordenia.networkbuilder.core.common.entity.Warning warning;
	
	@Expose
	public String MemberType;
	@Expose
	public ResponseStatus ResponseStatus;
	/**
	 * Starts empty, so it is never null when the JSON has no such key.
	 */
	@Expose
	public List<CustomResponse> CustomResponse = new ArrayList<CustomResponse>();
}
