/*
 * Holds the fields parsed from a payment gateway reply as plain Strings, and offers one factory
 * that fills all thirteen of them at once.
 */
package com.nordenia.networkbuilder.core.cashcarry.entity;

public class ResponseGateway {

	public String result;
	public String respMesg;
	public String message;
	public String authCode;
	public String pnref;
	public String hostCode;
	public String cvResult;
	public String avsResult;
	public String avsResultTXT;
	public String streetMatchTXT;
	public String zipMatchTXT;
	public String commercialCard;
	public String extData;

	/**
	 * The arguments are all Strings matched to fields by position, so swapping two compiles
	 * without error. Nothing is validated or trimmed, and a null argument leaves that field null.
	 */
	public static ResponseGateway create(String result, String respMesg, String message, String authCode, String pnref, String hostCode, String cvResult,
			String avsResult, String avsResultTXT, String streetMatchTXT, String zipMatchTXT, String commercialCard, String extData) {
		ResponseGateway response = new ResponseGateway();
		response.result = result;
		response.respMesg = respMesg;
		response.message = message;
		response.authCode = authCode;
		response.pnref = pnref;
		response.hostCode = hostCode;
		response.cvResult = cvResult;
		response.avsResult = avsResult;
		response.avsResultTXT = avsResultTXT;
		response.streetMatchTXT = streetMatchTXT;
		response.zipMatchTXT = zipMatchTXT;
		response.commercialCard = commercialCard;
		response.extData = extData;
		return response;
	}
}
