/*
 * Gson holder for an address verification reply: the VerifiedAddresses result plus optional Error
 * and Warning.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.order.entity.Warning;
import com.nordenia.partyplanning.core.entity.VerifiedAddresses;

public class VerifyAddressesResponse {
	@Expose
	public com.nordenia.partyplanning.core.entity.Error Error;
	@Expose
	public Warning Warning;
	@Expose
	public VerifiedAddresses Addresses;
}
