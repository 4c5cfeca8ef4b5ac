/*
 * Gson holder for a party registration reply: party, host, host order and cart identifiers, plus
 * optional Error and Warning.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.order.entity.Warning;

public class RegisterPartyResponse {
	@Expose
	public String PartyId;
	@Expose
	public String HostId;
	@Expose
	public String HostOrderId;
	@Expose
	public String HostCartId;
	@Expose
	public com.nordenia.partyplanning.core.entity.Error Error;
	@Expose
	public Warning Warning;

}
