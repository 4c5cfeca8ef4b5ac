/*
 * Shows the recap of the autoship order and asks the server to price it. On view creation it reads
 * the shared flow JSON from the navigation manager, builds the local product list from
 * AutoshipOrderProducts and restores any stored totals. It then sends a CalculateOrder request
 * built from the stored order. A successful reply updates the displayed totals and products and
 * writes the new totals back under TOTALS. An error reply or a failed request shows a dialog whose
 * OK returns to the previous screen, and Next passes MemberType on to the following fragment.
 */
package com.nordenia.networkbuilder.ui.autoship;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nordenia.networkbuilder.core.autoship.AutoshipNavegationManager;
import com.nordenia.networkbuilder.core.common.entity.CalculateOrderResponse;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.ui.myorder.adapters.SummaryAdapter;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Autoship process, shows the recap of the order. 
 */
public class SummaryFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener {

	/**
	 * Manage the enrollment navigation
	 */
	private AutoshipNavegationManager enm;
	/**
	 * Recap list of the initial order
	 */
	private ListView initialOrderProductsList;
	/**
	 * Initial order
	 */
	private List<Product> localOrderItems;

	/**
	 * Summary adapter
	 */
	private SummaryAdapter mSummaryAdapter;
	
	/**
	 * Totals
	 */
	private TotalsHelper mTotalsHelper = new TotalsHelper();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.networkbuilder__fragment_autoship_summary, container,
				false);
	}

	/**
	 * Called once on fragment creation
	 */
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

    	// Totals
		mTotalsHelper.onViewCreated(v, savedInstanceState);

		/**
		 * Enrollment navegation manager
		 */
		enm = new AutoshipNavegationManager(this.getActivity());
		// enm must exist before prepareJsons and getOrderJson read its data further down.
		String title = enm.getFragmentTitle(this);		
		ActionBarCustomizationUtil.makeActionBar(title, getString(
				R.string.stencil__next), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	moveToNextFragment();
            }

            // The following fragment is chosen by enm and receives this fragment's MemberType
            // argument. Failures are only printed and leave the user on this screen.
            private void moveToNextFragment() {
        		Fragment fragment;

        		try {
        			fragment = enm.next(SummaryFragment.this);

        			String memberType = getArguments().getString("MemberType");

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
    	}, getActivity());
		
		
		// Looked up before prepareJsons, which attaches the adapter to this list.
		this.initialOrderProductsList = (ListView) v.findViewById(R.id.summary_initial_order_lv);
		
		String jsonData = enm.getJsonData();
		// Runs before the request is sent, so localOrderItems and the adapter are set up before
		// proccessResponse uses them.
		prepareJsons(jsonData);

		try {
			// A missing key in the stored order makes getOrderJson throw, and in that case no
			// request is sent.
			MessengerTask.execute(getActivity(), this,
					getOrderJson(jsonData), "CalculateOrder");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Method for getting the cached preferences and put it in the Objects to
	 * show the summary screen
	 * 
	 * @param jsonData
	 */
	private void prepareJsons(String jsonData) {

		try {
			// Load the json
			JSONObject jsonObj = new JSONObject(jsonData);

			// Each product needs Name, PV, Price, Sku and Qty; Path is optional. A missing
			// required key throws, which stops the loop and skips the totals and adapter setup
			// below.
			JSONArray autoShipOrderItems = jsonObj
					.getJSONArray("AutoshipOrderProducts");

			this.localOrderItems = new ArrayList<Product>();
			for (int i = 0; i < autoShipOrderItems.length(); i++) {
				JSONObject productJson = autoShipOrderItems.getJSONObject(i);
				Product orderItem = new Product(productJson.getString("Name"));
				orderItem.PV = productJson.getInt("PV");
				if (productJson.has("Path")){
					orderItem.path = productJson.getString("Path");
				}
				orderItem.Price = productJson.getDouble("Price");
				orderItem.Sku = productJson.getString("Sku");
				orderItem.Qty = productJson.getInt("Qty");
				this.localOrderItems.add(orderItem);
			}
			if (jsonObj.has("TOTALS")) {
				//Totals
				mTotalsHelper.mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
				mTotalsHelper.updateTotals(TotalsHelper.AUTOSHIP);
			}
			// The adapter starts empty; proccessResponse fills it from localOrderItems once the
			// priced order comes back.
			this.mSummaryAdapter = new SummaryAdapter(getActivity());
			initialOrderProductsList.setAdapter(this.mSummaryAdapter);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * A null response is ignored, and success means a null or empty ErrorCode. On success the
	 * server OrderTotal replaces the autoship totals, the local items are passed to
	 * updateProducts, the totals are saved under TOTALS, and the list is refilled. Otherwise an
	 * error dialog with id 1 is shown and its Message is logged.
	 */
	private void proccessResponse(CalculateOrderResponse response){
		if (response != null){
			ResponseStatus status = response.order.ResponseStatus;
			if (status.ErrorCode == null || status.ErrorCode.length() == 0){

				mTotalsHelper.mTotals.autoshipOrderTotals = response.order.OrderTotal;
				mTotalsHelper.updateTotals(TotalsHelper.AUTOSHIP);

				
				// Called before the adapter is refilled below, so the list is built from the items
				// after this call.
				response.order.updateProducts(this.localOrderItems);
				String jsonData = this.enm.getJsonData();
				try {
					JSONObject jsonObj = new JSONObject(jsonData);
					String result = gson.toJson(mTotalsHelper.mTotals);
					jsonObj.put("TOTALS", new JSONObject(result));
					jsonData = jsonObj.toString();
					// Saved into the shared store so that prepareJsons can restore these totals
					// when this screen is shown again.
					this.enm.setJsonData(jsonData);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				mSummaryAdapter.clear();
				mSummaryAdapter.addAll(this.localOrderItems);
			} else {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, "Error",
						status.Message, getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
				Log.i("CalculateOrderResponseError", status.Message);
			}
		}
	}
	
	/**
	 * Builds the CalculateOrder request from the stored autoship order
	 */
	private JSONObject getOrderJson(String jsonData) throws JSONException {

		// Load the json
		JSONObject jsonObj = new JSONObject(jsonData);
		// Reads the stored order. Any missing key among CorporateID, FirstName, LastName,
		// ShipMethod, AutoshipAddress and OrderItems throws a JSONException to the caller.
		JSONObject autoShipOrder = jsonObj.getJSONObject("PLACE_AUTOSHIP_TAG").getJSONObject("AutoshipOrder");
		String autoShipOrderCorporateID = autoShipOrder.getString("CorporateID");
		String autoShipOrderFirstName = autoShipOrder.getString("FirstName");
		String autoShipOrderLastName = autoShipOrder.getString("LastName");
		String autoShipOrderShipMethod = autoShipOrder.getString("ShipMethod");

		JSONObject autoshipAddress = autoShipOrder.getJSONObject("AutoshipAddress");
		JSONArray autoShipOrderItems = autoShipOrder.getJSONArray("OrderItems");

		JSONObject calculateOrder = new JSONObject();

		calculateOrder.put("CorporateID", autoShipOrderCorporateID);
		calculateOrder.put("FirstName", autoShipOrderFirstName);
		calculateOrder.put("LastName", autoShipOrderLastName);

		// PriceType is fixed to Promoter here and does not come from the MemberType argument; the
		// result has the form {"Order":{"CorporateID":...,"OrderItems":[...],...}}.
		calculateOrder.put("PriceType", "Promoter");
		calculateOrder.put("OrderItems", autoShipOrderItems);
		calculateOrder.put("ShippingAddress", autoshipAddress);
		calculateOrder.put("ShipMethod", autoShipOrderShipMethod);
		JSONObject jsonRequest = new JSONObject();
		jsonRequest.put("Order", calculateOrder);
		return jsonRequest;

	}

	@Override
	public void onPositiveClick(int id) {
		// Id 1 is the error dialog raised by proccessResponse and onError; OK on it leaves this
		// screen.
		switch (id) {
		case 1:
			((MainActivity) getActivity()).onBackPressed();
			break;

		default:
			break;
		}
	}

	@Override
	public void onNegativeClick(int id) {
		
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
		proccessResponse(gson.fromJson(msg, CalculateOrderResponse.class));
	}

	@Override
	public void onError(String messageType, Exception e) {
		// A failed request uses the same dialog id 1, so its OK also returns to the previous
		// screen.
		DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, "Error", e.getMessage(), getString(android.R.string.ok), null);
		showDialogOnTop(dialog);
	}
	
}
