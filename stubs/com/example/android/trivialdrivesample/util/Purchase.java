/*
 * Stand-in for the Play billing sample helper's Purchase (com.example.android.trivialdrivesample.util),
 * written from its callers in this project; see IabHelper.
 */
package com.example.android.trivialdrivesample.util;

/** A bought item: its SKU and the developer payload given when it was bought. */
public class Purchase {
	private final String sku;
	private final String developerPayload;

	public Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase:" + sku;
	}
}
