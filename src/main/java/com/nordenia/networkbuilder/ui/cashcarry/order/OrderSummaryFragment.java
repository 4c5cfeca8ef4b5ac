/*
 * Shows the order summary step of a cash-and-carry flow. On view creation it reads the order JSON
 * held by OrderNavegationManager, fills the list with a header row plus the order items, computes
 * totals, and sends a submit-order request through MessengerTask as "CCCalculateOrder". The reply
 * comes back in onResponse. An error code shows an alert whose OK button pops back; otherwise the
 * returned totals and per-SKU prices are copied into the list and written back into the stored
 * JSON. The action bar's Next and Back buttons advance through the navigation manager or pop the
 * back stack.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nordenia.networkbuilder.core.cashcarry.OrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.order.entity.CalculateOrder;
import com.nordenia.networkbuilder.ui.enroll.adapters.SummaryProductsAdapter;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.ArrayList;
import java.util.List;

public class OrderSummaryFragment extends BaseFragment implements
		MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener {

	private ListView initialOrderProductsList;
	/**
	 * Holds a String header at index 0 followed by OrderItem entries, so code walking it must
	 * tolerate the non-OrderItem first element.
	 */
	private List<Object> localOrderItems;

	private SummaryProductsAdapter mOrderProductsAdapter;

	/**
	 * Shared totals state: prepareJsons seeds it from the stored order, and proccessResponse
	 * replaces its order totals with the server's.
	 */
	private TotalsHelper mTotalsHelper = new TotalsHelper();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__fragment_enroll_summary,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTotalsHelper.onViewCreated(view, savedInstanceState);

		// Navigation
		OrderNavegationManager onm = new OrderNavegationManager(getActivity());
		String title = onm.getFragmentTitle(this);
		ActionBarCustomizationUtil.makeActionBar(title,
				getString(R.string.stencil__next), 0,
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						nextFragment();
					}
				}, getString(R.string.stencil__back), 0,
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						getFragmentManager().popBackStack();
					}
				}, getActivity());

		// Must be looked up before prepareJsons runs, because prepareJsons sets the adapter on
		// this list.
		initialOrderProductsList = (ListView) view
				.findViewById(R.id.summary_initial_order_lv);

		String jsonData = onm.getJsonData();

		// prepareJsons is evaluated as an argument before execute is called, so the adapter and
		// totals are in place before the request is sent.
		MessengerTask.execute(getActivity(), this,
				prepareJsons(jsonData), "CCCalculateOrder");

	}

	@Override
	public void onResume() {
		super.onResume();
		// The action bar is shown while this fragment is resumed and hidden again in onPause.
		if (!getActivity().getActionBar().isShowing()) {
			getActivity().getActionBar().show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getActivity().getActionBar().isShowing()) {
			getActivity().getActionBar().hide();
		}
	}

	private String prepareJsons(String jsonData) {
		OrderPojo data = gson.fromJson(jsonData, OrderPojo.class);
		mTotalsHelper.mTotals = data.totals;

		localOrderItems = new ArrayList<Object>();
		// Header row shown above the products; it is the reason localOrderItems is typed as
		// List<Object>.
		localOrderItems.add(getString(R.string.cash_carry__cart_detail));
		localOrderItems.addAll(data.order.OrderItems);

		// Totals are recalculated before updateTotals so the displayed values reflect the loaded
		// order.
		mTotalsHelper.mTotals.calculate();

		mOrderProductsAdapter = new SummaryProductsAdapter(getActivity(),
				localOrderItems);
		initialOrderProductsList.setAdapter(mOrderProductsAdapter);

		mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);

		// Order originally sent
		data.submitOrder.Order.SponsorID = data.submitOrder.Consumer.CorporateID;
		data.submitOrder.Order.BillingAddress = data.submitOrder.Consumer.BillAddress;
		data.submitOrder.Order.OrderItems = data.order.OrderItems;
		// The modified subtotal comes from the stored totals, while Subtotal below is rebuilt from
		// the local cart rows.
		data.submitOrder.Order.ModifiedSubtotal = data.totals.orderSendOrderTotals.SubtotalAmount;
		// Add the first sub-total
		data.submitOrder.Order.Subtotal = getSubTotalOriginal(data.CartId);

		return gson.toJson(data.submitOrder);
	}

	@Override
	public void onPositiveClick(int id) {
		switch (id) {
		// Both error dialogs use id 1, so pressing OK on either returns to the previous screen.
		case 1:
			moveToPrevFragment();
			break;

		default:
			break;
		}

	}

	@Override
	public void onNegativeClick(int id) {

	}

	private void moveToPrevFragment() {
		getFragmentManager().popBackStack();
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
		proccessResponse(gson.fromJson(msg, CalculateOrder.class));
	}



	@Override
	public void onError(String messageType, Exception e) {
		// Falls back to "Error" when there is no exception or it carries no message.
		String errorMsg = (e != null && e.getMessage() != null) ? e
				.getMessage() : "Error";
		DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1,
				"Error", errorMsg, getString(android.R.string.ok), null);
		showDialogOnTop(dialog);
	}

	private void proccessResponse(CalculateOrder ceResponse) {
		DialogFragment dialog = null;
		if (ceResponse != null) {
			boolean hasError = false;
			ResponseStatus ioRespStatus = ceResponse.responseStatus;

			// Only a non-null, non-empty ErrorCode counts as failure; an empty string is treated
			// as success.
			if (ioRespStatus.ErrorCode != null
					&& ioRespStatus.ErrorCode.length() != 0) {
				hasError = true;
			}

			if (hasError) {
				String calculateOrderRes = ioRespStatus.Message;
				dialog = MyAlertDialogFragment
						.newInstance(
								this,
								1,
								"Error",
								calculateOrderRes,
								getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			} else {
				// Update prices
				mTotalsHelper.mTotals.orderSendOrderTotals = ceResponse.order.OrderTotal;
				// Update price in the product list
				if (!hasError) {
					// Recalculates with the server's OrderTotal before refreshing the totals
					// display.
					mTotalsHelper.mTotals.calculate();
					mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);

					// Prices are merged into the local list first, then the adapter reloads that
					// same list.
					updateProducts(localOrderItems, ceResponse.order.OrderItems);

					mOrderProductsAdapter.reloadItems(localOrderItems);
				}
			}
		}
	}

	public void updateProducts(List<Object> localOrderItems,
			List<OrderItem> ioItems) {
		// For each local item, every remote item with an equal Sku overwrites its price, PV, UV
		// and quantities, so with duplicate SKUs the last match wins. Example: local Sku "A" at
		// price 10 and remote "A" at 12 leaves local at 12. The header String fails the cast and
		// is skipped.
		for (Object prod : localOrderItems) {
			try {
				OrderItem localProduct = (OrderItem) prod;
				for (OrderItem remoteProduct : ioItems) {
					if (localProduct.Sku.equals(remoteProduct.Sku)) {
						localProduct.Price = remoteProduct.Price;
						localProduct.PV = remoteProduct.PV;
						localProduct.UV = remoteProduct.UV;
						localProduct.AvailQty = remoteProduct.AvailQty;
						localProduct.BkOdrQty = remoteProduct.BkOdrQty;
					}
				}

			} catch (ClassCastException ex) {

			}

		}

		// Update prices to json
		OrderNavegationManager onm = new OrderNavegationManager(getActivity());
		// Re-reads the stored JSON so the persisted order gets the same server values as the
		// on-screen list; it is saved only when submitOrder is present.
		String jsonData = onm.getJsonData();
		OrderPojo data = gson.fromJson(jsonData, OrderPojo.class);

		if (data.submitOrder != null) {
			for (OrderItem localProduct : data.submitOrder.Order.OrderItems) {
				for (OrderItem remoteProduct : ioItems) {
					if (localProduct.Sku.equals(remoteProduct.Sku)) {
						localProduct.Price = remoteProduct.Price;
						localProduct.PV = remoteProduct.PV;
						localProduct.UV = remoteProduct.UV;
						localProduct.AvailQty = remoteProduct.AvailQty;
						localProduct.BkOdrQty = remoteProduct.BkOdrQty;
					}
				}
			}

			// The stored totals are replaced with the in-memory totals already updated from the
			// response.
			data.totals = mTotalsHelper.mTotals;

			onm.setJsonData(gson.toJson(data));
		}
	}

	private void nextFragment() {
		OrderNavegationManager onm = new OrderNavegationManager(getActivity());
		// The next fragment receives this fragment's arguments. The host activity must be a
		// DynamicCatalogActivity or a Gallery; any other host fails the cast.
		Fragment fragment = onm.next(this);
		fragment.setArguments(getArguments());

		if (getActivity() instanceof DynamicCatalogActivity) {
			((DynamicCatalogActivity) getActivity()).addFragment(fragment);
		} else {
			((Gallery) getActivity()).addFragment(fragment);
		}
	}
	
	/**
	 * Sums, over the cart rows matching cartId, the product of columns 3 and 2, each parsed from a
	 * string to a double. Example: rows with values (2, 5.0) and (1, 3.5) give 10.0 + 3.5 = 13.5.
	 * A null cursor or an empty cart yields 0, and a non-numeric value throws
	 * NumberFormatException.
	 */
	private double getSubTotalOriginal(String cartId) {
		StencilContentUri content = new StencilContentUri(getActivity());
		String cartSelection = "cart_id=?";
		Cursor cartCursor = getActivity().getContentResolver().query(
				content.getCartItemsUri(), CartItemsQuery.PROJECTION,
				cartSelection, new String[] { cartId }, null);

		double subTotal = 0;
		while (cartCursor != null && cartCursor.moveToNext()) {
			subTotal = subTotal
					+ (Double.parseDouble(cartCursor.getString(3)) * Double
							.parseDouble(cartCursor.getString(2)));
		}

		// Closes the cursor once the rows are summed, skipped only when the query returned null.
		if (cartCursor != null) {
			cartCursor.close();
		}
		return subTotal;
	}

}
