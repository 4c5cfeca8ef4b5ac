/*
 * Drives the product selection step of enrollment. It lays out a pager of featured items, a
 * slide-in list of further products, a totals panel and a shipping method picker, then fills them
 * from a ProductCursorLoader in onLoadFinished. Both adapters report changes to one shared
 * DataSetObserver, which asks the subclass to recalculate totals once the loader has supplied a
 * Totals object. Subclasses supply the featured selection, the totals calculation and saveJson,
 * which onPause calls after a final recalculation. Selected quantities are read back from both
 * adapters through getOrderProducts and getOrderItems, and moveToNextFragment hands over to the
 * following enrollment screen.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.enroll.EnrollmentNavegationManager;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.ui.enroll.adapters.ItemsAdapter;
import com.nordenia.networkbuilder.ui.enroll.adapters.ProductsAdapter;
import com.nordenia.networkbuilder.ui.enroll.entity.ShippingMethod;
import com.nordenia.networkbuilder.ui.enroll.loaders.ProductCursorLoader;
import com.nordenia.networkbuilder.ui.widget.MoreProductsView;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProductListFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	//region Views
	private MoreProductsView moreProductsList;
	/**
	 * The totals button is shown on phones and hidden on tablets, while the visibility of
	 * moreProductsBtn is decided on each load in onLoadFinished.
	 */
	protected Button totalsBtn, moreProductsBtn;
	protected ViewPager pager;
	protected PopupEditAdapter shippingMethodPopupEditText;
	protected TotalsView mTotalsView;
	//endregion
	
	//region Vars
	private Animation slideIn;
	/**
	 * The view that the shared slideIn animation is playing on. Each button handler sets it just
	 * before starting the animation so that the listener knows which panel to reveal.
	 */
	private View currentAnimationView;
	/**
	 * Null until the first onLoadFinished, and the observer skips recalculation while it is null.
	 */
	protected Totals mTotals;
	//endregion
	
	//region Adapters
	protected ProductsAdapter mProductsAdapter;
	protected ItemsAdapter mItemsAdapter;
	/**
	 * Parsed from the settings in loadSettingData, and empty when no matching setting exists or
	 * parsing fails at the first entry. Its indexes match the popup adapter positions, which
	 * getShipMethodPosFromId relies on.
	 */
	protected ArrayList<ShippingMethod> shippingMethods;
	private ArrayAdapter<ShippingMethod> adapterShippingMethods;
	//endregion
	
	//region Services
	@Inject private DrawerItemClickListener mDrawerItemClickListener;
	@Inject private CommonsService commonModuleManager;
	//endregion
	
	//region UI
	private TextView waitText;
	/**
	 * Cached from the hosting activity in onViewCreated and reused in onLoadFinished to decide the
	 * more-products layout.
	 */
	private boolean isTablet = false;
	//endregion
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	    return inflater.inflate(R.layout.stencil__fragment_enroll_initialorder, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    	super.onViewCreated(view, savedInstanceState);
	    	
	    	pager = (ViewPager) view.findViewById(R.id.pager);
		BaseFragmentActivity act = ((BaseFragmentActivity) getActivity());
		
		isTablet = act.isTablet();
		
		// MemberType is read from the fragment arguments, so the fragment must be created with a
		// Bundle. moveToNextFragment passes the same value on to the next screen.
		String memberType = getArguments().getString("MemberType");
		mItemsAdapter = new ItemsAdapter(getChildFragmentManager(), getActivity(), act.isTablet(), memberType);
		// Registered before any data arrives, so every later change in the featured pager triggers
		// a totals recalculation.
		mItemsAdapter.registerDataSetObserver(mDataSetObserver);
		pager.setAdapter(mItemsAdapter);
		// Keeps two pages on each side alive, so neighbouring item pages keep their state while
		// the user swipes.
		pager.setOffscreenPageLimit(2);
		
		shippingMethodPopupEditText = (PopupEditAdapter) view.findViewById(R.id.stencil__myorder_personal_shipping_method);
		shippingMethodPopupEditText.setValidator(new EmptyValidator(getResources(), R.string.stencil__enroll_shipping_method_required));
		
		totalsBtn = (Button) view.findViewById(R.id.networkbuilder__myorder_totals_button);
		totalsBtn.setOnClickListener(this);
		if(isTablet){
			totalsBtn.setVisibility(View.GONE);
		}else{
			totalsBtn.setVisibility(View.VISIBLE);
		}
		
		
		moreProductsBtn = (Button) view.findViewById(R.id.networkbuilder__myorder_more_button);
		moreProductsBtn.setOnClickListener(this);
		moreProductsList = (MoreProductsView) view.findViewById(R.id.limu__initialorder_products_list);
		
		// Starts with no cursor, and onLoadFinished swaps the real one in.
		mProductsAdapter = new ProductsAdapter(getActivity(), null, 0);
		mProductsAdapter.registerDataSetObserver(mDataSetObserver);
		moreProductsList.setAdapter(mProductsAdapter);
		
		mTotalsView = (TotalsView) view.findViewById(R.id.networkbuilder__TotalsView);
		
		waitText = (TextView) view.findViewById(R.id.limu_initial_order_emptyview_tv);
		
		slideIn = AnimationUtils.loadAnimation(getActivity(), R.animator.slide_in_up);
		// The same animation is reused for both panels. currentAnimationView tells this listener
		// which panel to make visible when the slide starts.
		slideIn.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				if(currentAnimationView == mTotalsView) {
					// The totals panel is made visible and recalculated as the slide begins, so it
					// appears already showing current figures.
					mTotalsView.setVisibility(View.VISIBLE);
					//Calculate on in this moment ...
					mDataSetObserver.onChanged();
				} else {
					moreProductsList.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				// No-op
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		
		// Runs last because it needs the shipping popup found above.
		loadSettingData();
    }
	
	@Override
	public void onClick(View v) {
		if(v == totalsBtn) {
			onAllButtonClick();
		} else if(v == moreProductsBtn) {
			onMoreProductsButtonClick();
		}
	}

	/**
	 * Shared by both adapters. It ignores changes until mTotals is set, so adapter events that
	 * arrive before the first load finishes do nothing.
	 */
	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		
		@Override
		public void onChanged() {
			try{
				if(mTotals != null){
					calculateTotals();
				}
			}catch(NullPointerException e){
			}
		};

	};
	
	@Override
	public void onPause() {
		super.onPause();
			// Totals are recalculated first so that saveJson runs after the latest calculation.
			calculateTotals();
			saveJson();
	}
	
	/**
	 * Asks EnrollmentNavegationManager for the screen after this one, passes MemberType along and
	 * adds that screen through MainActivity. On any of the caught errors the stack trace is
	 * printed and the user stays on this screen.
	 */
	public void moveToNextFragment() {

		try {
			//Obtenemos el siguiente fragmento en la navegación
			EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity()); 
			Fragment fragment = enm.next(this);
			String memberType = getArguments().getString("MemberType");
			
			Bundle extra = new Bundle();
			extra.putString("MemberType", memberType);
			fragment.setArguments(extra);
			
			//Y lo añadimos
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
	
	protected void onMoreProductsButtonClick() {
		currentAnimationView = moreProductsList;
		moreProductsList.startAnimation(slideIn);
	}
	protected void onAllButtonClick() {
		currentAnimationView = mTotalsView;
		mTotalsView.startAnimation(slideIn);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
		// The cast means this callback works only with loaders of that type. Besides the cursor,
		// the loader also carries order items, featured products, item limits and totals.
		ProductCursorLoader localProductCursorLoader = (ProductCursorLoader) loader;
		mProductsAdapter.swapCursor(data, localProductCursorLoader.getOrderItems());
		mItemsAdapter.setProducts(localProductCursorLoader.getFeaturedProducts());
		// Index 1 of getMaxItems limits the product list, and index 0 limits the featured pager.
		mProductsAdapter.setMaxItems(localProductCursorLoader.getMaxItems()[1]);
		mItemsAdapter.setMaxItems(localProductCursorLoader.getMaxItems()[0]);
		
		mTotals = localProductCursorLoader.getTotals();
		
		// The adapter changes above ran before mTotals was replaced, so totals are computed once
		// more against the new Totals object.
		calculateTotals();
		
		int total = mProductsAdapter.getCount();
		int totalFeatureProduct = localProductCursorLoader.getFeaturedProducts().size();
		
    	// The waiting text is hidden as soon as either list has content, and nothing here shows it
    	// again.
    	if(total > 0) {
          waitText.setVisibility(View.INVISIBLE);       
        }
    	
    	if(totalFeatureProduct > 0) {
    		waitText.setVisibility(View.INVISIBLE);       
         }
    	
    	// The page margin is derived from the pager width, with a smaller share on tablets.
    	BaseFragmentActivity act = ((BaseFragmentActivity) getActivity());
		
		int LEFT_PEEK_RATIO = act.isTablet() ? 16 : 12;
		// For example, a 720-pixel phone pager gives (720 + 30) / 12 = 62, and a 1280-pixel tablet
		// pager gives (1280 + 30) / 16 = 81 after integer division. If the pager has not been laid
		// out yet, its width is 0 and the margin comes out as 2 on phones and 1 on tablets.
		int margin = ((pager.getWidth() + 30) / LEFT_PEEK_RATIO);
		pager.setPageMargin(margin);
		
		// The button is shown when both featured products and order items exist. On tablets with
		// no featured products, the button is hidden and the list is switched instead; otherwise
		// the button is hidden when there are no order items. A phone load with no featured
		// products but some order items leaves the button as it was.
		if(localProductCursorLoader.getFeaturedProducts().size() > 0 && localProductCursorLoader.getOrderItems().size() > 0) {
			moreProductsBtn.setVisibility(View.VISIBLE);
		} else if(isTablet && localProductCursorLoader.getFeaturedProducts().size() == 0){
			moreProductsBtn.setVisibility(View.INVISIBLE);
			moreProductsList.setVisibility(0, 8);
		} else if(localProductCursorLoader.getOrderItems().size() == 0) {
			moreProductsBtn.setVisibility(View.INVISIBLE);
		}

	}
	
	public abstract String getFeaturedProductsSelection();
	public abstract void calculateTotals();
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so the adapter stops reading from it.
		mProductsAdapter.swapCursor(null);
	}	
	
	/**
	 * Get the current order items and repackage into a List
	 */
	protected List<OrderItem> getOrderItems() {
		List<OrderItem> items = new ArrayList<OrderItem>();
		// Reuses getOrderProducts, which already keeps only positive quantities, and converts each
		// product into an OrderItem.
		List<Product>itemsOrder = getOrderProducts();
		for(Product product : itemsOrder) {
			if(product.Qty > 0) {
				items.add(product.createOrderItem());
			}
		}
		return items;
	}
	
	/**
	 * Collects products from the list adapter first and then from the featured pager, keeping
	 * those with a positive quantity. A product held by both adapters is added twice.
	 */
	protected List<Product> getOrderProducts() {
		List<Product> items = new ArrayList<Product>();
		List<Product> products = new ArrayList<Product>();
		products.addAll(mProductsAdapter.getItems());
		products.addAll(mItemsAdapter.getItems());
		for(Product product : products) {
			if(product.Qty > 0) {
				items.add(product);
			}
		}
		return items;
	}

	private void loadSettingData() {
		
		String shippingMethodsKeyName="ShippingMethods";
		// The language code is upper-cased with a fixed locale so the comparison does not depend
		// on the device's case rules. Spanish and English get their own setting key, and any other
		// language uses the plain ShippingMethods key.
		String language = Locale.getDefault().getLanguage().toUpperCase(Locale.ENGLISH);
		if (language.equals("ES")){
			shippingMethodsKeyName="ShippingMethods_es";
		}
		if (language.equals("EN")){
			shippingMethodsKeyName="ShippingMethods_en";
		}
		
		String shippingMethodsValue = null;
		List<Setting> settings = commonModuleManager.getSettings();
		// The loop has no break, so if several settings share the key, the last one wins.
		for(int i=0; i< settings.size(); i++){
			Setting setting =  settings.get(i);
			if(setting.key.equals(shippingMethodsKeyName)){
				shippingMethodsValue = setting.value;
			}
		}
		
		shippingMethods = new ArrayList<ShippingMethod>();				
		if (shippingMethodsValue != null){
			JSONArray shippingMethodsValueJs;
			try {
				// Expects a JSON array of objects with string id and description fields. An entry
				// missing either field throws, which stops the loop but keeps the entries already
				// added.
				shippingMethodsValueJs = new JSONArray(shippingMethodsValue);
				for (int i=0; i< shippingMethodsValueJs.length(); i++){
					JSONObject shippingMethodObj = shippingMethodsValueJs.getJSONObject(i);
					ShippingMethod shippingMethod = new ShippingMethod();
					shippingMethod.id = shippingMethodObj.getString("id");
					shippingMethod.description = shippingMethodObj.getString("description");
					shippingMethods.add(shippingMethod);						
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}					
		}
		
		// The adapter is built even when the list is empty, so the popup always has an adapter.
		adapterShippingMethods = new ArrayAdapter<ShippingMethod>(getActivity(), android.R.layout.simple_dropdown_item_1line, shippingMethods);
		shippingMethodPopupEditText.setAdapter(adapterShippingMethods);		
		
	}
	/**
	 * Returns the index of the first method whose id equals the given one, or -1 when none
	 * matches. It must run after onViewCreated, because shippingMethods is null before that.
	 */
	protected int getShipMethodPosFromId(String id) {
		ShippingMethod shipMethod;
		int result = -1;
		for (int i=0; i< shippingMethods.size(); i++){
			shipMethod = shippingMethods.get(i);
			if (shipMethod.id.equals(id)){
				result = i;
				break;
			}
		}
		return result;
	}	
	
	public abstract String  saveJson();
}
