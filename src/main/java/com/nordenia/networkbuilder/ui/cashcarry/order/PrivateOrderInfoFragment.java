/*
 * Shows and edits the customer and billing details of a cash & carry order, then passes the order
 * on to the next step. The order travels as JSON held by PrivateOrderNavegationManager: viewOrder
 * stores it, onResume reads it into privateOrderInterface, and onPause and nextFragment write the
 * current data back. Customer search and address checks go out through MessengerTask, and both
 * answers come back through onResponse. The search button's tag switches between "Search" and
 * "Clear" and decides what a click does.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.core.cashcarry.OrderInfoPrivateInterface;
import com.nordenia.networkbuilder.core.cashcarry.PrivateOrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.ResultAddr;
import com.nordenia.networkbuilder.core.common.entity.ValidateAddressResponse;
import com.nordenia.networkbuilder.core.myorder.entity.SearchMemberResponse;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order Info page of cash & carry
 * 
 */
public class PrivateOrderInfoFragment extends BaseFragment implements TaskListener, View.OnClickListener{

	/** search customer */
	private Button searchCustomerButton;
	/** object to display the totals */
	private TotalsHelper mTotalsHelper = new TotalsHelper();
	/** single thread */
	final Executor executor = Executors.newSingleThreadExecutor();
	/** order interface */
	@Inject
	private OrderInfoPrivateInterface privateOrderInterface;
	
	/**
	 * Used to read the list of required customer fields from resources when the view is created.
	 */
	@Inject
	private Application application;
	
	/** library manager */
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	
	/**
	 * Stores the order JSON in the navigation manager before the fragment exists, so onResume can
	 * read it back. The fragment is added only when the activity is a Gallery or a
	 * BaseFragmentActivity, with Gallery checked first.
	 */
	public static void viewOrder(Activity activity, String extraData) {
		
		PrivateOrderNavegationManager ponm = new PrivateOrderNavegationManager(activity);
		ponm.setJsonData(extraData);
		PrivateOrderInfoFragment fragment = new PrivateOrderInfoFragment();
		
		if(activity instanceof Gallery){
			((Gallery) activity).addFragment(fragment);
		}else if (activity instanceof BaseFragmentActivity) {
			((BaseFragmentActivity)activity).addFragment(fragment);
		}
	}
	
	/**
	 * Create View
	 * 
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 * 
	 * @return view
	 */
	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState) {
		
		// Inflated with attachToRoot false, because the fragment manager attaches the returned
		// view.
		return inflater.inflate(R.layout.cashcarry__fragment_private_order_info, container, false);
	}
	
	/**
	 * Binds data after the content view is ready.
	 * 
	 * @param view
	 * @param savedInstanceState
	 */
	@Override
	public void onViewCreated(
			View view, 
			Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		if(!getActivity().getActionBar().isShowing()){
			getActivity().getActionBar().show();
		}
		
		// The totals helper gets the view here, before onResume calls updateTotals, so that it has
		// views to write into.
		mTotalsHelper.onViewCreated(view, savedInstanceState);
		
		PrivateOrderNavegationManager ponm = new PrivateOrderNavegationManager(getActivity());
		String title = ponm.getFragmentTitle(this);
		getActivity().setTitle(title);
		
		// customize action bar
		ActionBarCustomizationUtil.makeActionBar(
				title, 
				getString(R.string.stencil__next),
				0,
				new View.OnClickListener() {

		    		@Override
		    		public void onClick(View view) {
		    			// Orders that cannot be edited skip address validation and go straight on.
		    			// Editable ones must pass check(true) and then send a "CCVerifyAddress"
		    			// request; its answer goes through onResponse to proccessValidateAddress,
		    			// which calls nextFragment only if every address comes back valid.
		    			boolean isEditableOrder = privateOrderInterface.getData().editableOrder;
		    			if(isEditableOrder == false){
		    				nextFragment();
		    			}else{
		    				try {
		    					if(check(true)){
		    						MessengerTask.execute(
		    								getActivity(), 
		    								PrivateOrderInfoFragment.this, 
		    								getAddressJson(privateOrderInterface.getData()), 
		    								"CCVerifyAddress");	
		    					}
		    				} catch (JSONException e) {
		    					// On a failed request build the stack trace is printed and the
		    					// screen stays where it is.
		    					e.printStackTrace();
		    				} catch (LeapException e) {
		    					e.printStackTrace();
		    				}
		    			}
		    			
		    		}
				},
				getString(R.string.stencil__cancel),
				0,
				new View.OnClickListener() {
					
		    		@Override
					public void onClick(View view) {
		    			// Cancel hides the action bar and pops this fragment off the back stack,
		    			// without running the next step.
		    			if(getActivity().getActionBar().isShowing()){
		    				getActivity().getActionBar().hide();
		    			}		    			
		    			getFragmentManager().popBackStack();	
		    		}
		    	},
		    	getActivity());
		
		searchCustomerButton = ((Button) view.findViewById(R.id.cashcarry__private_order_info_search_btn));
		// The tag starts as "Search"; onClick reads it to choose between sending a search and
		// clearing the fields.
		searchCustomerButton.setTag("Search");
		searchCustomerButton.setOnClickListener(this);
		
		/*
		 * load fields required for Customer
		 */
		String fields = application.getResources().getString(R.string.RequiredCustomerPersonalInfoFields);
		Bundle bundle = new Bundle();
		
		// The interface receives the required field list under the key "fields_required".
		bundle.putString("fields_required", fields);
		
		privateOrderInterface.onViewCreated(view, bundle);
}
	
	/**
	 * called when fragment is on global focus
	 * 
	 */
	@Override
	public void onResume() {

		super.onResume();
		PrivateOrderNavegationManager ponm = new PrivateOrderNavegationManager(getActivity());
		
		// Runs on every resume, so the interface data is replaced by whatever JSON was last saved
		// by viewOrder, onPause or nextFragment.
		OrderPojo data = gson.fromJson(
				ponm.getJsonData(), 
				OrderPojo.class);
		
		this.privateOrderInterface.setData(data);
		
		// Assigns the same totals object, so the subtotal change below also changes the order
		// data.
		mTotalsHelper.mTotals.orderSendOrderTotals = data.totals.orderSendOrderTotals;
		if(data.editableOrder){
			privateOrderInterface.editableField(true);
			// A zero subtotal keeps the existing SubtotalAmount; otherwise subtotal wins. For
			// example, subtotal 0 with SubtotalAmount 25 keeps 25, while subtotal 30 sets it to
			// 30.
			mTotalsHelper.mTotals.orderSendOrderTotals.SubtotalAmount = data.totals.subtotal == 0?
					data.totals.orderSendOrderTotals.SubtotalAmount: data.totals.subtotal; 
			if(data.submitOrder.Consumer != null){
				// The button offers "Clear" only when the saved consumer has a non-empty first
				// name.
				if(data.submitOrder.Consumer.FirstName != null && !data.submitOrder.Consumer.FirstName.equals("")){
					searchCustomerButton.setText(getResources().getString(R.string.stencil__myorder_clear_customer));
					searchCustomerButton.setTag("Clear");
				}
				privateOrderInterface.fillConsumer(data.submitOrder.Consumer);
				privateOrderInterface.fillBillAddress(data.submitOrder.Consumer.BillAddress);
			}
		}else{
			// A read-only order locks the fields, still fills in the consumer and billing address,
			// and disables customer search.
			privateOrderInterface.editableField(false);
			privateOrderInterface.fillConsumer(data.submitOrder.Consumer);
			privateOrderInterface.fillBillAddress(data.submitOrder.Consumer.BillAddress);
			searchCustomerButton.setEnabled(false);
		}			
		
		
		// The totals are redrawn in ORDER mode after the values above are set.
		mTotalsHelper.updateTotals(TotalsHelper.ORDER);
		if(!getActivity().getActionBar().isShowing()){
			getActivity().getActionBar().show();
		}
		
	}
	
	/**
	 * fire when fragment lose global focus
	 */
	@Override
	public void onPause() {
		
		super.onPause();
		//update cashcarry json
		String jsonData = gson.toJson(privateOrderInterface.getData());
		ContentUriCarts content = new ContentUriCarts(getActivity());
		ContentValues valuesCard = new ContentValues();
		valuesCard.put("extra_data", jsonData);
		content.update(valuesCard, "cart_id=?", new String[]{privateOrderInterface.getData().CartId});
		//End Update
		
		PrivateOrderNavegationManager ponm = new PrivateOrderNavegationManager(getActivity());
		ponm.setJsonData(jsonData);
		if (getActivity().getActionBar().isShowing()) {
			getActivity().getActionBar().hide();
		}
	}
	
	/**
	 * Show dialog
	 * 
	 * @param f Dialog
	 */
	@Override
	public void onDialogShow(
			DialogFragment f) {
		
		showDialogOnTop(
				f);
	}
	
	/**
	 * Hide dialog
	 * 
	 * @param f Dialog
	 */
	@Override
	public void onDialogDismis(
			DialogFragment f) {
		
		dismissDialogOnTop(
				f);
	}
	
	/**
	 * process request this validate address
	 * 
	 * @param messageType the tag of the pc request
	 * @param msg msg of the response
	 */
	@Override
	public void onResponse(
			String messageType, 
			String msg) {
		
		// Logs only the length of the response, not its body.
		Log.v(messageType, "length=" + (msg == null ? 0 : msg.length()));
		// Only "CCSearchMember" is matched by name; any other message type is parsed as an address
		// validation response.
		if(("CCSearchMember").equals(messageType)){
			this.proccessSearchMember(
					gson.fromJson(msg, SearchMemberResponse.class));
		}else{
			this.proccessValidateAddress(
					gson.fromJson(msg, ValidateAddressResponse.class));
		}	
	}
	
	/**
	 * process error while doing request
	 * 
	 * @param messageType the tag of pc request
	 * @param e Exception
	 */
	@Override
	public void onError(
			String messageType, 
			Exception e) {
		
	}
	
	/**
	 * create json to send request 
	 *  
	 * @param orderPojo order model
	 * 
	 * @return address validation request
	 */
	private JSONObject getAddressJson(
			OrderPojo orderPojo) throws JSONException, LeapException{
			
		//address      
		String bAddress1 = orderPojo.submitOrder.Consumer.BillAddress.Address1;
		// Zip, City and State are written only together with Address1. With org.json, a null value
		// passed to put removes the key instead of storing null.
		String  bZip = orderPojo.submitOrder.Consumer.BillAddress.Zip;
		String bCity = orderPojo.submitOrder.Consumer.BillAddress.City;
		String bState = orderPojo.submitOrder.Consumer.BillAddress.State;
		JSONArray addresses = new JSONArray();
		JSONObject addressBillingJS = new JSONObject();
		JSONObject objectBillingJS = new JSONObject();
		JSONObject addressesReq = new JSONObject();
		
		// Without Address1 the request still goes out, with an empty "Addresses" array.
		if (bAddress1 != null){
			addressBillingJS.put("Address1", bAddress1);
			addressBillingJS.put("Zip", bZip);
			addressBillingJS.put("City", bCity);
			addressBillingJS.put("State", bState);	
			addressBillingJS.put("Country", "USA");
			// The Id "BillingAddress" is the value proccessValidateAddress matches to copy the
			// corrected address back.
			objectBillingJS.put("Id", "BillingAddress");
			objectBillingJS.put("Address", addressBillingJS);
			addresses.put(objectBillingJS);
		}
		addressesReq.put("Addresses", addresses);
		return addressesReq;
	}
	
/**
	 * create json to send request 
	 *  
	 * @param orderPojo order model
	 * 
	 * @return member search request
	 */
	private JSONObject getSearchMemberJson(
			OrderPojo orderPojo) throws JSONException, LeapException{

		
		
		// The search is scoped by the current member id, sent as CorporateId; null name, email or
		// phone values leave their keys out of the request.
		String corporateID = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
		JSONObject memberJS = new JSONObject();
		
		memberJS.put("MemberType", "Customer");
		memberJS.put("FirstName", orderPojo.submitOrder.Consumer.FirstName);			
		memberJS.put("LastName", orderPojo.submitOrder.Consumer.LastName);
		memberJS.put("Email", orderPojo.submitOrder.Consumer.Email);
		memberJS.put("Phone", orderPojo.submitOrder.Consumer.Phone);
		
		memberJS.put("CorporateId", corporateID);
		
		return memberJS;
	}
	
	
	/**
	 * shows the found customers or a not found message
	 * 
	 * @param jsonResult
	 */
	private void proccessSearchMember(SearchMemberResponse jsonResult){
		
		// One or more matches open a picker dialog wired to onItemListener; an empty or missing
		// list shows the not-found alert.
		if(jsonResult.Consumers != null && jsonResult.Consumers.size() > 0 ){
			SearchMemberDialogFragment df = SearchMemberDialogFragment.newInstance(jsonResult);
			df.setListener(onItemListener);
			
			getFragmentManager().findFragmentByTag(SearchMemberDialogFragment.TAG);
			
			if(df != null){
				df.show(getFragmentManager(),SearchMemberDialogFragment.TAG);
			}
		}else{
			String messageError = getResources().getString(R.string.stencil__myorder_order_customer_not_found);
			DialogFragment dialog = MyAlertDialogFragment.newInstance(
		    		this,
		    		1,
		    		null,
		    		messageError,
		    		getString(android.R.string.ok),
		    		null);
		    showDialogOnTop(dialog);
		}
	}
	
	/**
	 * Fills the form from the picked consumer's own data and billing address.
	 */
	SearchMemberDialogFragment.OnItemSelectedListener onItemListener = 
            new SearchMemberDialogFragment.OnItemSelectedListener(){

		@Override
		public void onItemSelected(Consumer consumer) {
			
			String firstName = consumer.FirstName;
			String lastName = consumer.LastName;
			
			//order billFragment
			privateOrderInterface.fillConsumer(consumer);
			privateOrderInterface.fillBillAddress(consumer.BillAddress);
			
			// Switches the button to "Clear" only when first name, last name and the shipping
			// Address1 are all non-empty, even though the form is filled from BillAddress.
			if(firstName.length() > 0 &&  lastName.length() >0 && 
					consumer.ShipAddress != null && consumer.ShipAddress.Address1.length() > 0){
				searchCustomerButton.setText(getResources().getString(R.string.stencil__myorder_clear_customer));
				searchCustomerButton.setTag("Clear");
			}
		}
	};
	
	/**
	 * process model response
	 * 
	 * @param jsonresult response
	 * 
	 * @return void
	 */
	private void proccessValidateAddress(
			ValidateAddressResponse jsonresult){
		
		// Stops at the first result whose Address is null or whose status is "Invalid", and shows
		// an alert built from its Id and an "ErrorCode-Message" text, so code C and message M
		// appear as "C-M". Each valid BillingAddress result before that point replaces the billing
		// fields with the returned address.
		boolean firstOk = true;
		for (ResultAddr resultAddrItem : jsonresult.ResultAddr) {
			
			boolean addressIsnull = resultAddrItem.Address == null ? true:false;
			if(addressIsnull || resultAddrItem.ValidationStatus.equals("Invalid")){
				firstOk = false;
				DialogFragment dialog = MyAlertDialogFragment.newInstance(
			    		this,
			    		1,
			    		resultAddrItem.Id,
			    		resultAddrItem.ErrorCode + "-" + resultAddrItem.Message,
			    		getString(android.R.string.ok),
			    		null);
			    showDialogOnTop(dialog);
				break;
				
			}else{
				if(resultAddrItem.Id.equals("BillingAddress")){
					privateOrderInterface.fillBillAddress(resultAddrItem.Address);
				}
			}
		}
		
		// Moves on only when no result failed; an empty ResultAddr list also moves on.
		if(firstOk){
			nextFragment();
		}
	}
	
	/**
	 * show the next fragment
	 * 
	 * @return void
	 */
	private void nextFragment(){
				
		PrivateOrderNavegationManager ponm;
		String jsonData;
		Fragment fragment;
		
		ponm = new PrivateOrderNavegationManager(getActivity());
		// The latest data is saved before next(this) is called, so the next fragment starts from
		// this screen's edits.
		jsonData = gson.toJson(privateOrderInterface.getData());
		ponm.setJsonData(jsonData);
		
		fragment = ponm.next(this);
		// Passes this fragment's arguments on unchanged.
		fragment.setArguments(getArguments());
		
		// The fragment is added only for Gallery, MainActivity or DynamicCatalogActivity hosts,
		// checked in that order.
		if(getActivity() instanceof Gallery){
			((Gallery) getActivity()).addFragment(fragment);
		}else if(getActivity() instanceof MainActivity){
			((MainActivity)getActivity()).addFragment(fragment);
		}else if(getActivity() instanceof DynamicCatalogActivity){
			((DynamicCatalogActivity)getActivity()).addFragment(fragment);
		}			
	}
	
	/**
	 * Fire button click event.
	 * 
	 * @param v reference
	 * 
	 * @return void
	 */
	@Override
	public void onClick(View v) {
		
		if(v == searchCustomerButton){
			
			if(searchCustomerButton.getTag() == "Search"){
				try {
					// A search needs at least a first or last name; otherwise the criteria alert
					// is shown and no request is sent.
					if(isValidSearchCustomer(privateOrderInterface.getData())){
						MessengerTask.execute(
								getActivity(), 
								this, 
								getSearchMemberJson(
										privateOrderInterface.getData()),  
								"CCSearchMember");
					}else{
						
						DialogFragment dialog = MyAlertDialogFragment.newInstance(
					    		PrivateOrderInfoFragment.this,
					    		1,
					    		null,
					    		getString(R.string.cash_carry_criteria_search),
					    		getString(android.R.string.ok),
					    		null);
					    showDialogOnTop(dialog);
					}
				} catch (LeapException e) {
					
					e.printStackTrace();
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				
			}else if(searchCustomerButton.getTag() == "Clear"){
				// Clearing puts the button back into search mode and empties every form field
				// through the interface.
				searchCustomerButton.setText(getResources().getString(R.string.search_customer));
				searchCustomerButton.setTag("Search");
				privateOrderInterface.clearAllField();
			}
		}		
	}

	private boolean isValidSearchCustomer(OrderPojo orderPojo){
		
		// Returns true when either name is non-null and non-empty. For example, an empty first
		// name with last name "X" is enough, while two null names return false.
		return (orderPojo.submitOrder.Consumer.FirstName != null && 
				orderPojo.submitOrder.Consumer.FirstName.length() > 0) ||
				(orderPojo.submitOrder.Consumer.LastName != null && 
				orderPojo.submitOrder.Consumer.LastName.length() > 0);
	}
}
