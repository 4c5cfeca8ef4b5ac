/*
 * Carries the fields of one payment authorization reply for Gson. Most fields use their Java names
 * as JSON keys, while the purchaseTotals and ccAuthReply fields are mapped through SerializedName
 * to underscored keys.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TransDetail {
	
	@Expose
	public String merchantReferenceCode;
	@Expose
	public String requestID;
	@Expose
	public String decision;
	@Expose
	public String reasonCode;
	@Expose
	public String requestToken;
	/**
	 * Maps to the key purchaseTotals_currency, so renaming the Java field does not change the JSON
	 * key, and the same holds for each ccAuthReply field below.
	 */
	@Expose
	@SerializedName("purchaseTotals_currency")
	public String purchaseTotalsCurrency;
	@Expose
	@SerializedName("ccAuthReply_reasonCode")
	public String ccAuthReplyReasonCode;
	@Expose
	@SerializedName("ccAuthReply_avsCode")
	public String ccAuthReplyAvsCode;
	@Expose
	@SerializedName("ccAuthReply_processorResponse")
	public String ccAuthReplyProcessorResponse;
	@Expose
	@SerializedName("ccAuthReply_authorizedDateTime")
	public String ccAuthReplyAuthorizedDateTime;
	@Expose
	@SerializedName("ccAuthReply_reconciliationID")
	public String ccAuthReplyReconciliationID;	
	@Expose
	@SerializedName("ccAuthReply_avsCodeRaw")
	public String ccAuthReplyAvsCodeRaw;

}
