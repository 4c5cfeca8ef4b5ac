/*
 * Gson model of a lead lookup reply: the matching leads plus the response status and warning.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.common.entity.Warning;

import java.util.ArrayList;
import java.util.List;

public class LookupLeads{
	/**
	 * Starts empty rather than null.
	 */
	@Expose
	public List<Lead> Leads = new ArrayList<Lead>();
	@Expose
	public ResponseStatus ResponseStatus;
	@Expose
	public Warning Warning;        
}
