/*
 * Gson-mapped payment for one order that combines the payer's ids, cards, coupons, cash, extra
 * data, custom responses and the response status. A copy constructor produces an independent set
 * of lists, so the copy's lists can change without touching the source's lists.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Payment entity POJO.
 */
public class Payment {
	
	/**
	 * The no-argument constructor leaves the four lists empty and the other references null.
	 */
	public Payment() { }
	/* Copy constructor; the lists are copied, their elements are shared */
	public Payment(Payment paymentToBeCopy)
	{
	    // The source's four lists must be non-null, because ArrayList's copy constructor requires
	    // a collection; Cash and ResponseStatus are plain references, so the copy and the source
	    // share those objects.
	    this.MemberId = paymentToBeCopy.MemberId;
	    this.OrderID = paymentToBeCopy.OrderID;
	    this.CorporateID = paymentToBeCopy.CorporateID;
	    this.PayerId = paymentToBeCopy.PayerId;
	    this.Cards = new ArrayList<Card>(paymentToBeCopy.Cards);
	    this.Cash = paymentToBeCopy.Cash;
	    this.Coupons = new ArrayList<Coupon>(paymentToBeCopy.Coupons);
	    this.OrgUnitID = paymentToBeCopy.OrgUnitID;
	    this.SponsorID = paymentToBeCopy.SponsorID;
	    this.AdditionalData = new ArrayList<AdditionalData>(paymentToBeCopy.AdditionalData);
	    this.CustomResponse = new ArrayList<CustomResponse>(paymentToBeCopy.CustomResponse);
	    this.ResponseStatus = paymentToBeCopy.ResponseStatus;
	}
	
	@Expose
	public String MemberId;
	
	@Expose
	public String OrgUnitID;
	
	@Expose
	public String SponsorID;
	
	@Expose
	public String PayerId;
	
	@Expose
	public String CorporateID;
	
	@Expose
	public String OrderID;
	
	@Expose
	public List<Card> Cards = new ArrayList<Card>();
	
	@Expose
	public List<Coupon> Coupons = new ArrayList<Coupon>();
	
	@Expose
	public Cash Cash; 
	
	@Expose
    public List<AdditionalData> AdditionalData = new ArrayList<AdditionalData>();
	
	@Expose
    public List<CustomResponse> CustomResponse = new ArrayList<CustomResponse>();
	
	@Expose
    public ResponseStatus ResponseStatus;
}
