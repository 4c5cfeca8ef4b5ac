/*
 * Gson data holder for a party's totals reply: identifiers, status, optional Error and Warning,
 * reward and booking lists, and sales and order amounts; every field carries @Expose, so Gson
 * includes each even when limited to exposed fields.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.order.entity.Warning;
import com.nordenia.partyplanning.core.entity.Booking;
import com.nordenia.partyplanning.core.entity.PartyReward;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartyTotalsResponse {

	@Expose
	public String PartyId;
	@Expose
	public String HostId;
	@Expose
	public String HostCartId;
	@Expose
	public String HostOrderId;
	@Expose
	public String PartyStatus;
	@Expose
	public com.nordenia.partyplanning.core.entity.Error Error;
	@Expose
	public Warning Warning;
	@Expose
	public List<PartyReward> PartyRewards = new ArrayList<PartyReward>();
	@Expose
	public List<Booking> Bookings = new ArrayList<Booking>();
	@Expose
	public double TotalSales;
	@Expose
	public double ApplicableRewardAmount;
	@Expose
	public double OutsideOrders;
	@Expose
	public double AmountOutsideOrders;
	@Expose
	public double GuestOrders;
	@Expose
	public double AmountGuestOrders;
	@Expose
	public int GuestBags;
	@Expose
	public double AmountHostOrder;
	@Expose
	public Map<String,String> AdditionalData = new HashMap<String,String>();

}
