/*
 * Stand-in for the Play billing sample helper's SkuDetails (com.example.android.trivialdrivesample.util),
 * written from its callers in this project; see IabHelper.
 */
package com.example.android.trivialdrivesample.util;

/** The store's listing of an item. */
public class SkuDetails {
	private final String title;
	private final String price;

	public SkuDetails(String title, String price) {
		this.title = title;
		this.price = price;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}
}
