/*
 * Handles the shipping address step of the autoship flow and keeps its state in the JSON string
 * held by the navigation manager, which the fragments of the flow share. On resume it fills the
 * form from a stored order, from a cached order list, or else by requesting the member's autoship
 * orders. The reply to that request stores the first order under PLACE_AUTOSHIP_TAG and the raw
 * list under AUTOSHIP_ORDERS_TAG. Pressing Next sends the shipping address for validation, and an
 * accepted result advances to the next fragment. On pause the edited address and member fields are
 * merged back into the stored order, so later steps see them.
 */
package com.nordenia.networkbuilder.ui.autoship;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.core.autoship.AutoshipNavegationManager;
import com.nordenia.networkbuilder.core.autoship.AutoshipPersonalInformationInterface;
import com.nordenia.networkbuilder.core.autoship.entity.NBGetAutoOrder;
import com.nordenia.networkbuilder.core.autoship.entity.NBPlaceAutoship;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.ResultAddr;
import com.nordenia.networkbuilder.core.common.entity.ValidateAddressResponse;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get User Information
 */
public class InfoFragment extends BaseFragment implements TaskListener{
    /**
     * Manager to control the enrollment navegation
     */
    private AutoshipNavegationManager enm;
	/**
	 * Used here only to look up the current member id in onViewCreated.
	 */
	@Inject
	private MobileLibraryManager mobileLibraryManager;	
    /**
     * Holds the form. It is filled from an order, supplies the shipping address for validation and
     * saving, and receives the validated address.
     */
    @Inject
    private AutoshipPersonalInformationInterface personalInformation;
    /**
     * Totals
     */    
	private TotalsHelper mTotalsHelper = new TotalsHelper();
	/**
	 * TTA Helper
	 */	
	@Inject
	private TTAHelper ttaService;
	
	/**
	 * Current member id, set in onViewCreated. It is used as the request MemberId, as the order's
	 * CorporateID and as the default CustomerID.
	 */
	private String corporateID;
	
    private final Executor executor = Executors.newSingleThreadExecutor();        

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(
						R.layout.networkbuilder__fragment_autoship_shippig_information,
						container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
    	// Totals
		mTotalsHelper.onViewCreated(view, savedInstanceState);
		
		// Set here, before onResume, because onResume concatenates it into the NBGetAutoship
		// request text.
		this.corporateID = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
		/**
		 * Enrollment navegation manager
		 */
		enm = new AutoshipNavegationManager(this.getActivity());
		// enm, created just above, is the store that onResume reads and onPause writes, so both
		// depend on the view having been created first.
		String title = enm.getFragmentTitle(this);
		ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The address is sent only when check(true) passes. Any reply whose type is not
				// NBGetAutoship goes to proccessValidateAddress through onResponse.
				if (check(true)) {
					try {

						JSONObject jsonObject = getAddressJson(personalInformation.getShippingAddress());
						
						MessengerTask.execute(getActivity(), InfoFragment.this, jsonObject, "VerifyAddress");
					} catch (JSONException e) {
						// A JSON build error is only printed, so pressing Next then has no visible
						// effect.
						e.printStackTrace();
					}
				}
			}
		}, getActivity());
		
		// A set TO_NB flag in the Session preferences is consumed once. The flag is cleared and
		// TO_NB_DATA is reset to an empty object, each written synchronously with commit.
		boolean toNbCheckin = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).getBoolean("TO_NB", false);
		if (toNbCheckin){
			getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putBoolean("TO_NB", false).commit();
			getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("TO_NB_DATA", "{}").commit();
		}
		
        personalInformation.onViewCreated(view);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Load the json
		String jsonData = enm.getJsonData();

		try {

			// Parse JSON
			JSONObject jsonObj = new JSONObject(jsonData);
			// Branches on what is already stored. An order saved earlier in the flow wins over a
			// cached order list, and the server is queried only when neither is present.
			if (jsonObj.has("PLACE_AUTOSHIP_TAG")) {
				JSONObject order = jsonObj.getJSONObject("PLACE_AUTOSHIP_TAG").getJSONObject("AutoshipOrder");
				fillData(order);
				
				
			} else if (jsonObj.has("AUTOSHIP_ORDERS_TAG")) {
				
				NBGetAutoOrder orders = gson.fromJson(jsonObj.getJSONObject("AUTOSHIP_ORDERS_TAG").toString(), NBGetAutoOrder.class);

				String errorCode = orders.getResponseStatus().ErrorCode;
				String errorMessage = orders.getResponseStatus().Message;
				// A non-empty ErrorCode marks a failed lookup; its Message is shown and no form
				// data is loaded.
				if (null != errorCode && errorCode.length() != 0) {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, "Error",
							errorMessage, getString(android.R.string.ok), null);
					showDialogOnTop(dialog);
				} else if (orders.getAutoOrders() != null && !orders.getAutoOrders().isEmpty()) {
					fillDataWithResponse(orders);
				}
			} else {

				// For example, corporateID 123 gives the request {"MemberId":"123"} and the log
				// element ElementName=123;.
				String jsonRequest = "{\"MemberId\":\"" + corporateID + "\"}";
				String elementName = "ElementName="+corporateID+";";
				this.ttaService.sendLog("readRequest", "Autoship", elementName, "", "", "");
				
				MessengerTask.execute(getActivity(), this, jsonRequest, "NBGetAutoship");

			}
 
			// Stored totals are restored whichever branch ran above.
			if (jsonObj.has("TOTALS")) {
				//Totals
				this.mTotalsHelper.mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
				this.mTotalsHelper.updateTotals(TotalsHelper.AUTOSHIP);
			}
			
			
		} catch (NullPointerException e) {
			// Parse errors and null pointers are only printed, and the form keeps whatever was
			// filled before the failure.
			e.printStackTrace();
		}

		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses only the first order; both callers check that the list is non-empty first. It pushes
	 * that order's OrderTotal into the displayed autoship totals, fills the form, and returns the
	 * order wrapped as NBPlaceAutoship JSON so the caller can store it under PLACE_AUTOSHIP_TAG.
	 */
	private JSONObject fillDataWithResponse(NBGetAutoOrder orders) throws JSONException{	
		
		AutoshipOrder autoOrder = orders.getAutoOrders().get(0);
		NBPlaceAutoship autoship = new NBPlaceAutoship();
		autoship.AutoshipOrder = autoOrder;
		
		this.mTotalsHelper.mTotals.autoshipOrderTotals = autoOrder.OrderTotal;		
    	// Totals
		this.mTotalsHelper.updateTotals(TotalsHelper.AUTOSHIP);
		
		personalInformation.setData(autoOrder);
		
		return new JSONObject(gson.toJson(autoship));
		
	}

	
	private void fillData(JSONObject order) throws JSONException {
        // Converts the stored AutoshipOrder JSON directly into the form; the totals are not
        // touched here.
        this.personalInformation.setData(gson.fromJson(order.toString(), AutoshipOrder.class));
	}	

	@Override
	public void onPause() {
		super.onPause();

		/**
		 * If the layout is destroyed, whe have to write the data.
		 */
		try {

			// Saves the form into the shared store, so the next fragment or a later onResume reads
			// the edited values. If a NullPointerException occurs, it is ignored and the save is
			// skipped.
			enm.setJsonData(toJson());
		} catch (NullPointerException e) {
		}

	}

	/**
	 * Requested when pressing "next"
	 */
	public void moveToNextFragment() {
		Fragment fragment;

		try {
			// enm chooses the following fragment, which receives this fragment's MemberType
			// argument unchanged. Any lookup or creation failure is only printed, and the user
			// stays on this screen.
			fragment = enm.next(this);

			String memberType = this.getArguments().getString("MemberType");

			Bundle extra = new Bundle();

			extra.putString("MemberType", memberType);

			fragment.setArguments(extra);

			((MainActivity) getActivity()).addFragment(fragment);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a json string with data
	 */
	public String toJson() {
		
		// The MemberType argument becomes the order's PriceType below.
		String memberType = this.getArguments().getString("MemberType");
		String jsonData = enm.getJsonData();

		try {

			JSONObject jsonObj = new JSONObject(jsonData);
			NBPlaceAutoship submitOrder= new NBPlaceAutoship();
			// Without a stored order, the freshly created NBPlaceAutoship is the base for the
			// merge.
			if (jsonObj.has("PLACE_AUTOSHIP_TAG")){
				submitOrder=gson.fromJson(jsonObj.getJSONObject("PLACE_AUTOSHIP_TAG").toString(), NBPlaceAutoship.class);
				
			}
			if (submitOrder!=null){
				submitOrder.AutoshipOrder.AutoshipAddress=this.personalInformation.getShippingAddress();				
				submitOrder.AutoshipOrder.CorporateID=this.corporateID;
				
				// An existing CustomerID is kept; only a missing one takes the member id.
				if (submitOrder.AutoshipOrder.CustomerID==null)
					submitOrder.AutoshipOrder.CustomerID=this.corporateID;
				
				submitOrder.AutoshipOrder.PriceType = memberType;
				
				// Replaces the stored order with the merged copy; the other keys in the store are
				// left as they were.
				jsonObj.put("PLACE_AUTOSHIP_TAG", new JSONObject(gson.toJson(submitOrder)));
				jsonData = jsonObj.toString();
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// On a JSON error the stored data is returned unchanged.
		return jsonData;

	}

    /**
     * Handles the NBGetAutoship reply. The error dialog is shown only while the fragment is
     * attached, because getString and the dialog need an attached fragment. Otherwise the reply is
     * cached under AUTOSHIP_ORDERS_TAG, the first order, if there is one, is loaded and stored
     * under PLACE_AUTOSHIP_TAG, and one readOrder log is sent for each order.
     */
    private void proccessGetAutoship(NBGetAutoOrder orders) throws JSONException {
    	
		String errorCode = orders.getResponseStatus().ErrorCode;
		String errorMessage = orders.getResponseStatus().Message;
		if (null != errorCode && errorCode.length() != 0) {
			if (isAdded()) {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, "Error",
						errorMessage, getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}
		} else {
			JSONObject jsonObj = new JSONObject(enm.getJsonData());
			JSONObject jsonResponse = new JSONObject(gson.toJson(orders));

			
			//Save response to json
			List<AutoshipOrder> autoshipOrders = orders.getAutoOrders();
			if (autoshipOrders != null && !autoshipOrders.isEmpty()) {
				jsonObj.put("PLACE_AUTOSHIP_TAG", fillDataWithResponse(orders));
			}
			jsonObj.put("AUTOSHIP_ORDERS_TAG", jsonResponse);
			// Saved before the logs are sent, so a later onResume takes one of the stored branches
			// instead of requesting again.
			enm.setJsonData(jsonObj.toString());
			if (autoshipOrders != null) {
				
				String detailActionParams = "memberId="+this.corporateID+";";				
				for (AutoshipOrder autoshipOrder : autoshipOrders) {
					
					String elementName = "ElementName="+autoshipOrder.OrderID+";";
					this.ttaService.sendLog("readOrder", "Autoship", elementName,detailActionParams, "", "");
					
				}
			}
			
		}
    	
    }
	
	/**
	 * Decides whether Next proceeds, looking only at the first result. With a null or empty result
	 * list the flow advances. With a first result that carries an Address, that address is written
	 * into the form and the flow advances. Without an Address, a dialog titled with the result Id
	 * shows ErrorCode-Message, and the user stays on this screen.
	 */
	private void proccessValidateAddress(ValidateAddressResponse jsonresult) {
		boolean next = true;
		String shipAddressID = null;

		if (jsonresult.ResultAddr != null) {
			if (jsonresult.ResultAddr.size() > 0) {
				ResultAddr address = jsonresult.ResultAddr.get(0);
				
				shipAddressID = address.Id;
								
				boolean addressIsnull = address.Address == null;
				
				if (!addressIsnull) {
					this.personalInformation.fillShipAddress(address.Address);					
				}
				
				if (addressIsnull) {
					next = false;
					String errorCode = address.ErrorCode;
					String message = address.Message;
					DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, shipAddressID,
							errorCode + "-" + message, getString(android.R.string.ok), null);
					showDialogOnTop(dialog);
									
				}
			}
		}
		if (next) {
			this.moveToNextFragment();
		}
	}		

	@Override
	public void onDialogShow(DialogFragment dialog) {
		showDialogOnTop(dialog);
	}

	@Override
	public void onDialogDismis(DialogFragment dialog) {
		dismissDialogOnTop(dialog);
	}

	@Override
	public void onResponse(String messageType, String msg) {
    	// Any message type other than NBGetAutoship is treated as the address validation reply.
    	if ("NBGetAutoship".equals(messageType))
    		try {
        		proccessGetAutoship(gson.fromJson(msg, NBGetAutoOrder.class));
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	else {
	    	proccessValidateAddress(gson.fromJson(msg, ValidateAddressResponse.class));
    	}
		
	}

	@Override
	public void onError(String messageType, Exception e) {
				
	}

	
	/**
	 * Builds {"Addresses":[{"Id":"ShippingAddress","Address":{...}}]} with Country fixed to USA.
	 * When Address1 is null the array stays empty, but the Addresses key is still sent.
	 */
	private JSONObject getAddressJson(Address params) throws JSONException {
		
		JSONArray addresses = new JSONArray();
		JSONObject addressShippingJS=new JSONObject();
		JSONObject objectShippingJS=new JSONObject();
		JSONObject addressesReq=new JSONObject();
		
		if (params.Address1!=null) {
			addressShippingJS.put("Address1", params.Address1);
			addressShippingJS.put("Address2", params.Address2);
			addressShippingJS.put("Zip", params.Zip);
			addressShippingJS.put("City", params.City);
			addressShippingJS.put("State", params.State);
			addressShippingJS.put("Country", "USA");
		
			objectShippingJS.put("Id", "ShippingAddress");
			objectShippingJS.put("Address", addressShippingJS);			
			
			addresses.put(objectShippingJS);
		}
		
		addressesReq.put("Addresses", addresses);
		
		return addressesReq;
	}	

}
