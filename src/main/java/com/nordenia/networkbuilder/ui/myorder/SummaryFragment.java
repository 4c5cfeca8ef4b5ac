/*
 * Shows the order summary: a loader built from the member type returns a calculated order
 * response. The response's products fill SummaryAdapter, and its order totals feed a slide-up
 * totals panel. A progress dialog is shown when the loader is created and dismissed when results
 * arrive. Two response error codes instead open a blocking dialog that pops the back stack. The
 * next button writes the current items and totals into the navigation manager's JSON and adds the
 * following fragment with the same MemberType.
 */
package com.nordenia.networkbuilder.ui.myorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.networkbuilder.core.common.entity.CalculateOrderResponse;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.ui.myorder.adapters.SummaryAdapter;
import com.nordenia.networkbuilder.ui.myorder.loaders.SummaryLoader;
import com.nordenia.networkbuilder.ui.widget.MyOrderTotalsView;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SummaryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<CalculateOrderResponse>,
 MyAlertDialogFragment.MyAlertDialogFragmentListener {
	protected MyOrderTotalsView mTotalsView;
	private SummaryAdapter mSummaryAdapter;
	/**
	 * Receives the calculated OrderTotal in onLoadFinished; total is zeroed when the view is
	 * created.
	 */
	protected Totals mTotals = new Totals();

	private Animation slideIn;
	/**
	 * Set in onCreateLoader and cleared after onLoadFinished dismisses it.
	 */
	private DialogFragment progress;

	@Inject
	private MobileLibraryManager mobileLibraryManager;
	@Inject
	private MessagingModuleManager messagingModuleManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.networkbuilder__fragment_myorder_summary, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity()); 
		String title = enm.getFragmentTitle(this);
		
		// Falls back to the products title when the navigation manager gives none for this
		// fragment.
		if(title == null)
			title = getString(R.string.myorder_title_products);
		
		ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the products screen, this always advances, with no amount or purchase
				// check.
				moveToNextFragment();
			}
		}, getActivity());
		
		Button totalsBtn = (Button) view.findViewById(R.id.networkbuilder__myorder_totals_button);
		totalsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAllButtonClick();
			}
		});
		
		mTotalsView = (MyOrderTotalsView) view.findViewById(R.id.networkbuilder__TotalsView);

		slideIn = AnimationUtils.loadAnimation(getActivity(), R.animator.slide_in_up);
		slideIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mTotalsView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		
		Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.animator.slide_out_down);

		slideOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mTotalsView.setVisibility(View.GONE);
			}
		});

		Button closeBtn = (Button) mTotalsView.findViewById(R.id.networkbuilder__totals_close_button);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel goes GONE only after the slide-out finishes, so onAllButtonClick can
				// show it again.
				mTotalsView.startAnimation(slideOut);
			}
		});

		ListView productsList = (ListView) view.findViewById(R.id.networkbuilder__myorder_products_list);
		mSummaryAdapter = new SummaryAdapter(getActivity());
		productsList.setAdapter(mSummaryAdapter);

		// Starts total at zero until the loaded totals arrive.
		mTotals.total = 0;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// restartLoader forces a fresh calculation each time the activity is created.
		getLoaderManager().restartLoader(301, null, this);
	}

	protected void onAllButtonClick() {
		// Slides in only from GONE, so taps while the panel is open are ignored.
		if (mTotalsView.getVisibility() == View.GONE) {
			mTotalsView.startAnimation(slideIn);
		}
	}
	
	/**
	 * The next fragment gets a new bundle with only MemberType. Checked exceptions from the
	 * navigation manager are printed, and no fragment is added.
	 */
	public void moveToNextFragment() {
		try {
			MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
			enm.setJsonData(toJson());
			Fragment f = enm.next(this);
			String memberType = getArguments().getString("MemberType");
			Bundle b = new Bundle();
			b.putString("MemberType", memberType);
			f.setArguments(b);
			((MainActivity)getActivity()).addFragment(f);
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
	 * Same merge as on the products screen, but the items are the positive-quantity products in
	 * the summary adapter, which come from the calculated response. A JSONException returns the
	 * stored JSON unchanged.
	 */
	public String toJson() {
		MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
		String json = enm.getJsonData();
		
		try {
			SubmitOrder submitOrder = gson.fromJson(json, SubmitOrder.class);

			Order order = submitOrder.Order;
			if (order == null) {
				order = new Order();
			}
			order.OrderItems = getOrderItems();
			
			submitOrder.Order = order;
			
			JSONObject jsonObj = new JSONObject(gson.toJson(submitOrder));
				
			String totals = gson.toJson(mTotals);
			jsonObj.put("TOTALS", new JSONObject(totals));
			json = jsonObj.toString();
				
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
		return json;
	}

	protected List<OrderItem> getOrderItems() {
		List<OrderItem> orderItems = new ArrayList<OrderItem>();

		List<Product> ps = getOrderProducts();
		for (Product p : ps) {
			if (p.Qty > 0) {
				orderItems.add(p.createOrderItem());
			}
		}

		return orderItems;
	}

	protected List<Product> getOrderProducts() {
		List<Product> products = new ArrayList<Product>();

		List<Product> items = new ArrayList<Product>();
		// Copies the adapter's items into a new list before filtering on Qty > 0.
		items.addAll(mSummaryAdapter.getItems());
		for (Product p : items) 
			if (p.Qty > 0) 
				products.add(p);
		
		return products;
	}
	
	@Override
	public Loader<CalculateOrderResponse> onCreateLoader(int id, Bundle args) {
		// The progress dialog is shown here, so every loader restart shows one until
		// onLoadFinished dismisses it.
		progress = MyProgressDialogFragment.newInstance("");
		showDialogOnTop(progress);
		
		String memberType = getArguments().getString("MemberType");
		String selection;
		
		// The MemberType argument must be present, since equals is called on it. Promoter adds the
		// o:: custom1 prefix rule, Customer passes no selection at all, and any other type matches
		// price list and custom5 to the type. For example, type X gives prices_lists.priceList =
		// 'X' AND products.custom5 = 'X'.
		if(memberType.equals("Promoter")){
		selection = "products.custom1 like 'o::%' AND prices_lists.priceList = '"+memberType+"' AND products.custom5 = '" + memberType + "'";
		} else if (memberType.equals("Customer")) {
		selection = null;
		memberType = "Customer";
		} else {
		selection = "prices_lists.priceList = '"+memberType+"' AND products.custom5 = '" + memberType + "'";
		}

		// The selection, member type and both injected managers are passed to SummaryLoader, which
		// yields the CalculateOrderResponse.
		return new SummaryLoader(getActivity(), selection, null, null, messagingModuleManager, mobileLibraryManager, memberType);
	}

	@Override
	public void onLoadFinished(Loader<CalculateOrderResponse> loader, CalculateOrderResponse response) {
		// Dismissal is posted to a Handler instead of run inline, because fragment transactions
		// may not be committed from inside onLoadFinished.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				dismissDialogOnTop(progress);
				progress = null;

			}
		});

		// The adapter is cleared before refilling so results do not pile up across reloads. Null
		// item lists become empty lists. response.order and its ResponseStatus must be non-null,
		// since both are read below.
		mSummaryAdapter.clear();
		if (response.items == null) 
			response.items = new ArrayList<Product>();
		
		if (response.order.OrderItems == null)
			response.order.OrderItems = new ArrayList<OrderItem>();
		
		mSummaryAdapter.addAll(response.items);
		
		Order or = response.order;
		OrderTotal ot = or.OrderTotal;
		ResponseStatus re = or.ResponseStatus;
		
		// Codes 2001 and 1001 show the returned message and leave totals untouched. Any other
		// code, or none, applies the returned OrderTotal when it is present.
		if (re.ErrorCode != null && (re.ErrorCode.equals("2001") || re.ErrorCode.equals("1001") ) ) {
			this.showDialogError(re.Message);
		} else {
			if (ot != null) {
				// The response's OrderTotal replaces initialOrderTotals wholesale; calculate then
				// runs, and the panel is refreshed.
				mTotals.initialOrderTotals = ot;
				mTotals.calculate();
				mTotalsView.setTotals(mTotals);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<CalculateOrderResponse> loader) {
	}

	/**
	 * The dialog cannot be cancelled, so OK is the only exit; it dismisses the dialog and pops the
	 * back stack, leaving this summary.
	 */
	private void showDialogError(String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		alertDialogBuilder.setTitle("Error");
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setCancelable(false)
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						getFragmentManager().popBackStack();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	@Override
	public void onPositiveClick(int id) {
		// Dialog id 1 triggers the activity's back handling; other ids do nothing.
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
}
