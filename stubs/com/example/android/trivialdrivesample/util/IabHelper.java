/*
 * Stand-in for the Play billing sample helper (com.example.android.trivialdrivesample.util.IabHelper),
 * written from its callers in this project (stencil.lib.buy.BuySubscriptionHelperImpl). There is no
 * Play store here: setup succeeds, the store lists the items asked for (title = SKU, no price), the
 * inventory holds no purchase and every purchase flow ends unpaid. Only a test may mark an item bought,
 * with the static markPurchased(sku); that item is then owned and its purchase flow succeeds.
 * Results are delivered later on the main thread, as the store's would be.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int RESULT_NOT_PAID = 1;

	private static final Set<String> boughtSkus = new HashSet<String>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed;

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: the item becomes owned and its purchase flow succeeds. */
	public static void markPurchased(String sku) {
		synchronized (boughtSkus) {
			boughtSkus.add(sku);
		}
	}

	/** For tests only: no item is owned any more. */
	public static void clearPurchases() {
		synchronized (boughtSkus) {
			boughtSkus.clear();
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
			}
		});
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
			throws IabException {
		Inventory inventory = new Inventory();
		synchronized (boughtSkus) {
			for (String sku : boughtSkus) {
				inventory.purchases.add(new Purchase(sku, ""));
			}
		}
		if (querySkuDetails) {
			List<String> skus = new ArrayList<String>();
			if (moreItemSkus != null) {
				skus.addAll(moreItemSkus);
			}
			if (moreSubsSkus != null) {
				skus.addAll(moreSubsSkus);
			}
			for (String sku : skus) {
				inventory.skuDetails.put(sku, new SkuDetails(sku, ""));
			}
		}
		return inventory;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful"),
							queryInventory(false, null, null));
				} catch (IabException e) {
					// the stand-in's inventory query doesn't fail
				}
			}
		});
	}

	public void launchSubscriptionPurchaseFlow(Activity activity, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, final String extraData) {
		post(new Runnable() {
			@Override
			public void run() {
				boolean bought;
				synchronized (boughtSkus) {
					bought = boughtSkus.contains(sku);
				}
				if (bought) {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku, extraData));
				} else {
					listener.onIabPurchaseFinished(new IabResult(RESULT_NOT_PAID, "Not paid: no store on this device"), null);
				}
			}
		});
	}

	/** The stand-in starts no activity, so no result is its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		disposed = true;
	}

	private void post(final Runnable callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed) {
					callback.run();
				}
			}
		});
	}
}
