/*
 * Contract for a subscription billing helper: set a listener, init with an activity, route
 * activity results to handle, then buy by SKU and read inventory or purchases.
 */
package com.nordenia.stencil.lib.buy;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.example.android.trivialdrivesample.util.Purchase;

import java.util.List;

public interface BuySubscriptionHelper {

	void setItemsLoadedListener(BuySubscriptionHelperImpl.ItemsLoadedListener listener);

	/**
	 * In the implementation, b chooses whether inventory and purchases load after setup, and c
	 * whether failures show toasts.
	 */
	void init(FragmentActivity activity, boolean b, boolean c);

	List<String[]> getInventory();

	void dispose();

	boolean handle(int requestCode, int resultCode, Intent data);

	void buyMonthlySubscription();

	void buySubscriptionForSKU(String sku);

	List<Purchase> getPurcahsedItems();

	boolean isCanUseBilling();
}
