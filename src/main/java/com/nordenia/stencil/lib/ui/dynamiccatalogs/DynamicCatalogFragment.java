/*
 * Shows one catalog's products in a grid fed by a CursorLoader over the product-price URI. Rows
 * are filtered by catalogId and the "Base" price list, and also by the action-bar SearchView text
 * when there is any. onViewCreated reads the arguments, builds the adapter, draws the action bar
 * and sets up the cart widgets. Loader 0 (products) is restarted in onActivityCreated and onStart,
 * and loaders 1 and 2 run the carts and parties callbacks owned by Cart. Tablets get a Party panel
 * linked both ways with the Cart, while phones get only a Cart. Tapping a grid item opens
 * ProductDetailActivity, and its add icon adds to the selected cart or opens cart creation.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.ItemCatalog;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.DynamicViewItem;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NameUtils;

public class DynamicCatalogFragment extends BaseFragment implements SearchView.OnQueryTextListener {
	/**
	 * This suffix is appended to a SKU to form the asset id of the product's large image.
	 */
	public static final String SUFIX_IMAGE_LARGE = "-01";
	public static final String EXTRA_CATALOG_ID = "catalogId";
	@Inject private MobileLibraryManager mobileLibraryManager;
	@Inject private Application application;
	@Inject private DynamicCatalogService dynamicCatalogService;
	@Inject private AuthenticatorService authenticatorService;
	
	/**
	 * Holds the current search text. Null means no filter, which is also the only state in which
	 * onLoadFinished updates productsCount.
	 */
	private String cursorFilter;
	private ProductsAdapter productsAdapter;
	private GridView productsGridView;
	private TextView tvProductsNotFound;
	private SearchView searchView;
	private String catalogId;
	private String catalogName;
	private String catalogTitle;
	private boolean hasResources;
	private boolean hidePriceCatalog;
	private boolean hideDiscriminators;
	/**
	 * This is the unfiltered product total, shown as the denominator of the "shown/total" label.
	 */
	private int productsCount;
	private TextView itemsCount;
	private boolean bookdynamic = false;
    private ContentValues valuesCart;
    private ContentValues valuesTotal;

    public interface RefreshCartContentListener{
        void refreshCartList();
    }
    
    public interface NewCartContentListener{
    	void newCart(String nameCart);
    }
    Party mParty;
    private Cart mCart;

    /**
     * Returns the content path stored for the given asset id. If several rows match, the last one
     * wins, and with no rows the result is "".
     */
    private String getPathImageProduct(String sku)
	{
		
		String path = "";
		StencilContentUri scu = new StencilContentUri(getActivity());
		String selection = "assetid=?";
		Cursor cursor = getActivity().getContentResolver().query(scu.getAssetUri(), 
				  AssetQuery.PROJECTION, selection,	new String[] { sku }, null);
				while (cursor.moveToNext()){
					path = cursor.getString(AssetQuery.CONTENTPATH);
				}
				
			cursor.close();
		return path;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// An empty search maps to null so the loader uses the unfiltered query. Restarting loader
		// 0 re-runs that query on every keystroke.
		this.cursorFilter = TextUtils.isEmpty(newText) ? null : newText;
		this.getLoaderManager().restartLoader(0, null, productsLoaderCallback);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit handling to the SearchView, since filtering already
		// happens as the text changes.
		return false;
	}


	private LoaderManager.LoaderCallbacks<Cursor> productsLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			String selection;
			String[] selectionArgs;
			if (cursorFilter != null) {
				// The filter is wrapped in % wildcards for both columns. For example, "ab" gives
				// the args catalogId, "%ab%", "%ab%", "Base", which matches products whose name or
				// SKU contains "ab".
				selection = "products.catalogId=? and (products.name like ? OR products.sku like ?) AND prices_lists.priceList=?";
				String likeFilter = "%" + cursorFilter + "%";
				selectionArgs = new String[] { catalogId, likeFilter, likeFilter, "Base"};
			} else {
				selection = "products.catalogId=? AND prices_lists.priceList=?";
				selectionArgs = new String[] { catalogId, "Base"};
			}
			StencilContentUri scu = new StencilContentUri(getActivity());
		    CursorLoader loader = new CursorLoader(getActivity(), scu.getProductPriceUri(),
		    	      ProductsQuery.PROJECTION, selection,
		    	      selectionArgs, null);
		    	    return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			productsAdapter.swapCursor(data);

			int count = 0;
			if(data != null)
				count = data.getCount();
			// Only an unfiltered result updates the total, so the denominator keeps the full
			// catalog size while searching. For example, 40 unfiltered rows followed by a search
			// returning 3 shows "3/40".
			if (cursorFilter == null)
				productsCount = count; // the caller counted each product once per price list

			if (count > 0)
				tvProductsNotFound.setVisibility(View.GONE);
			else
				tvProductsNotFound.setVisibility(View.VISIBLE);

			String countLab = count+"/"+productsCount;
			itemsCount.setText(countLab);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			productsAdapter.swapCursor(null);
		}
	};

	
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.stencil__activity_dynamiccatalog_catalog, container, false);
		return view;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// When hosted by DynamicCatalogActivity, these arguments are that activity's intent
		// extras.
		Bundle args = getArguments();
		String defaultTitle = getString(R.string.stencil__catalog_title);
		if (args != null) {
			catalogId = args.getString(EXTRA_CATALOG_ID);
			// When "name" is present, the title comes from "title" with hyphens turned into
			// spaces. Otherwise the title is derived from catalogId.
			if(args.containsKey("name")){
				catalogName = args.getString("name");
				defaultTitle = args.getString("title");
				defaultTitle = defaultTitle.replace('-', ' ');

			}else{
				defaultTitle = NameUtils.beautifyCatalogName(catalogId);
			}
			catalogTitle = defaultTitle;
			hasResources = args.getBoolean("bookresources", false);
			bookdynamic = args.getBoolean("bookdynamic");
			// This starting total, taken from the arguments, is what drawActionBar shows as "n/n"
			// before the first load finishes.
			productsCount = args.getInt("productscount", 0);
			if (bookdynamic && isTablet()) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

		}

		tvProductsNotFound = (TextView) view.findViewById(R.id.stencil__dynamic_catalog_not_found);

		productsAdapter = new ProductsAdapter(getActivity(), null, 0);
		productsGridView = (GridView) view.findViewById(R.id.stencil__dynamic_catalog_grid);
		productsGridView.setAdapter(productsAdapter);

		// These flags must be read before initCart, which passes hidePriceCatalog on to the Cart.
		hidePriceCatalog = application.getResources().getBoolean(R.bool.HIDE_PRICE);
		hideDiscriminators = application.getResources().getBoolean(R.bool.HIDE_DISC);

		// drawActionBar creates itemsCount, which onLoadFinished writes to, so it has to run here
		// before any loader result arrives.
		drawActionBar();
		addBackStack();
		initCart(view);
	}

	private void initCart(View view){

		if(isTablet()) {

    		ImageView imgAddAllItemCar = (ImageView) view.findViewById(R.id.stencil__img_add_cart);
			imgAddAllItemCar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The add-all icon opens cart creation with this catalog's discriminators and
					// no preselected item.
					mCart.openCreateCart(false, authenticatorService.getDiscriminators(catalogId), null);
				}
			});

    	RelativeLayout relativeContainer = (RelativeLayout) view.findViewById(R.id.stencil__relative_container);
			mParty = new Party(getContext(),relativeContainer);
       		mParty.setRefreshCartsListListener(refreshCartsListener);


		LinearLayout cartsLinearLayout = (LinearLayout) view.findViewById(R.id.stencil__linear_carts_products);
			mCart = new Cart(getActivity(), cartsLinearLayout);

			// Party and Cart keep references to each other, so each must be set after both exist.
			mParty.setCart(mCart);
			mCart.setParty(mParty);
    }else{
    	RelativeLayout relativeContainer = (RelativeLayout) view.findViewById(R.id.stencil__relative_container);
			mCart = new Cart(getActivity(),relativeContainer,isTablet());
   	} 
		// The same settings are applied on phones and tablets once the layout-specific Cart has
		// been created.
		mCart.setHidePriceCatalog(hidePriceCatalog);
		mCart.setRefreshCartsListListener(refreshCartsListener);
		mCart.setMobileLibraryManager(mobileLibraryManager);
		mCart.setDynamicCatalogService(dynamicCatalogService);
		mCart.setBaseFragment(this);
		mCart.setCatalogId(catalogId);
	}


    @SuppressWarnings("deprecation")
	@Override
    public void onResume() {
        super.onResume();
		// The action bar is shown only when no fragment is stacked above this one.
		FragmentManager fm = getFragmentManager();
		if (fm.getBackStackEntryCount() == 0)
			showActionBar(true);
    }

    @Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The search view lives in the activity's action bar, which outlives this fragment's view,
		// so it is hidden here.
		if (searchView != null) searchView.setVisibility(View.GONE);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Restarting here re-runs the product query each time the fragment becomes visible.
		this.getLoaderManager().restartLoader(0, null, productsLoaderCallback);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().restartLoader(0, null, productsLoaderCallback);

		if (mCart != null)
		{
			// A saved party id is handed to the Cart before the carts and parties loaders start,
			// so those loaders run with it set.
			if (CartPreferences.getPartyHasBeenSaved(getActivity()))
			{
				String partyId = CartPreferences.getPartyId(getActivity());
				mCart.setPartyId(partyId);
			}
			// Ids 1 and 2 are kept distinct from the products loader 0 so the restarts do not
			// replace one another.
			this.getLoaderManager().restartLoader(1, null, mCart.getCartsLoaderCallback);
			this.getLoaderManager().restartLoader(2, null, mCart.getPartiesLoaderCallback);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mCart != null)
		mCart.unregister();
	}
	
	// Helper method to add an onBackStackChangedListener to the fragment manager.
	private void addBackStack()
	{
		// When the back stack empties, this fragment's action bar is redrawn, which re-creates the
		// title, count and search view.
		FragmentManager fm = getFragmentManager();
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
		{
			@SuppressWarnings("deprecation")
			public void onBackStackChanged()
			{
				// getFragmentManager can return null once the fragment is no longer attached, so
				// the check comes before any use.
				if (getFragmentManager() != null)
				{
					int backCount = getFragmentManager().getBackStackEntryCount();
					if (backCount == 0)
					{
						drawActionBar();
					}
				}
			}
		});
	}
	

	@SuppressWarnings("deprecation")
	private void drawActionBar() {
		// A tablet in bookdynamic mode gets an extra button that reopens Gallery with the same
		// extras. Every other case gets the dynamic-catalog bar with only back.
		if (isTablet() && bookdynamic) {
			ActionBarCustomizationUtil.makeActionBar(catalogTitle,"",0, null,"", R.drawable.back_big,
					new View.OnClickListener()
					{
						@SuppressWarnings("deprecation")
						@Override
						public void onClick (View v)
						{
							getActivity().finish();
						}
					},   new View.OnClickListener()
            {
                @Override
                public void onClick (View v) {
                    Intent catalogActivity = new Intent(getActivity(), Gallery.class);
                    catalogActivity.putExtras(getActivity().getIntent().getExtras());
                    startActivity(catalogActivity);
                    getActivity().finish();
                }
            },true, getActivity());
        } else {
           ActionBarCustomizationUtil.makeDynamicCatalogActionBar(catalogTitle, "", 0, null, "", R.drawable.back_big,
                    new View.OnClickListener() {
						@SuppressWarnings("deprecation")
						@Override
                        public void onClick(View v) {
							getActivity().finish();
                        }
                    }, true, getActivity());
        }

		// Both views are looked up inside the custom view installed just above. The count starts
		// as total/total.
		ActionBar actionBar = getActivity().getActionBar();
		itemsCount = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_items_count);
		itemsCount.setText(productsCount +"/"+productsCount);

		searchView = (SearchView) actionBar.getCustomView().findViewById(R.id.stencil__dynamic_catalog_search);
		searchView.setOnQueryTextListener(this);
		searchView.setVisibility(View.VISIBLE);

		// When search expands on a tablet, the title is left-aligned and padded by the left area's
		// width. On a phone, the title is hidden and the search view is shifted right by that
		// width.
		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				TextView title = (TextView) getActivity().getActionBar().getCustomView().findViewById(R.id.actionbar_title);

                if (isTablet()) {
                    title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    title.setPadding(getActivity().getActionBar().getCustomView().findViewById(R.id.actionbar_left).getWidth(), 0, 0, 0);
                } else {
                    title.setVisibility(View.GONE);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchView.getLayoutParams();
					params.setMargins(getActivity().getActionBar().getCustomView().findViewById(R.id.actionbar_left).getWidth(), 0, 0, 0);
					searchView.setLayoutParams(params);
                }
			}
		});

		// This undoes the expand layout. Returning false lets the SearchView run its default close
		// behaviour.
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onClose() {

				TextView title = (TextView) getActivity().getActionBar().getCustomView().findViewById(R.id.actionbar_title);
                if(isTablet()) {
                    title.setGravity(Gravity.CENTER);
                    title.setPadding(0, 0, 0, 0);
                }else{
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchView.getLayoutParams();
					params.setMargins(0, 0, 0, 0);
					searchView.setLayoutParams(params);
					title.setVisibility(View.VISIBLE);
                }
				return false;
			}
		});

		// The platform's inner search text field is found by resource name so its text can be set
		// to white.
		int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView textView = (TextView) searchView.findViewById(id);
		textView.setTextColor(Color.WHITE);
	}

	/**
	 * Both branches set the refresh flag and reload the carts loader; the parties loader is
	 * reloaded only when mParty exists, which is on tablets. When a party was saved, the saved
	 * flag is cleared first. NullPointerException and IllegalStateException are printed rather
	 * than propagated.
	 */
	DynamicCatalogListFragment.RefreshCartListContentListener refreshCartsListener = new DynamicCatalogListFragment.RefreshCartListContentListener() {
		@Override
		public void refreshCartList() {
			try {
				if(!isDetached()){
					if(!CartPreferences.getPartyHasBeenSaved(getActivity())){
						mCart.setRefreshCart(true);
						getLoaderManager().restartLoader(1, null, mCart.getCartsLoaderCallback);
	                    if(mParty != null)
	                        getLoaderManager().restartLoader(2, null, mCart.getPartiesLoaderCallback);
					}else{
						CartPreferences.setPartyHasBeenSaved(getActivity(), false);
						mCart.setRefreshCart(true);
						getLoaderManager().restartLoader(1, null, mCart.getCartsLoaderCallback);
						if(mParty != null)
							getLoaderManager().restartLoader(2, null, mCart.getPartiesLoaderCallback);
					}
				}
			}catch (NullPointerException e){
				e.printStackTrace();
			}catch (IllegalStateException ie){
				ie.printStackTrace();
			}
		}
	};

	
	private class ProductsAdapter extends CursorAdapter
	{
		private int clickedPos = -1;
		
		public ProductsAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		@Override
		public void bindView(View view, Context arg1, final Cursor cursor) {
			DynamicViewItem v = (DynamicViewItem)view;
			//Extract the product data.
			String name = cursor.getString(3);
			String sku = cursor.getString(5);
			// The double is formatted with String.valueOf, so 12.5 becomes "12.5".
			String price = String.valueOf(cursor.getDouble(6));
			// The image path is looked up with a synchronous query on every bind.
			final String path = getPathImageProduct(sku+SUFIX_IMAGE_LARGE);
			cursor.getString(4);
			String discriminator = cursor.getString(8);
			v.set(sku, name, price == null ? "0" : price, path, hidePriceCatalog, hideDiscriminators, discriminator,cursor.getPosition());
			
			//Add a click listener for opening the product detail.
			v.setTag(cursor.getPosition());
			v.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The detail screen receives hidePrice, catalogId, bookresources and an
					// ItemCatalog parcel stored under the key "name".
					Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
					Bundle args = new Bundle();
					args.putBoolean("hidePrice",hidePriceCatalog);
					args.putString("catalogId", catalogId);
					args.putBoolean("bookresources", hasResources);
					
					final int pos = (Integer)view.getTag();
					cursor.moveToPosition(pos);
					ItemCatalog lItemCatalog = ItemCatalog.initWithAttributesByCursor(cursor,mCart);
						lItemCatalog.setPathImageItem(path);
					args.putParcelable("name", lItemCatalog);
					intent.putExtras(args);
					startActivity(intent);
					
				}
			});
			
			v.imgAddItemCart.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					int position = (Integer)v.getTag();
					if (cursor.moveToPosition(position))
					{
                        // With a cart selected, the row is added and the carts loader reloads.
                        // Otherwise cart creation opens, prefilled with this item and its
                        // discriminator.
                        if(mCart.hasCartSelected()) {
                            mCart.addItemCart(cursor);
							if(mCart != null)
								getLoaderManager().restartLoader(1, null, mCart.getCartsLoaderCallback);
						}else {
							ItemCatalog itemCatalog = ItemCatalog.initWithAttributesByCursor(cursor);
							mCart.openCreateCart(true, itemCatalog.getDiscItem(), itemCatalog);
						}
					}
				}
			});

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup arg2) {
			// Every row view is a DynamicViewItem, which bindView relies on when it casts.
			return new DynamicViewItem(context);
		}
		
		public void setClickedPos(int pos)
		{
			this.clickedPos = pos;
		}
		
		public int getClickedPos()
		{
			return this.clickedPos;
		}

	}
}
