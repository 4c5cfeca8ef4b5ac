/*
 * Stand-in for the Play billing sample helper's IabResult (com.example.android.trivialdrivesample.util),
 * written from its callers in this project; see IabHelper.
 */
package com.example.android.trivialdrivesample.util;

/** The outcome of a billing operation: a response code (0 = OK) and a message. */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
