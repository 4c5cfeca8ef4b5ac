/*
 * Shows the enrollment summary and refreshes it from the server. On view creation it reads the
 * enrollment JSON held by EnrollNavegationManager and builds a list of a header string followed by
 * the initial-order products. It shows locally computed totals and sends the submit payload
 * through MessengerTask under "CCCalculateEnroll". A reply with a non-empty error code shows an
 * alert whose OK goes back. Otherwise the returned order total and per-SKU prices, PV, UV and
 * quantities are applied to the screen and written back into the stored JSON.
 */
package com.nordenia.networkbuilder.ui.cashcarry;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nordenia.networkbuilder.core.cashcarry.EnrollNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.enroll.entity.CalculateEnroll;
import com.nordenia.networkbuilder.core.enroll.entity.InitialOrder;
import com.nordenia.networkbuilder.ui.enroll.adapters.SummaryProductsAdapter;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SummaryFragment extends BaseFragment
	implements MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener {

	/**
	 * Holds mTotals, which prepareJsons, proccessResponse and updateProducts all read and replace,
	 * so every step works on the same totals object.
	 */
	private TotalsHelper mTotalsHelper = new TotalsHelper();
	private SummaryProductsAdapter mOrderProductsAdapter;
	private ListView initialOrderProductsList;
	/**
	 * Index 0 is the header String and the rest come from InitialOrderProducts; updateProducts
	 * relies on the header failing the Product cast.
	 */
	private List<Object> localOrderItems;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__fragment_enroll_summary,
				container, false);
	}

	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mTotalsHelper.onViewCreated(view, savedInstanceState);

		// Kept final because the Next listener below also uses it to find the following fragment.
		final EnrollNavegationManager enm = new EnrollNavegationManager(getActivity());

		String title = enm.getFragmentTitle(this);
		ActionBarCustomizationUtil.makeActionBar(title,
				getString(R.string.stencil__next),
				0,
				new View.OnClickListener() {
		              public void onClick(View v) {
		            	  moveToNextFragment();
		              }

					private void moveToNextFragment() {
						// The next fragment receives this fragment's own arguments, so whatever
						// was passed in travels forward unchanged.
						Fragment fragment = enm.next(SummaryFragment.this);
						fragment.setArguments(getArguments());
						((WSHMainActivity) getActivity()).addFragment(fragment);
					}
			},
				getString(R.string.stencil__back),
				0,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Back hides the action bar only if it is showing, then pops the back
						// stack.
						if (getActivity().getActionBar().isShowing()) {
							getActivity().getActionBar().hide();
						}
						getFragmentManager().popBackStack();
					}
				},
				getActivity());

	    // Must be assigned before prepareJsons runs, because prepareJsons sets the adapter on this
	    // list.
	    initialOrderProductsList = (ListView) view.findViewById(R.id.summary_initial_order_lv);
	    String jsonData = enm.getJsonData();
	    // The request body is the JSON returned by prepareJsons; the reply arrives in onResponse
	    // or onError.
	    MessengerTask.execute(getActivity(),
				this,
				prepareJsons(jsonData),
				"CCCalculateEnroll");
	}

	/**
	 * Deserializes the stored enrollment, fills localOrderItems and the adapter, shows totals, and
	 * returns only submitEnroll as JSON; totals and the product list are not sent.
	 */
	private String prepareJsons(String jsonData) {
		EnrollPojo data = gson.fromJson(jsonData, EnrollPojo.class);

		mTotalsHelper.mTotals = data.totals;

		localOrderItems = new ArrayList<Object>();
		localOrderItems.add(getString(R.string.stencil__enroll_initial_order_detail));
		localOrderItems.addAll(data.InitialOrderProducts);

		// Totals are computed and shown from stored data first; proccessResponse recomputes them
		// after the server returns the initial-order total.
		mTotalsHelper.mTotals.calculate();

		mOrderProductsAdapter = new SummaryProductsAdapter(
				getActivity(), localOrderItems);

		initialOrderProductsList.setAdapter(mOrderProductsAdapter);
		mTotalsHelper.updateTotals(TotalsHelper.ENROLL);

		// The initial order's shipping and billing addresses are overwritten with the consultant's
		// before serializing, so any separate order addresses in the stored data are not sent.
		data.submitEnroll.InitialOrder.ShippingAddress = data.submitEnroll.Consultant.ShipAddress;
		data.submitEnroll.InitialOrder.BillingAddress = data.submitEnroll.Consultant.BillAddress;

		return gson.toJson(data.submitEnroll);
	}


	/**
	 * Both error dialogs use id 1, so OK on either one returns to the previous screen.
	 */
	@Override
	public void onPositiveClick(int id) {
		switch (id) {
			case 1:
				moveToPrevFragment();
				break;
		}
	}

	@Override
	public void onNegativeClick(int id) { }

	private void moveToPrevFragment() {
		((WSHMainActivity) getActivity()).onBackPressed();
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
		// If msg parses to null, proccessResponse does nothing and the screen keeps the local
		// totals.
		proccessResponse(gson.fromJson(msg, CalculateEnroll.class));
	}

	@Override
	public void onError(String messageType, Exception e) {
		// Transport failures show the exception message in the same id-1 dialog, so OK also goes
		// back.
		DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, "Error", e.getMessage(), getString(android.R.string.ok), null);
		showDialogOnTop(dialog);
	}

	/**
	 * An ErrorCode counts as an error only when it is non-null and non-empty; for example, "" is
	 * treated as success. On success the steps run in order: set totals, recalculate, show them,
	 * update products, then reload the adapter so rows show the copied values.
	 */
	private void proccessResponse(CalculateEnroll ceResponse) {
		if (ceResponse != null) {
			boolean error = false;

			InitialOrder initialOrder = ceResponse.InitialOrder;
			ResponseStatus ioRespStatus = initialOrder.ResponseStatus;

			if (ioRespStatus.ErrorCode != null && ioRespStatus.ErrorCode.length() != 0) {
				error = true;
				String calculateEnrollRes = ioRespStatus.Message;
				DialogFragment dialog = MyAlertDialogFragment.newInstance(
					this,
					1,
					"Error",
					calculateEnrollRes,
					getString(android.R.string.ok),
					null);
				showDialogOnTop(dialog);
			} else {

				mTotalsHelper.mTotals.initialOrderTotals = initialOrder.OrderTotal;

				if (!error) {
					mTotalsHelper.mTotals.calculate();

					mTotalsHelper.updateTotals(TotalsHelper.ENROLL);

					// updateProducts changes the Product objects in place, so the same list can be
					// handed straight to reloadItems.
					updateProducts(localOrderItems, initialOrder.OrderItems);
					mOrderProductsAdapter.reloadItems(localOrderItems);
				}
			}

		}
	}

	/**
	 * Nested loop over local and server items matched by Sku; every match overwrites, so with
	 * server items [A at 10, A at 12] product A ends at 12. Local items with no match keep their
	 * old values.
	 */
	public void updateProducts(List<Object> localOrderItems, List<OrderItem> ioItems) {
		Iterator localIt = localOrderItems.iterator();
		while (localIt.hasNext()) {

			// Non-product entries (e.g. the header string) are skipped by the failed cast
			try {
				Product localProduct = (Product)localIt.next();
				Iterator remoteIt = ioItems.iterator();
				while (remoteIt.hasNext()) {
					OrderItem remoteProduct = (OrderItem) remoteIt.next();
					if (localProduct.Sku.equals(remoteProduct.Sku)) {
						localProduct.Price = remoteProduct.Price;
						localProduct.PV = remoteProduct.PV;
						localProduct.UV = remoteProduct.UV;
						localProduct.availQty = remoteProduct.AvailQty;
						localProduct.bkOdrQty = remoteProduct.BkOdrQty;
					}
				}
			} catch (ClassCastException e) {
			}
		}

		// A second pass rereads the stored JSON and applies the same copy to submitEnroll's order
		// items, so the next read of the stored data sees the server values.
		EnrollNavegationManager enm = new EnrollNavegationManager(getActivity());

		String jsonData = enm.getJsonData();

		EnrollPojo data = gson.fromJson(jsonData, EnrollPojo.class);

		// When submitEnroll is null nothing is written back, including the updated totals.
		if (data.submitEnroll != null) {
			Iterator orderIt = data.submitEnroll.InitialOrder.OrderItems.iterator();
			while (orderIt.hasNext()) {

				OrderItem localProduct = (OrderItem)orderIt.next();
				Iterator remoteIt = ioItems.iterator();
				while (remoteIt.hasNext()) {
					OrderItem remoteProduct = (OrderItem) remoteIt.next();
					if (localProduct.Sku.equals(remoteProduct.Sku)) {
						localProduct.Price = remoteProduct.Price;
						localProduct.PV = remoteProduct.PV;
						localProduct.UV = remoteProduct.UV;
						localProduct.AvailQty = remoteProduct.AvailQty;
						localProduct.BkOdrQty = remoteProduct.BkOdrQty;
					}
				}
			}

			// The stored totals are replaced with the ones just recalculated in proccessResponse
			// before saving.
			data.totals = mTotalsHelper.mTotals;
			enm.setJsonData(gson.toJson(data));
		}
	}

}
