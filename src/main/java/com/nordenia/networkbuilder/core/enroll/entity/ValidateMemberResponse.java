/*
 * Gson model of a member validation reply: the member, a warning, the response status and a custom
 * response.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.CustomResponse;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.common.entity.Warning;

public class ValidateMemberResponse {
	
	@Expose
	public Member Member;
	@Expose
	public Warning Warning;
	@Expose
	public ResponseStatus ResponseStatus;	
	@Expose
	public CustomResponse CustomResponse;
}
