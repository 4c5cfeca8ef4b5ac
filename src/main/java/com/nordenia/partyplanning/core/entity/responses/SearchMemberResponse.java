/*
 * Gson holder for a member search reply: matching members as Host entries plus optional Error and
 * Warning.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.order.entity.Warning;
import com.nordenia.partyplanning.core.entity.Host;

import java.util.ArrayList;
import java.util.List;

public class SearchMemberResponse {
	@Expose
	public List<Host> Members = new ArrayList<Host>();
	@Expose
	public com.nordenia.partyplanning.core.entity.Error Error;
	@Expose
	public Warning Warning;
}
