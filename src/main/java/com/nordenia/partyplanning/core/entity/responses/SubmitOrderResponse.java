/*
 * Gson holder for an order submission reply: order, payment and booked-party identifiers, optional
 * Error and Warning, and a string map for extra values.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.order.entity.Warning;

import java.util.HashMap;
import java.util.Map;

public class SubmitOrderResponse {

	@Expose
	public String OrderId;
	@Expose
	public String PaymentId;
	@Expose
	public String BookPartyId;
	@Expose
	public com.nordenia.partyplanning.core.entity.Error Error;
	@Expose
	public Warning Warning;
	@Expose
	public Map<String,String> AdditionalData = new HashMap<String,String>();
}
