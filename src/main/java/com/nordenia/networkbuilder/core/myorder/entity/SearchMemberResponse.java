/*
 * Member search reply mapped by Gson: the matching consumers, plus a warning and the response
 * status.
 */
package com.nordenia.networkbuilder.core.myorder.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.common.entity.Warning;

import java.util.ArrayList;
import java.util.List;

public class SearchMemberResponse {
	@Expose
	public List<Consumer> Consumers ;
	@Expose
	public Warning Warning;
	@Expose
	public ResponseStatus ResponseStatus;
	
	/**
	 * Gson uses this no-argument constructor, so Consumers is an empty list rather than null when
	 * the reply has no Consumers key.
	 */
	public SearchMemberResponse() {
		this.Consumers = new ArrayList<Consumer>();
	}
	
}
