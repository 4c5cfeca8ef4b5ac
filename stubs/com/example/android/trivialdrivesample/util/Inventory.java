/*
 * Stand-in for the Play billing sample helper's Inventory (com.example.android.trivialdrivesample.util),
 * written from its callers in this project; see IabHelper.
 */
package com.example.android.trivialdrivesample.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The items the user owns and the listings of the items asked for. */
public class Inventory {
	final List<Purchase> purchases = new ArrayList<Purchase>();
	final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases);
	}

	/** The listing of the item, or null when it wasn't asked for. */
	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}
}
