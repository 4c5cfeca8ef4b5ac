/*
 * Shows a dialog that cannot be cancelled, telling the user their subscription has lapsed. When a
 * resource flag turns in-app billing on, it also lets them pick one store product and buy it.
 * onCreate builds the billing helper and registers this fragment as its listener. The helper's
 * inventoryLoaded callback fills the product list, whose clicks keep a single selectedSKU, and the
 * purchase button hands that SKU to the helper. Delinquency is judged by comparing a start
 * timestamp kept in shared preferences with the current time and a day limit from resources;
 * pressing close once that limit is reached ends the process.
 */
package com.nordenia.stencil.lib.buy;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.buy.entity.Subscription;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import roboguice.fragment.RoboDialogFragment;

/**
 * PurchaseDialog for Stencil library
 */

public class PurchaseDialogFragment extends RoboDialogFragment implements View.OnClickListener,
        BuySubscriptionHelperImpl.ItemsLoadedListener {

	/**
	 * Filled by inventoryLoaded; made visible in onClick when purchase is pressed with nothing
	 * selected.
	 */
	private ListView productsList;
	private TextView messageDialog;
	private Button purchaseOKButton;
	private Button closeButton;
	@Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private MessagingModuleManager messagingModuleManager;
    @Inject
    private Application application;
    
 // This is the subscription item helper we use to purchase items from Google Play.
    private BuySubscriptionHelper subscriptionItemHelper;
    
    // use or not google billing
    private boolean useGoogleBilling;
    
    /**
     * Created anew on each inventoryLoaded; the item click handler calls notifyDataSetChanged on
     * it so row colours follow the selected flags.
     */
    private SubscriptionsAdapter adapter;
    
    /**
     * Null means no product is chosen, in which case the purchase button reveals the list instead
     * of buying.
     */
    private String selectedSKU;
    
    /**
     * Index of the one selected row, or -1 for none; kept so the previous row's selected flag can
     * be cleared when another row is picked.
     */
    private int selectedPosition = -1;

    @Inject
    AuthenticatorService authenticatorService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With cancelling off, back and outside taps do not dismiss; only the close and purchase
        // buttons do.
        setCancelable(false);
        setStyle(STYLE_NO_TITLE, 0);
        
        // check google play billing constant from resources
        useGoogleBilling = getString(R.string.STENCIL_ENABLE_BILLING).equals("TRUE");
        
        /* start Google BillingService Startup */
        if (useGoogleBilling)	{
        	// The helper exists only when the resource string is exactly "TRUE" (case-sensitive);
        	// otherwise it stays null, which is why onDestroy checks for null.
        	subscriptionItemHelper = new BuySubscriptionHelperImpl(application, mobileLibraryManager,messagingModuleManager);
        	// The listener is set before init so the start and inventory callbacks reach this
        	// fragment.
        	subscriptionItemHelper.setItemsLoadedListener(this);
        	subscriptionItemHelper.init(getActivity(), true, true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean isTablet = getActivity().getResources().getBoolean(R.bool.isTablet);
        
        if (isTablet)	{
        	// Tablets get a fixed popup width and height from dimens; phones use full width with
        	// the same height; this is applied in onStart, once the dialog's window exists.
        	getDialog().getWindow().setLayout((int) getResources().getDimension(R.dimen.stencil__popup_width), (int) getResources().getDimension(R.dimen.stencil__popup_height));
        }	else {
        	getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.stencil__popup_height));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__dialog_purchase, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        messageDialog=(TextView)view.findViewById(R.id.message_dialog_text);
        // Lets a long message scroll inside the TextView rather than being cut off.
        messageDialog.setMovementMethod(new ScrollingMovementMethod());
        closeButton=(Button)view.findViewById(R.id.close_button);
        purchaseOKButton=(Button)view.findViewById(R.id.purchase_button);
        purchaseOKButton.setOnClickListener(this);
        
        // Chooses the expiration text when the day limit is reached and the expiration-problem
        // text when it is not, each in a billing and a no-billing variant; without billing the
        // purchase button is removed, leaving close as the only action. Each isDelincuencyExceeded
        // call also rewrites the stored current time.
        if(isDelincuencyExceeded() == true){
           	if (useGoogleBilling){	
        	messageDialog.setText(getActivity().getResources().getString(R.string.stencil__dialog_expiration));
           	}else{
           		messageDialog.setText(getActivity().getResources().getString(R.string.stencil__dialog_expiration_no_iap));
           		purchaseOKButton.setVisibility(View.GONE);	
           	}
           } else if(isDelincuencyExceeded() == true){
           	if (useGoogleBilling){	
               	messageDialog.setText(getActivity().getResources().getString(R.string.stencil__dialog_expiration));
               	}else{
                   	messageDialog.setText(getActivity().getResources().getString(R.string.stencil__dialog_expiration_no_iap));
            		purchaseOKButton.setVisibility(View.GONE);   		
               	}
           }else {
        	   	if (useGoogleBilling){	
    			messageDialog.setText(getActivity().getResources().getString(R.string.stencil__dialog_expiration_problem));
           	}else{
        		messageDialog.setText(getActivity().getResources().getString(R.string.stencil__dialog_expiration_problem_no_iap));
           		purchaseOKButton.setVisibility(View.GONE);   		
           	}
        }
        
        closeButton.setText(getActivity().getResources().getString(R.string.stencil__dialog_close));
        closeButton.setOnClickListener(this);
        productsList = (ListView) view.findViewById(R.id.lv_products);
        
    }

    @Override
    public void onClick(View view) {
        if (view == purchaseOKButton) {
        	// With a product chosen, the dialog is dismissed and the SKU goes to the helper;
        	// without one, the first press swaps the message for the product list.
        	if (selectedSKU != null)	{
        		dismiss();
            	// Start buy process.
                subscriptionItemHelper.buySubscriptionForSKU(selectedSKU);
                
        	}	else {
        		messageDialog.setVisibility(View.GONE);
                productsList.setVisibility(View.VISIBLE);
        	}
        }else if(view == closeButton){
        	dismiss();
        	// Runs the delinquency check after dismissing, so closing an overdue dialog terminates
        	// the process, while closing it before the limit just returns to the app.
        	delincuencyExceeded();
        }
    }
    
    @Override
    public void onDestroy() {
    	// Null when billing is disabled in onCreate.
    	if (subscriptionItemHelper != null)
            subscriptionItemHelper.dispose();
        super.onDestroy();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The helper gets the first chance at the result; only results it reports as unhandled
    	// reach the superclass.
    	if (!subscriptionItemHelper.handle(requestCode, resultCode, data)) {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    /**
     * Returns null when billing is disabled.
     */
    public BuySubscriptionHelper getBuySubscriptionItemHelper() {
        return subscriptionItemHelper;
    }
   
    /**
     * Applies the same date comparison as isDelincuencyExceeded, but calls System.exit(0) instead
     * of returning a flag. It does nothing when no start date is stored or either string fails to
     * parse.
     */
    private void delincuencyExceeded(){

	   	 SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
	   	 Date date1 = new Date();
	   	 // Start timestamp stored under TO_DELINCUENCY_INIT; null means no delinquency has begun.
	   	 // It must use the MM/dd/yyyy HH:mm:ss pattern above, or parsing fails and nothing
	   	 // happens.
	   	 String delincuencyIniti = application.getSharedPreferences("dateDelincuencyInit", 0).getString("TO_DELINCUENCY_INIT", null);
	   	 String fechaDelincuency = formatDate.format(date1);
	   	 // The current time is committed synchronously and read straight back, so "today" is the
	   	 // present moment truncated to whole seconds by the pattern.
	   	 application.getSharedPreferences("dateDelincuency", 0).edit().putString("TO_DELINCUENCY",fechaDelincuency).commit();
	   	 String delincuencyNow = application.getSharedPreferences("dateDelincuency", 0).getString("TO_DELINCUENCY", null);
	   	
	   	 if(delincuencyIniti != null && delincuencyNow != null){
	   		 try {
					Date dateInit = formatDate.parse(delincuencyIniti);
					Date today = formatDate.parse(delincuencyNow);
					
					// Days passed since the initial delinquency date
					int dias = Utils.daysBetween(dateInit, today);
					
					// Getting the allowed number of days from resources
					int timerInitial = Integer.valueOf(application.getString(R.string.STENCIL_DAY_DELINCUENCY));
					
					// Example: with a limit resource of 15, a day count of 15 or more exits, while
					// 14 returns normally.
					if(dias >= timerInitial){
						// Exit the app
						System.exit(0);
					}
			
				} catch (ParseException e) {
					e.printStackTrace();
				}
	   	 }
	   }
    
    private boolean isDelincuencyExceeded(){

    	// Stays false when no start date is stored or parsing fails, so missing data never counts
    	// as overdue.
    	boolean daysExceeded = false;
    	 SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
    	 Date date1 = new Date();
    	 String delincuencyIniti = application.getSharedPreferences("dateDelincuencyInit", 0).getString("TO_DELINCUENCY_INIT", null);
    	 String fechaDelincuency = formatDate.format(date1);
    	 application.getSharedPreferences("dateDelincuency", 0).edit().putString("TO_DELINCUENCY",fechaDelincuency).commit();
    	 String delincuencyNow = application.getSharedPreferences("dateDelincuency", 0).getString("TO_DELINCUENCY", null);
    	
    	 if(delincuencyIniti != null && delincuencyNow != null){
    		 try {
    			 
				Date dateInit = formatDate.parse(delincuencyIniti);
				Date today = formatDate.parse(delincuencyNow);
				
				// Days passed since the initial delinquency date
				int dias = Utils.daysBetween(dateInit, today);
				
				// Getting the allowed number of days from resources
				int timerInitial = Integer.valueOf(application.getString(R.string.STENCIL_DAY_DELINCUENCY));
				
				// Example: a limit of 30 and a day count of 30 gives true; 29 gives false.
				if(dias >= timerInitial){
					daysExceeded = true;

				}

				}catch (ParseException e) {
					e.printStackTrace();
				}
    	 }
    	 
    	 return daysExceeded;
   }

	@Override
	public void iabStartedSuccess() {
		// Logging only; success or failure of billing startup changes nothing in the dialog.
		Log.d(getClass().toString(), "iabStartedSuccess()");
		
	}

	@Override
	public void iabStartedFail() {
		Log.d(getClass().toString(), "iabStartedFail()");
		
	}

	@Override
	public void purchasedProductsLoaded() {
		Log.d(getClass().toString(), "purchasedProductsLoaded()");
		
	}

	@Override
	public void inventoryLoaded() {
		Log.d(getClass().toString(), "inventoryLoaded()");
		
		// Builds a fresh list on every inventory load, replacing any earlier adapter and its
		// selection flags.
		ArrayList<Subscription> subscriptionsList = new ArrayList<Subscription>();
		
		// each entry holds the SKU, title and price of a product
		List<String[]> bundle = subscriptionItemHelper.getInventory();
        
		// Each entry needs at least three elements; a shorter array throws
		// ArrayIndexOutOfBoundsException here.
		for(String[] skuDetailsBundle : bundle){
			
			Subscription sub = new Subscription();

			sub.sku = skuDetailsBundle[0];
			sub.title = skuDetailsBundle[1];
			sub.price = skuDetailsBundle[2];
			sub.selected = false;
			
			subscriptionsList.add(sub);        
		}
		
		adapter = new SubscriptionsAdapter(getActivity(), R.layout.subscription_item_view, subscriptionsList);
		
        // Populates childlist view
		productsList.setAdapter(adapter);
		 
		// Keeps at most one selected row. Example: with row 0 selected, tapping row 2 sets row 2's
		// flag, clears row 0's, and stores position 2 with its SKU; tapping row 2 again clears it
		// and resets the state to null and -1.
		productsList.setOnItemClickListener(new AdapterView.OnItemClickListener()	{
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int pos, long id)	{
				
				Subscription sub = (Subscription) parent.getItemAtPosition(pos);
				
				sub.selected = !sub.selected; 
				
				if (sub.selected)	{
					// Row lookups go through the adapter data, so the previous item's flag is
					// cleared even if its view is off screen.
					if (selectedPosition != -1)	{
						Subscription subSelected = (Subscription) parent.getItemAtPosition(selectedPosition);
						subSelected.selected = false; 
					}
					selectedPosition = pos;
					selectedSKU = sub.sku;
				}	else {
					selectedSKU = null;
					selectedPosition = -1;
				}
				// Redraws the rows so the selection colours match the changed flags.
				adapter.notifyDataSetChanged();
			}
			
		});
		
	}
	
	/**
	 * Renders each Subscription as one text row, reusing recycled views passed in as convertView.
	 */
	private class SubscriptionsAdapter extends ArrayAdapter<Subscription>	{		

		private final LayoutInflater inflater;
		
		public SubscriptionsAdapter(Context context, int resource, List<Subscription> objects) {
			super(context, resource, objects);
			
			inflater = LayoutInflater.from(context);
		}

		@Override  
	    public View getView(int pos, View convertView, ViewGroup parent) { 
		View v = convertView;          

			if (v == null)	{
				v = inflater.inflate(R.layout.subscription_item_view, parent, false);
		        // Caches the TextView in the view's tag under its own id, so recycled rows skip
		        // findViewById.
		        v.setTag(R.id.tvSubscription, v.findViewById(R.id.tvSubscription)); 
			}

			Subscription subscription = getItem(pos);

	        TextView subName = ((TextView) v.getTag(R.id.tvSubscription)); 
	        // Every row has a black background, with blue text when selected and white text
	        // otherwise.
	        subName.setBackgroundColor(Color.BLACK);  
	        
	        // Subscription.toString gives "title (price)".
	        subName.setText(subscription.toString());  
	        
	        if (subscription.selected)
	        	subName.setTextColor(Color.BLUE);
	        else
	        	subName.setTextColor(Color.WHITE);

			return v;          
		}
	}
    
}
