/*
 * Lists products for the current member type from a content provider through a cursor loader, lets
 * the user narrow the list by name or SKU from a search view, and keeps a slide-up totals panel in
 * step with the adapter. Each change to the search text restarts the loader, and its cursor is
 * swapped into ProductsAdapter. A data set observer on that adapter recomputes totals from
 * products with a positive quantity and pushes them to the totals view. The next button either
 * raises a purchase notice or, when the initial order has a positive amount, merges the chosen
 * items and totals into the navigation manager's JSON and opens the next fragment.
 */
package com.nordenia.networkbuilder.ui.myorder;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.ui.myorder.adapters.ProductsAdapter;
import com.nordenia.networkbuilder.ui.myorder.loaders.ProductCursorLoader;
import com.nordenia.networkbuilder.ui.widget.MyOrderTotalsView;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the ProductsFragment displayed in the MyOrder flow<br>
 * <br>
 * This shows the products rendered using a CursorLoader, filtered by the member type
 * passed in the arguments and by the text typed in the search view
 *
 */
public class ProductsFragment extends BaseFragment implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {
	/**
	 * Used by the data set observer to turn off drawer navigation once the order holds an amount.
	 */
	@Inject
	private DrawerItemClickListener mDrawerItemClickListener;
	
	@Inject
	private AuthenticatorService authenticatorService;
	
	
	protected ListView productsList;
	protected ProductsAdapter mProductsAdapter;
	protected Button totalsBtn;
	protected MyOrderTotalsView mTotalsView;
	/**
	 * Reset and refilled by calculateTotals on each adapter change, and serialized under the
	 * TOTALS key in toJson.
	 */
	protected Totals mTotals = new Totals();

	private Animation slideIn;
	private SearchView searchView;


	/**
	 * Current search text, or null when the box is empty; onCreateLoader adds a name/SKU clause
	 * only when it is non-null.
	 */
	private String cursorFilter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.networkbuilder__fragment_myorder_products, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The title comes from the navigation manager when it has one for this fragment, otherwise
		// the products title string is used.
		MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity()); 
		String title = enm.getFragmentTitle(this);
		
		if(title == null)
			title = getString(R.string.myorder_title_products);
		
		ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When validatePurchaseExpiration returns true, the purchase notice is shown
				// instead of advancing.
				if (authenticatorService.validatePurchaseExpiration())
					BaseFragmentActivity.notifyPurchase();
				else
					moveToNextFragment();
				
			}
		}, getActivity());
		
		totalsBtn = (Button) view.findViewById(R.id.networkbuilder__myorder_totals_button);
		totalsBtn.setOnClickListener(this);
		
		productsList = (ListView) view.findViewById(R.id.networkbuilder__myorder_products_list);
		mProductsAdapter = new ProductsAdapter(getActivity(), null, 0);
		
		// Registered before the adapter is attached so that every change the adapter reports
		// recomputes totals; it is removed again in onDestroyView.
		mProductsAdapter.registerDataSetObserver(mDataSetObserver);
		productsList.setAdapter(mProductsAdapter);

		mTotalsView = (MyOrderTotalsView) view.findViewById(R.id.networkbuilder__TotalsView);
		
		searchView = (SearchView) view.findViewById(R.id.networkbuilder__myorder_searchview);
		// Make the search text white
		int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView textView = (TextView) searchView.findViewById(id);
		textView.setTextColor(Color.WHITE);

		searchView.setOnQueryTextListener(this);
		
		slideIn = AnimationUtils.loadAnimation(getActivity(), R.animator.slide_in_up);
		slideIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mTotalsView.setVisibility(View.VISIBLE);
				// Totals are recomputed as the panel appears, so it does not open with stale
				// figures.
				mDataSetObserver.onChanged();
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
				// The panel becomes GONE only when the slide-out ends, which is what lets
				// onAllButtonClick slide it in again.
				mTotalsView.startAnimation(slideOut);
			}
		});

	}
	
	/**
	 * On each adapter change, totals are rebuilt and shown, and drawer navigation is switched off
	 * if it is still allowed and either the initial or the autoship subtotal is above zero. For
	 * example, one product priced 10 with Qty 2 gives a subtotal of 20 and blocks navigation. A
	 * NullPointerException in this path is caught and ignored, leaving the previous figures on
	 * screen.
	 */
	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			try {
				calculateTotals();
				mTotalsView.setTotals(mTotals);

				if((mTotals.initialOrderTotals.SubtotalAmount > 0 ||
						mTotals.autoshipOrderTotals.SubtotalAmount > 0) &&
						mDrawerItemClickListener.isNavigationAllowed()){
					mDrawerItemClickListener.setNavigationAllowed(false);
				}
			} catch (NullPointerException e){

			}
		}
	};

	@Override
	public void onDestroyView() {
		// Unregisters the observer before the view goes away, so the observer no longer updates
		// views of a destroyed layout.
		mProductsAdapter.unregisterDataSetObserver(mDataSetObserver);
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		if (v == totalsBtn)
			onAllButtonClick();
	}
	
	/**
	 * Advances only when the initial total or subtotal is positive. With no quantities, both are 0
	 * and the click does nothing. The next fragment receives a new bundle holding only MemberType.
	 * Checked exceptions from building it are printed, and the screen stays where it is.
	 */
	public void moveToNextFragment() {
		try {
			calculateTotals();
		
			if(mTotals.initialOrderTotals.TotalAmount > 0 || mTotals.initialOrderTotals.SubtotalAmount > 0){
				MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
				enm.setJsonData(toJson());
				Fragment f = enm.next(this);
				String memberType = getArguments().getString("MemberType");
				Bundle b = new Bundle();
				b.putString("MemberType", memberType);
				f.setArguments(b);
				((MainActivity)getActivity()).addFragment(f);
			}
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
	 * This guard stops a second tap from restarting the slide-in while the panel is already
	 * showing.
	 */
	protected void onAllButtonClick() {
		if (mTotalsView.getVisibility() == View.GONE) {
			mTotalsView.startAnimation(slideIn);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The loader carries order items and item limits next to the cursor, so both are handed to
		// the adapter together; index 1 of getMaxItems is the limit applied.
		ProductCursorLoader productCursorLoader = (ProductCursorLoader) loader;
		mProductsAdapter.swapCursor(data, productCursorLoader.getOrderItems());
		mProductsAdapter.setMaxItems(productCursorLoader.getMaxItems()[1]);
		int count = mProductsAdapter.getCount();
		// A long toast tells the user that the current filter matched no rows.
		if (count == 0)
			Toast.makeText(getActivity(), getString(R.string.stencil__order_no_matches), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor on reset so the adapter no longer reads from it.
		mProductsAdapter.swapCursor(null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String memberType = getArguments().getString("MemberType");
		// Base filter: custom1 starts with o::, the price list equals the MemberType argument, and
		// custom5 is Promoter.
		String selection = "products.custom1 like 'o::%' AND prices_lists.priceList = '"+memberType+"' AND products.custom5 = 'Promoter'";
		if (cursorFilter != null) {
			// Single quotes in the search text are doubled so it stays inside the SQL string
			// literal; typing a'b yields like '%a''b%' against both name and SKU.
			String escapedFilter = cursorFilter.replace("'", "''");
			selection +=" AND (products.name like '%" + escapedFilter + "%' OR products.sku like '%" + escapedFilter + "%')"; 
		}				

		StencilContentUri c = new StencilContentUri(getActivity());		
        // Rows are returned sorted by custom4 ascending.
        return new ProductCursorLoader(getActivity(),
        		c.getProductPriceUri(),
        		Product.ProductsQuery.PROJECTION,    // Projection is simply the list of columns to return.
                selection,                       // Selection criteria
                null,                        // Selection arguments
                "products.custom4 ASC");             // Sort order
	}
	
	/**
	 * Builds an OrderItem for each product with a positive quantity; getOrderProducts has already
	 * applied the same filter.
	 */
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
		// Items are first copied into a new list, and the loop filters that list rather than the
		// adapter's own.
		items.addAll(mProductsAdapter.getItems());
		for (Product p : items) 
			if (p.Qty > 0) 
				products.add(p);
		
		return products;
	}

	
	/**
	 * Only the initial-order subtotal and PV are reset and rebuilt here, and Totals.calculate then
	 * runs on the result. Example: price 5 with Qty 3 and price 2 with Qty 1 give a subtotal of
	 * 17; PV is summed the same way.
	 */
	public void calculateTotals() {
		mTotals.initialOrderTotals.SubtotalAmount = 0;
		mTotals.initialOrderTotals.TotalPV = 0;
		
		List<Product> ps = getOrderProducts();
		for (Product p : ps) {
			mTotals.initialOrderTotals.SubtotalAmount += p.Price * p.Qty;
			mTotals.initialOrderTotals.TotalPV += p.PV * p.Qty;
		}
	
		mTotals.calculate();
	}
	
	/**
	 * Reads the JSON already held by the navigation manager and replaces its order items with the
	 * current selection, creating an Order if none exists. It then adds the totals under TOTALS.
	 * On a JSONException, the stored JSON is returned unchanged.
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
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// restartLoader is used so that onCreateLoader rebuilds the query with the current filter
		// each time the activity is created.
		getLoaderManager().restartLoader(201, null, this);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting only hides the keyboard, because filtering has already happened as the text
		// changed.
		hideKeyboard();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Empty text resets the filter to null, so the name/SKU clause is left out of the query.
		cursorFilter = !TextUtils.isEmpty(newText) ? newText : null;

		// Each text change restarts loader 201, and the previous query is replaced.
		getLoaderManager().restartLoader(201, null, this);
		return true;
	}
	
	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		
	}

}
