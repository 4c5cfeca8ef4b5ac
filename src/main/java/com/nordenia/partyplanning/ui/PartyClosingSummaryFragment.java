/*
 * Shows the host order of a party-closing flow as a list with money totals and lets the user add
 * donations before moving on. The order state arrives as JSON from PartyClosingNavigationManager,
 * is parsed into data, and is written back to the manager on pause and after a totals reply, so
 * later steps see the changes. For an editable order, prepareJsons fills the list and builds a
 * request that the executor runs as a "PPGetTotals" MessengerTask. onResponse then passes the
 * reply to proccessResponse, which refreshes the totals, the list, the stored cart rows and the
 * order. For a read-only order, proccessJSON fills the list and onResume shows the stored totals.
 */
package com.nordenia.partyplanning.ui;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.PartyClosingNavigationManager;
import com.nordenia.partyplanning.core.entity.Donation;
import com.nordenia.partyplanning.core.entity.OrderItem;
import com.nordenia.partyplanning.core.entity.PartyOrderPojo;
import com.nordenia.partyplanning.core.entity.PartyTotals;
import com.nordenia.partyplanning.core.entity.Reward;
import com.nordenia.partyplanning.core.entity.responses.TotalsResponse;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.partyplanning.ui.adapter.CartItemSummaryAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PartyClosingSummaryFragment extends BaseFragment implements TaskListener, TotalsView.OnDonationsClickListener,
		DonationsDialogFragment.OnDonationsAcceptedListener {

	/**
	 * Runs the totals task off the UI thread, and its single thread runs queued requests one after
	 * another in the order they were submitted.
	 */
	final Executor executor = Executors.newSingleThreadExecutor();
	/**
	 * Holds the displayed figures in mTotals, which appear on screen only when
	 * updateTotals(PARTY_CLOSING) is called.
	 */
	private TotalsHelper mTotalsHelper = new TotalsHelper();
	private ListView mCartItemsListview;
	private CartItemSummaryAdapter mCartItemsAdapter;
	private PartyClosingNavigationManager partyClosingNavManager;
	private PartyOrderPojo data;
	private boolean editableOrder;
	/**
	 * Mixes header strings with the order items, specials and rewards given to the adapter;
	 * proccessResponse edits these objects in place and then reloads the adapter.
	 */
	private List<Object> localOrderItems;
	/**
	 * Gates nextFragment: a null or error reply or onError sets it to false, and nothing shown
	 * sets it back to true.
	 */
	private boolean isValidData = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.partyplanning__fragment_party_closing_summary, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Binds the helper to the inflated view before onResume first calls updateTotals.
		mTotalsHelper.onViewCreated(view, this);

		mCartItemsListview = (ListView) view.findViewById(R.id.partyplanning_hostcart_list_items);

		partyClosingNavManager = new PartyClosingNavigationManager(getActivity());
		// The manager picks the title from this fragment's step in the closing flow.
		String title = partyClosingNavManager.getFragmentTitle(this);
		getActivity().setTitle(title);
		// Next always leads to nextFragment, and Cancel pops this fragment off the back stack.
		ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), 0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isEditableOrder = true;
				if (!isEditableOrder) {
					nextFragment();
				} else {
					nextFragment();
				}
			}
		}, getString(R.string.stencil__cancel), 0, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		}, getActivity());

		String jsonData = partyClosingNavManager.getJsonData();
		// The JSON must hold order, party.HostOrder, submitOrder and totals, because the code
		// below dereferences all of them without checks.
		data = gson.fromJson(jsonData, PartyOrderPojo.class);
		editableOrder = data.editableOrder;
		if (editableOrder) {
			// The recalculated totals start without round-up; proccessResponse clears it again and
			// also drops the donations.
			data.submitOrder.RoundUp = false;
			// prepareJsons runs on the UI thread as an argument, before the task is queued, so the
			// list and adapter exist when the reply reaches proccessResponse.
			executor.execute(new MessengerTask(getActivity(), this, prepareJsons(jsonData), "PPGetTotals").future());
		} else {
			proccessJSON();
		}

	}

	/**
	 * Fills the summary list and serializes the host order totals request
	 */
	private String prepareJsons(String jsonData) {
		// Order of rows: order header and items, then a specials header and specials only if there
		// are any, then the same for rewards. For example, 2 items, no specials and 1 reward give
		// 5 rows: header, item, item, rewards header, reward.
		localOrderItems = new ArrayList<Object>();
		localOrderItems.add(getString(R.string.party_planning__closing_summary_order_detail));
		localOrderItems.addAll(data.order.Items);
		if (data.party.HostOrder.Specials.size() > 0) {
			localOrderItems.add(getString(R.string.party_planning__closing_summary_specials_detail));
			localOrderItems.addAll(data.party.HostOrder.Specials);
		}
		if (data.order.Rewards.size() > 0) {
			localOrderItems.add(getString(R.string.party_planning__closing_summary_rewards_detail));
			localOrderItems.addAll(data.order.Rewards);
		}

		mCartItemsAdapter = new CartItemSummaryAdapter(getActivity(), localOrderItems);
		mCartItemsListview.setAdapter(mCartItemsAdapter);

		// The request combines the host order's ids, customer, addresses and specials with the
		// items and rewards of data.order.
		PartyTotals party = new PartyTotals();
		party.OrderId = data.party.HostOrder.OrderId;
		party.CorporateId = data.party.CorporateId;
		party.OrderType = data.party.HostOrder.OrderType;
		party.PartyId = data.PartyId;
		party.HostId = data.party.HostOrder.Customer.MemberId;
		party.ShipMethod = data.party.HostOrder.ShipMethod;
		party.PriceType = data.party.HostOrder.PriceType;
		party.Customer = data.party.HostOrder.Customer;
		party.BillAddress = data.party.HostOrder.BillAddress;
		party.ShipAddress = data.party.HostOrder.ShipAddress;
		party.Items = data.order.Items;
		party.Rewards = data.order.Rewards;
		party.Specials = data.party.HostOrder.Specials;

		return gson.toJson(party);
	}

	/**
	 * A null reply (unparsable or empty message) and a reply carrying Error both mark the data
	 * invalid, but only the error case shows a dialog.
	 */
	private void proccessResponse(TotalsResponse response) {
		if (response == null) {
			isValidData = false;
		} else if (response.Error == null) {
			// The new figures carry no donation, so round-up, the donation list and the donation
			// amount are reset; the user has to add donations again through the dialog.
			data.submitOrder.RoundUp = false;
			data.submitOrder.Donations.clear();
			data.totals.partyOrderTotals.SubtotalAmount = response.SubtotalAmount;
			data.totals.partyOrderTotals.TaxAmount = response.TaxAmount;
			data.totals.partyOrderTotals.ShippingCost = response.ShipCost;
			data.totals.partyOrderTotals.Discount = response.Discount;
			data.totals.partyOrderTotals.Donations = 0d;
			data.totals.partyOrderTotals.TotalAmount = response.TotalAmount;

			// The same figures go into the helper so the screen matches data before updateTotals
			// redraws it.
			mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = response.SubtotalAmount;
			mTotalsHelper.mTotals.partyOrderTotals.TaxAmount = response.TaxAmount;
			mTotalsHelper.mTotals.partyOrderTotals.ShippingCost = response.ShipCost;
			mTotalsHelper.mTotals.partyOrderTotals.Discount = response.Discount;
			mTotalsHelper.mTotals.partyOrderTotals.Donations = 0d;
			mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = response.TotalAmount;
			mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);

			// Prices are merged into the shared objects first, so the adapter reload shows the new
			// values.
			updateProducts(localOrderItems, response.Items, response.Rewards);
			mCartItemsAdapter.reloadItems(localOrderItems);
		} else {
			isValidData = false;
			String totalOrderRes = response.Error.Message;
			// Shows the server's error message; because isValidData is now false, Next does
			// nothing.
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, "Error", totalOrderRes, getString(android.R.string.search_go), null);
			showDialogOnTop(dialog);
		}
	}

	/**
	 * Builds the same rows as prepareJsons but sends no request, because a read-only order keeps
	 * its stored totals.
	 */
	private void proccessJSON() {
		localOrderItems = new ArrayList<Object>();
		localOrderItems.add(getString(R.string.party_planning__closing_summary_order_detail));
		localOrderItems.addAll(data.order.Items);
		if (data.party.HostOrder.Specials.size() > 0) {
			localOrderItems.add(getString(R.string.party_planning__closing_summary_specials_detail));
			localOrderItems.addAll(data.party.HostOrder.Specials);
		}
		if (data.order.Rewards.size() > 0) {
			localOrderItems.add(getString(R.string.party_planning__closing_summary_rewards_detail));
			localOrderItems.addAll(data.order.Rewards);
		}

		mCartItemsAdapter = new CartItemSummaryAdapter(getActivity(), localOrderItems);
		mCartItemsListview.setAdapter(mCartItemsAdapter);
	}

	/**
	 * Matches by Sku and copies the values of every matching remote entry, so if Skus repeat the
	 * last match wins. The first pass updates the displayed objects, and the second updates
	 * data.order and the stored cart.
	 */
	public void updateProducts(List<Object> localOrderItems, List<OrderItem> ioItems, List<Reward> ioRewards) {
		for (Iterator<Object> i = localOrderItems.iterator(); i.hasNext();) {
			try {
				Object item = i.next();
				if (item instanceof OrderItem) {
					OrderItem localProduct = (OrderItem) item;
					for (Iterator<OrderItem> j = ioItems.iterator(); j.hasNext();) {
						OrderItem remoteProduct = j.next();
						if (localProduct.Sku.equals(remoteProduct.Sku)) {
							localProduct.Price = remoteProduct.Price;
							localProduct.PV = remoteProduct.PV;
							localProduct.QV = remoteProduct.QV;
							localProduct.AvailQty = remoteProduct.AvailQty;
							localProduct.BkOdrQty = remoteProduct.BkOdrQty;
						}
					}
				} else if (item instanceof Reward) {
					Reward localProduct = (Reward) item;
					for (Iterator<Reward> j = ioRewards.iterator(); j.hasNext();) {
						Reward remoteProduct = j.next();
						if (localProduct.Sku.equals(remoteProduct.Sku)) {
							localProduct.PV = remoteProduct.PV;
							localProduct.QV = remoteProduct.QV;
							localProduct.AvailQty = remoteProduct.AvailQty;
							localProduct.BkOdrQty = remoteProduct.BkOdrQty;
						}
					}
				}
			} catch (ClassCastException e) {

			}
		}

		// Also copies Qty, writes each matched item to the cart provider and sums Price times Qty.
		// For example, A at 10.0 times 2 plus B at 5.5 times 1 gives 25.5; items with no remote
		// match add nothing to the total.
		if (data.order != null) {
			double total = 0D;
			for (Iterator<OrderItem> i = data.order.Items.iterator(); i.hasNext();) {
				OrderItem localProduct = i.next();
				for (Iterator<OrderItem> j = ioItems.iterator(); j.hasNext();) {
					OrderItem remoteProduct = j.next();
					if (localProduct.Sku.equals(remoteProduct.Sku)) {
						localProduct.Price = remoteProduct.Price;
						localProduct.Qty = remoteProduct.Qty;
						localProduct.PV = remoteProduct.PV;
						localProduct.QV = remoteProduct.QV;
						localProduct.AvailQty = remoteProduct.AvailQty;
						localProduct.BkOdrQty = remoteProduct.BkOdrQty;

						updateCartItem(data.CartId, remoteProduct);
						total += remoteProduct.Price * remoteProduct.Qty;
					}
				}
			}
			this.updateCartTotal(data.CartId, total);

			for (Iterator<Reward> i = data.order.Rewards.iterator(); i.hasNext();) {
				Reward localProduct = i.next();
				for (Iterator<Reward> j = ioRewards.iterator(); j.hasNext();) {
					Reward remoteProduct = j.next();
					if (localProduct.Sku.equals(remoteProduct.Sku)) {
						// For rewards, the remote Price is stored in RewardPrice.
						localProduct.RewardPrice = remoteProduct.Price;
						localProduct.PV = remoteProduct.PV;
						localProduct.QV = remoteProduct.QV;
						localProduct.AvailQty = remoteProduct.AvailQty;
						localProduct.BkOdrQty = remoteProduct.BkOdrQty;
					}
				}
			}

			// Saves the merged order so later steps and a re-created fragment read the new prices.
			partyClosingNavManager.setJsonData(gson.toJson(data));
		}
	}

	/**
	 * Updates backOrder and unit_price on every cart item row that has this cart id and Sku.
	 */
	private void updateCartItem(String cartId, OrderItem remoteProduct) {
		ContentUriCarts content = new ContentUriCarts(getActivity());
		ContentValues valuesItems = new ContentValues();
		valuesItems.put("backOrder", remoteProduct.BkOdrQty);
		valuesItems.put("unit_price", remoteProduct.Price);
		getActivity().getContentResolver().update(content.getCartItemsUri(), valuesItems, "cart_id=? AND sku =?", new String[] {
				cartId, remoteProduct.Sku });
	}

	private void updateCartTotal(String cartId, double cartTotal) {
		StencilContentUri content = new StencilContentUri(getActivity());
		ContentValues valuesTotal = new ContentValues();
		// The total is stored as a string.
		valuesTotal.put("total", String.valueOf(cartTotal));
		getActivity().getContentResolver().update(content.getCartsUri(), valuesTotal, "cart_id=?", new String[] { cartId });
	}

	@Override
	public void onPause() {
		super.onPause();
		// Keeps the donations and round-up chosen here in the manager when the fragment leaves the
		// screen.
		String jsonData = gson.toJson(data);
		partyClosingNavManager.setJsonData(jsonData);
	}

	@Override
	public void onResume() {
		super.onResume();

		// For an editable order only subtotal, donations and total are set; tax, shipping and
		// discount keep whatever proccessResponse put into the helper.
		if(editableOrder) {
			mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = data.totals.partyOrderTotals.SubtotalAmount;
			mTotalsHelper.mTotals.partyOrderTotals.Donations = data.totals.partyOrderTotals.Donations;
			if (data.submitOrder.RoundUp) {
				// Round-up takes the ceiling of the base total, adds the donations and rounds to 2
				// places. For example, 47.20 with a 3.00 donation gives 48 + 3 = 51.00; without
				// round-up it gives 50.20.
				mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = NumberUtils.round(
						Math.ceil(data.totals.partyOrderTotals.TotalAmount) + data.totals.partyOrderTotals.Donations,
						2);
			} else {
				mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = data.totals.partyOrderTotals.TotalAmount + data.totals.partyOrderTotals.Donations;
			}
		} else {
			mTotalsHelper.mTotals.partyOrderTotals.TaxAmount = data.totals.partyOrderTotals.TaxAmount;
			mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = data.totals.partyOrderTotals.SubtotalAmount;
			mTotalsHelper.mTotals.partyOrderTotals.Discount = data.totals.partyOrderTotals.Discount;
			mTotalsHelper.mTotals.partyOrderTotals.Donations = data.totals.partyOrderTotals.Donations;
			mTotalsHelper.mTotals.partyOrderTotals.ShippingCost = data.totals.partyOrderTotals.ShippingCost;
			if (data.submitOrder.RoundUp) {
				mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = NumberUtils.round(
						Math.ceil(data.totals.partyOrderTotals.TotalAmount) + data.totals.partyOrderTotals.Donations,
						2);
			} else {
				mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = data.totals.partyOrderTotals.TotalAmount + data.totals.partyOrderTotals.Donations;
			}
		}
		mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
	}

	/**
	 * The next step receives this fragment's arguments, and it is added only when the host
	 * activity is a PartyClosingActivity.
	 */
	private void nextFragment() {
		if (isValidData) {
			Fragment fragment = partyClosingNavManager.next(this);
			fragment.setArguments(getArguments());
			if (getActivity() instanceof PartyClosingActivity) {
				((PartyClosingActivity) getActivity()).addFragment(fragment);
			}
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
		// the summary was left (Cancel) while the totals were asked for
		if (!isAdded())
			return;
		proccessResponse(gson.fromJson(msg, TotalsResponse.class));
	}

	@Override
	public void onError(String messageType, Exception e) {
		// the task has shown the error: the totals were not recalculated
		isValidData = false;
	}

	@Override
	public void OnDonationsClick() {
		DonationsDialogFragment donationsFragment = new DonationsDialogFragment();
		donationsFragment.setOnDonationsAcceptedListener(this);
		Bundle args = new Bundle();
		// The dialog gets the current donations, the total before donations, the round-up flag and
		// whether it may edit them.
		args.putParcelableArrayList("extraDonations", data.submitOrder.Donations);
		args.putDouble("extraDonationsTotal", data.totals.partyOrderTotals.TotalAmount);
		if (!editableOrder) {
			// Only a read-only order passes its stored donation amount for display.
			args.putDouble("extraDonationsValue", data.totals.partyOrderTotals.Donations);
		}
		args.putBoolean("extraDonationsRoundUp", data.submitOrder.RoundUp);
		args.putBoolean("extraDonationsEditable", editableOrder);
		donationsFragment.setArguments(args);
		showDialogOnTop(donationsFragment);
	}

	@Override
	public void onAcceptDonations(double newTotal, ArrayList<Donation> donations, double donation, boolean roundUp, double roundUpValue) {
		if (editableOrder) {
			data.submitOrder.RoundUp = roundUp;
			data.submitOrder.Donations = donations;
			if (roundUp) {
				data.totals.partyOrderTotals.Donations = donation;
				mTotalsHelper.mTotals.partyOrderTotals.Donations = donation;
				mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = data.totals.partyOrderTotals.TotalAmount + roundUpValue + donation;
			} else {
				data.totals.partyOrderTotals.Donations = donation;
				mTotalsHelper.mTotals.partyOrderTotals.Donations = donation;
				mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = data.totals.partyOrderTotals.TotalAmount + donation;
			}
			mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
		}
	}
}
