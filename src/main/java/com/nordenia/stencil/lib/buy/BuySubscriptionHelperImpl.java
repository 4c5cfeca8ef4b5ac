/*
 * Runs subscription purchases through IabHelper and reports each paid subscription as a message.
 * init starts billing setup; the setup listener records whether billing works, tells the
 * ItemsLoadedListener and, when asked to check initially, loads SKU details and then purchased
 * items asynchronously. buySubscription marks a buy as in progress, signs a JSON payload with the
 * subscriber ID and timestamp, and launches the purchase flow. The purchase listener clears the
 * mark and, for the two known SKUs, verifies the payload and sends a subscription message with
 * purchase and expiry times. Activity results must reach handle for the flow to finish.
 */
package com.nordenia.stencil.lib.buy;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabException;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.stencil.lib.R;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BuySubscriptionHelperImpl implements BuySubscriptionHelper {
	
    // Whether in-app billing setup succeeded
	private boolean canUseBilling = false;
	
	// The helper object
    private IabHelper mIabHelper;    
    
    // Request code for the purchase flow
    private static final int BILLING_REQUEST_CODE = 7010;  
        
	// Tracks the buy operation currently in progress
    private Boolean mBuyInProgress = false;
    /**
     * Name of the buy in progress, used only in the message when a second buy is refused.
     */
    private String mBuyOperation = "";
    
    
	private MobileLibraryManager mobileLibraryManager;
	private MessagingModuleManager messagingModuleManager;

    private static final String SKU_MONTHLYSUBSCRIPTION = "subscription_test";
    private static final String SKU_ANNUALLYSUBSCRIPTION = "annual_subscription";
	/**
	 * Hashed into every payload, so a payload made with a different seed fails verification.
	 */
	private static final String SEED = "YOUR_PAYLOAD_SEED";
	private static final String PAYLOAD_HASH = "hash";
	
	private static final String PAYLOAD_SUBSCRIBERID = "subscriber";
	private static final String PAYLOAD_PURCHASEDON =  "purchased";
	private static final String KEY_APPLICATION  =  "Application";
	private static final String KEY_SKU = "Sku";
	private static final String KEY_PURCHASEDON = "PurchasedOn";
	private static final String KEY_EXPIRESAT = "ExpiresAt";
	private static final String KEY_ACCOUNTID = "SubscriberAccountId";
	
	private static final String FORMAT_DATETIME = "yyyy-MM-ddTkk:mm:ss";
	
    /**
     * 30 days: 30*24*60*60 = 2,592,000 s fits an int, and multiplying by the long 1000l gives
     * 2,592,000,000 ms.
     */
    private static final long MONTH_TO_MILLIS = 30 * 24 * 60 * 60 * 1000l;
    /**
     * 365*24*60*60 = 31,536,000 s still fits an int; times 1000l it becomes 31,536,000,000 ms as a
     * long.
     */
    private static final long YEAR_TO_MILLIS = 365 * 24 * 60 * 60 * 1000l;
	
    private FragmentActivity mActivity;
	private Context application;
		
	private List<Purchase> purchasedItems;
	private List<String[]> inventory;
	private boolean checkInitially;
	private boolean showToast;
	private ItemsLoadedListener itemsLoadedListener;
	/**
	 * Static, so each init replaces the key for every instance with the one from resources.
	 */
	private static String BASE64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	
	public BuySubscriptionHelperImpl (Context application, MobileLibraryManager mobileLibraryManager, MessagingModuleManager messagingModuleManager) {
		this.application = application;
		this.mobileLibraryManager = mobileLibraryManager;
		this.messagingModuleManager = messagingModuleManager;
	}
	
	@Override
	public void setItemsLoadedListener(ItemsLoadedListener listener) {
		itemsLoadedListener = listener;
	}
	
	@Override
	public void init (FragmentActivity activity, boolean checkInitially, boolean showToast) {
		this.mActivity = activity;
		this.checkInitially = checkInitially;
		this.showToast = showToast;
		
		BuySubscriptionHelperImpl.BASE64_ENCODED_PUBLIC_KEY = activity.getString(R.string.STENCIL_BILLING_APP_PUBLIC_KEY);
        // IabHelper is built on the application context, while mActivity is kept for launching
        // purchases and showing toasts.
        mIabHelper = new IabHelper(application, BASE64_ENCODED_PUBLIC_KEY);
        mIabHelper.startSetup(mOnIabSetupFinishedListener);
	}
	
	@Override
	public List<String[]> getInventory() {
		return inventory;
	}
	
	@Override
	public void dispose () {
    	if (mIabHelper != null) {
    		mIabHelper.dispose();
    		mIabHelper = null;
    	}

    	// The managers are set only in the constructor, so after dispose this object must not be
    	// used again.
    	this.application = null;
		this.mobileLibraryManager = null;
		this.messagingModuleManager = null;
	}
	
	@Override
	public boolean handle (int requestCode, int resultCode, Intent data) {
		// Must follow init; IabHelper reports whether the result belonged to its purchase flow,
		// which then calls mOnIabPurchaseFinishedListener.
		return mIabHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void buyMonthlySubscription () {
		buySubscription(SKU_MONTHLYSUBSCRIPTION);
	}
	
	public void buyAnnuallySubscription () {
		buySubscription(SKU_ANNUALLYSUBSCRIPTION);
	}
	
	@Override
	public void buySubscriptionForSKU (String SKU) {
		buySubscription(SKU);
	}
	
	// Listener for when the billing setup is finished
	private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		@Override
		public void onIabSetupFinished(IabResult result) {
			// Every later buy checks this flag; a setup failure shows up only as a toast when a
			// buy is tried.
			canUseBilling = result.isSuccess();
			
			// Without a listener nothing past the flag happens: no inventory loads even if
			// checkInitially is set.
			if (itemsLoadedListener != null) {
				if (canUseBilling)
					itemsLoadedListener.iabStartedSuccess();
				else
					itemsLoadedListener.iabStartedFail();
				
				if (canUseBilling) {
					if (checkInitially) {
						// queryInventory blocks until SKU details return; purchases are then
						// fetched asynchronously and reported through mGotInventoryListener.
						inventory = queryInventory();
						itemsLoadedListener.inventoryLoaded();
						queryPurchasedItems();
					}
				}
			}
		}
	};

	private void buySubscription (String skuItemId) {
		if (!canUseBilling) {
			if (showToast)
				Toast.makeText(mActivity, "Can't use billing", Toast.LENGTH_SHORT).show();
		} else {
			String subscriberId = getCurrentSubscriber();
			
			// An empty ID means the profile lookup failed; see getCurrentSubscriber.
			if (subscriberId.length() == 0) {
				if (showToast)
					Toast.makeText(mActivity, "Can't retrieve subscriberId", Toast.LENGTH_SHORT).show();
			} else {
				
				long purchased = System.currentTimeMillis();
				
				// Throws IllegalStateException if a buy is already in progress, before any flow is
				// launched; only the purchase or inventory listeners clear the flag.
				flagStartBuy("buy");
	
				JSONObject jsonData = new JSONObject();
				try {
					jsonData.put(PAYLOAD_SUBSCRIBERID, subscriberId);
					jsonData.put(PAYLOAD_PURCHASEDON, purchased);
					// The hash binds subscriber and timestamp to SEED, so verifyDeveloperPayload
					// can recompute it from the same three values when the purchase returns.
					jsonData.put(PAYLOAD_HASH, generatePayloadHash(SEED, subscriberId, purchased));
				} catch (JSONException e) {
				}
				
				// Sent as the developer payload and read back from the Purchase.
				String extraData = jsonData.toString();
				
				// The result arrives through onActivityResult and handle, with
				// BILLING_REQUEST_CODE identifying it.
				mIabHelper.launchSubscriptionPurchaseFlow(mActivity, skuItemId, BILLING_REQUEST_CODE, 
			        	mOnIabPurchaseFinishedListener, extraData);
			}
		}
	}
	
	public void waitForCheck () {
		while (true) {
			// Blocks the calling thread, checking once a second until flagEndBuy has cleared the
			// flag.
			synchronized (mBuyInProgress) {
				if (!mBuyInProgress)
					break;
			}
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	public void queryPurchasedItems () {
		// The result arrives in mGotInventoryListener.
		mIabHelper.queryInventoryAsync(mGotInventoryListener);
	}
	
	@Override
	public List<Purchase> getPurcahsedItems() {
		return purchasedItems;
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			System.out.println("mGotInventoryListener: result:" + result.isFailure());
		    if (result.isFailure()) {
		    	// A failed query also clears the buy flag.
		    	flagEndBuy();
			} else {
				// Only a successful query sets purchasedItems; until then getPurcahsedItems
				// returns null.
				purchasedItems = inventory.getAllPurchases();
				if (itemsLoadedListener != null)
					itemsLoadedListener.purchasedProductsLoaded();
				System.out.println("mGotInventoryListener: inventory:" + String.valueOf(purchasedItems));

				// Debug output of the monthly subscription details
				SkuDetails det = inventory.getSkuDetails(SKU_MONTHLYSUBSCRIPTION);
				System.out.println("mGotInventoryListener: det:" + det);
				if (det != null)
					System.out.println("mGotInventoryListener: det:" + det.getTitle());
		    }
        }
    };    

    private String generatePayloadHash (String seed, String subscriber, long purchased) {
		try {
			// MD5 over the seed, the subscriber ID and the decimal timestamp (e.g. 12345 becomes
			// "12345"), in that order; equal inputs always give an equal string, which is all
			// verification compares.
			MessageDigest digester = MessageDigest.getInstance("MD5");
			digester.update(seed.getBytes("UTF-8"));
			digester.update(subscriber.getBytes("UTF-8"));
			digester.update(String.valueOf(purchased).getBytes("UTF-8"));
			return new String(digester.digest(), "UTF-8");
		} catch (Exception e) {
			 // Failures surface as an unchecked exception.
			 throw new RuntimeException("Error generating payload hash", e);
		}
	}

    private boolean verifyDeveloperPayload (Purchase p) {
    	try {
	    	String payload = p.getDeveloperPayload();
			JSONObject parser = new JSONObject(payload);
			String hash = parser.getString(PAYLOAD_HASH);
			String subscriber = parser.getString(PAYLOAD_SUBSCRIBERID);
			long purchased = parser.getLong(PAYLOAD_PURCHASEDON);
			
			String rehash = generatePayloadHash(SEED, subscriber, purchased);
			
			// Valid only if the payload names the subscriber currently signed in and its hash
			// matches; any parse error or missing key yields false.
			return ((getCurrentSubscriber().equals(subscriber)) && rehash.equals(hash));
    	} catch (Exception e) {
    		return false;
    	}
	}

    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mOnIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (result.isSuccess()) {
				final String sku = info.getSku();
				
				// First check if it's really a monthly subscription item
				if(SKU_MONTHLYSUBSCRIPTION.equals(sku)) {
					assignSubscriptionPayment(info, sku, MONTH_TO_MILLIS);	// Subscription ends in 1 month
		    	} else if(SKU_ANNUALLYSUBSCRIPTION.equals(sku)) {
					assignSubscriptionPayment(info, sku, YEAR_TO_MILLIS);	// Subscription ends in 1 year
				}  
				
				// The buy flag is cleared whatever the SKU; SKUs other than the two constants send
				// no message.
				flagEndBuy();
			} else {
				flagEndBuy();
			}
	    }
    };

	private void assignSubscriptionPayment(Purchase item, final String sku,
			final long period) {
		// Purchases whose payload fails verification are dropped without a message.
		if (verifyDeveloperPayload(item)) {
			String buyerSubscriberId;
			long purchased;
			
			try {
				String payload = item.getDeveloperPayload();
				JSONObject jsonPayload = new JSONObject(payload);
				buyerSubscriberId = jsonPayload.getString(BuySubscriptionHelperImpl.PAYLOAD_SUBSCRIBERID);
				purchased = jsonPayload.getLong(BuySubscriptionHelperImpl.PAYLOAD_PURCHASEDON);
			} catch (JSONException e) {
				return; // Invalid payload => just do nothing
			}
			
			try {
				// Failures while building the message show a toast here; send errors are reported
				// later by the background task.
				notifyPaymentToNordenia(buyerSubscriberId, purchased, period, sku);
			} catch (Exception e) {
				if (showToast)
					Toast.makeText(mActivity, "Error assigning payment", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void flagStartBuy (String operation) {
		synchronized (mBuyInProgress) {
			// A second start before flagEndBuy throws, naming both operations.
			if (mBuyInProgress) {
				throw new IllegalStateException("Can't start buy operation (" + operation 
						+ ") because another buy operation(" + mBuyOperation + ") is in progress.");
			} else {
				mBuyOperation = operation;
				mBuyInProgress  = true;
			}
		}
	}
	
	private void flagEndBuy () {
		synchronized (mBuyInProgress) {
			mBuyOperation = "";
			mBuyInProgress  = false;
		}
	}
	
	private String getCurrentSubscriber() {
		// Stays empty when the profile lookup throws LeapException, which buySubscription treats
		// as no subscriber.
		String result = "";
		
		try {
			result = mobileLibraryManager.getProfileService().getCurrentSubscriber();
		} catch (LeapException e) {
		}

		return result;
	}
	
	private void notifyPaymentToNordenia(final String subscriberId,
			final long purchased, final long period, final String sku) throws Exception {
		
		// Fill message content
		String purchasedOn = "/Date(" + purchased + "+0000)/";
		// Expiry is purchase time plus period in the same "/Date(ms+0000)/" form, e.g. purchased
		// 1000 with the 30-day period gives "/Date(2592001000+0000)/".
		String expiresAt = "/Date(" + (purchased + period) + "+0000)/";

		JSONObject content = new JSONObject();
		content.put(KEY_APPLICATION, application.getString(R.string.APPLICATION_CODE));
		content.put(KEY_SKU, sku);
		content.put(KEY_PURCHASEDON, purchasedOn);
		content.put(KEY_EXPIRESAT, expiresAt);

		// Fill subscription message
		final SubscriberMessageVO subscriberMessageVO = new SubscriberMessageVO();
		// Keeps the low 32 bits of the clock, a value from 0 to 4294967295, as the GUID seed.
		long time = System.currentTimeMillis() % 4294967296L;
		String id = new GUID(time).toString();
		subscriberMessageVO.setId(id);
		

		subscriberMessageVO.setMessageType(application.getString(R.string.STENCIL_MESSAGETYPE_SUBSCRIPTION));
		subscriberMessageVO.setTtl(0);
		subscriberMessageVO.setMessageEncoding("json");
		subscriberMessageVO.setContent(content.toString());
		subscriberMessageVO.setPostedAt(new Date());
	
		// The cast requires the messaging service to be a MessagingServiceImpl; otherwise
		// ClassCastException reaches the caller's toast before any task starts.
		final MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();

		new AsyncTask<Void, Void, Void> ()
		{
			private Exception exception;

			@Override
			protected Void doInBackground(Void... params) {
				// Sends off the main thread; an exception is stored for onPostExecute instead of
				// being thrown.
				try {
					messagingService.sendMessage(subscriberMessageVO);
				} catch (Exception e) {
					exception = e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// With showToast off, the outcome is not reported and the preferences below stay
				// as they are.
				if (showToast) {
					String msg = "Error assigning payment";
					if (exception == null) {
						msg = "Payment assigned";
						
				    	// On success, the delinquency start and delinquency date entries are set
				    	// to null in their two preference files.
				    	SharedPreferences settings = application.getSharedPreferences("dateDelincuencyInit", Application.MODE_PRIVATE);
				        SharedPreferences.Editor editor = settings.edit();
			            editor.putString("TO_DELINCUENCY_INIT", null);
		    			editor.commit();
		    			
				    	settings = application.getSharedPreferences("dateDelincuency", Application.MODE_PRIVATE);
				        editor = settings.edit();
			            editor.putString("TO_DELINCUENCY", null);
		    			editor.commit();
					}
					
					Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
				}
			}
			
		}.execute(new Void[0]);
	}

	public List<String[]> queryInventory () {
		// SKUs come from one resource string split on ";", e.g. "a;b" gives a and b.
		String[] skus = application.getString(R.string.STENCIL_SUBSCRIPTION_SKU).split(";");
		List<String[]> result = new ArrayList<String[]> (skus.length);
		
		try {
			// Synchronous query including SKU details; on IabException the list is returned empty.
			Inventory inv = mIabHelper.queryInventory(true, null, Arrays.asList(skus));
			
			for (String sku : skus) {
				SkuDetails details = inv.getSkuDetails(sku);
				if (details != null) {
					// Each row is {sku, title, price}; SKUs without details are left out.
					result.add (new String[] {sku, details.getTitle(), details.getPrice()});
				}
			}
		} catch (IabException e) {
		}		

		return result;
	}
	
	/**
	 * Called by the setup listener in order: started success or fail, then inventoryLoaded, then
	 * purchasedProductsLoaded after the asynchronous purchase query.
	 */
	public interface ItemsLoadedListener {
		void iabStartedSuccess();
		void iabStartedFail();	
		void purchasedProductsLoaded();
		void inventoryLoaded();
	}

	@Override
	public boolean isCanUseBilling() {
		return this.canUseBilling;
	}
}
