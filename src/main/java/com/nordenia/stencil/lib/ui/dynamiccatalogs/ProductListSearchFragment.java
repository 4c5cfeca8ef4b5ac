/*
 * Shows a searchable list of a catalog's products and, when the catalog has resources, a
 * switchable grid of resources grouped by category, with a cart panel alongside. Typing in the
 * SearchView stores the text in cursorFilter and restarts loader 0, whose cursor feeds
 * ProductsSearchAdapter; tapping a product row pops this fragment and asks the listener to open
 * that product's catalog page. The resources button flips areResourcesShown, and updateList swaps
 * which views are visible. Loader 3 fills the category strip, and clicking a category stores it in
 * currentCategory and restarts loader 5, which fills the resource grid. Loaders 1 and 2 belong to
 * the Cart and are restarted whenever a cart list refresh is requested.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders.ResourcesCategoriesLoader;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders.ResourcesLoader;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.ProductListItemSearchView;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.resource.Helper;
import com.nordenia.stencil.lib.ui.resource.ImageViewActivity;
import com.nordenia.stencil.lib.ui.resource.PDFViewActivity;
import com.nordenia.stencil.lib.ui.resource.ResourceItemAdapter;
import com.nordenia.stencil.lib.ui.resource.ResourceType;
import com.nordenia.stencil.lib.ui.resource.VideoViewActivity;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;
import com.nordenia.stencil.lib.ui.widget.TwoWayAdapterView;
import com.nordenia.stencil.lib.ui.widget.TwoWayGridView;

import java.util.List;
import java.util.Locale;

public class ProductListSearchFragment extends BaseFragment implements SearchView.OnQueryTextListener, View.OnClickListener,
        TwoWayAdapterView.OnItemClickListener, View.OnFocusChangeListener {

    public static final String EXTRA_CONTAINS_RESOURCES = "hasResources";
    public static final String EXTRA_CONTAINS_PRODUCTS = "bookProducts";

    public static final String EXTRA_CATALOG_ID = "catalogId";
    public static final String EXTRA_CATALOG_PAGE = "catalogPage";
    public static final String EXTRA_CATALOG_TITLE = "catalogTitle";
    public static final String EXTRA_CATALOG_NAME = "catalogTitle";

    // Fields from the fragment arguments
    private String catalogId;
    /**
     * Set from the arguments; when false the resources button is hidden and none of the resource
     * adapters or loaders are set up.
     */
    private boolean hasResources;
    /**
     * True if the arguments say so or the host intent carries either "bookproduct" or
     * "bookdynamic"; controls whether the search view is visible.
     */
    private boolean bookProducts;
    private int catalogPage;
    private String catalogTitle;
    private boolean hidePriceCatalog;

    /**
     * Current search text, or null when the query is empty; null selects the unfiltered query in
     * the products loader and suppresses the not-found message.
     */
    private String cursorFilter;

    private TwoWayGridView resourcesList;

    private TextView tvResourcesNotFound;
    private TextView labCatalogTitle;

    private TextView tvProductsNotFound;

    private ProductsSearchAdapter productsSearchAdapter;
    private ListView productsListSearchView;
    private ResourceItemAdapter catGridAdapter;

    /**
     * Name of the selected resource category; read by the resources loader and by CategoryTextView
     * to pick its colour.
     */
    private String currentCategory;
    private LinearLayout categoriesLayout;

    private SearchView searchView;
    /**
     * True while the resources grid is shown instead of the product list.
     */
    private boolean areResourcesShown = false;
    /**
     * True once the categories loader returned at least one category; updateList uses it to decide
     * whether to show the resources not-found text.
     */
    private boolean areResourcesLoaded = false;

    private Gallery.LoadCatalogPageListener loadCatalogPageListener;
    private ImageView imgSwitch;
    private ImageButton mBtnBack;
    private LinearLayout mLinearSearch;

    private ImageButton resourcesImageButton;

    @Inject
    private AuthenticatorService authenticatorService;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private ResourcesService resourceService;
    @Inject
    private Application application;
    @Inject
    private TTAHelper ttaService;

    private ImageFetcherUsingThumbnailGenerator imageFetcher;

    /**
     * Built in onViewCreated on both the tablet and the phone branch, so later callbacks can rely
     * on it once the view exists.
     */
    private Cart mCart;
    private ImageView cartIcon;
    private ContentValues valuesCart;
    private ContentValues valuesTotal;
    private LinearLayout cartsLinearLayout;

    /**
     * Opens a tapped resource by matching its content path against fixed extension markers, then
     * marks it read and logs it.
     */
    @Override
    public void onItemClick(TwoWayAdapterView<?> parent, View v, int position, long id) {
        Resource item = (Resource) parent.getItemAtPosition(position);
        String path = item.getContent().contentPath;

        Bundle extra = new Bundle();
        extra.putString("path", path);
        // Checks use contains, not endsWith, and run in order: a path holding ".mp4lf" goes to the
        // video viewer even if another marker appears later in it.
        if (path.contains(".mp4lf") || path.contains(".movlf")) {
            Intent videoActivity = new Intent(getActivity(), VideoViewActivity.class);
            videoActivity.putExtras(extra);
            startActivity(videoActivity);
        } else if (path.contains(".pdflf")) {
            Intent pdfActivity = new Intent(getActivity(), PDFViewActivity.class);
            pdfActivity.putExtras(extra);
            startActivity(pdfActivity);
        } else if (path.contains(".pnglf") || path.contains(".jpglf")) {
            Intent imageActivity = new Intent(getActivity(), ImageViewActivity.class);
            imageActivity.putExtras(extra);
            startActivity(imageActivity);
        } else {
            // Any path with none of the markers is handed to the generic file opener.
            Utils.openFile(getActivity(), path, ttaService, item);
        }
        // Marking as read and both log calls run for every branch above.
        String resourceId = item.getContent().assetId;
        resourceService.setAsReaded(item.getType(), resourceId);

        ttaService.sendLog("ViewContent", item.getType().toString(), item.getContent().assetname, "", item.getFilePath(), "");
        ttaService.sendLog("UseFeature", "Resource", item.getContent().assetname, "action=" + "thumbnails" + ";", "", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stencil__activity_dynamiccatalog_list_search, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the catalog fields keep their defaults and the loaders query with a
        // null catalog id.
        if (args != null) {
            catalogId = args.getString(EXTRA_CATALOG_ID);
            hasResources = args.getBoolean(EXTRA_CONTAINS_RESOURCES);
            bookProducts = args.getBoolean(EXTRA_CONTAINS_PRODUCTS)
                    || (getActivity().getIntent().getBooleanExtra("bookproduct", false))
                    || (getActivity().getIntent().getBooleanExtra("bookdynamic", false));
            catalogPage = args.getInt(EXTRA_CATALOG_PAGE);
            catalogTitle = args.getString(EXTRA_CATALOG_TITLE);
        }

        tvProductsNotFound = (TextView) view.findViewById(R.id.stencil__dynamic_catalog_not_found);
        tvResourcesNotFound = (TextView) view.findViewById(R.id.stencil__resources_not_found);
        labCatalogTitle = (TextView) view.findViewById(R.id.stencil__dynamic_title);
        labCatalogTitle.setText(catalogTitle);

        mLinearSearch = (LinearLayout) view.findViewById(R.id.linear_search);
        
        if (mLinearSearch != null)
        	mLinearSearch.setOnClickListener(this);
        
        imgSwitch = (ImageView) view.findViewById(R.id.stencil__dynamic_switch);
        // The switch icon is shown only for a dynamic catalog on a tablet.
        if ((getActivity().getIntent().getBooleanExtra("bookdynamic", false)) && isTablet())
            imgSwitch.setVisibility(View.VISIBLE);
        // Restarts the catalog activity with the same extras plus "switch" and finishes this one,
        // so the back stack does not keep both.
        imgSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent catalogActivity = new Intent(getActivity(), DynamicCatalogActivity.class);
                catalogActivity.putExtras(getActivity().getIntent().getExtras());
                catalogActivity.putExtra("switch", true);
                startActivity(catalogActivity);
                getActivity().finish();
            }
        });

        this.productsSearchAdapter = new ProductsSearchAdapter(getActivity(), null, 0);
        this.productsListSearchView = (ListView) view.findViewById(R.id.stencil__dynamic_catalog_list_search);
        this.productsListSearchView.setAdapter(productsSearchAdapter);
        this.productsListSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        mBtnBack = (ImageButton) view.findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(this);

        this.searchView = (SearchView) view.findViewById(R.id.stencil__dynamic_catalog_search);
        this.searchView.setOnQueryTextListener(this);
        // The search box only appears for catalogs that have products.
        this.searchView.setVisibility(this.bookProducts ? View.VISIBLE : View.GONE);

        this.searchView.setOnQueryTextFocusChangeListener(this);
        this.searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus clears the query without submitting and collapses the view;
                // clearing the text also fires onQueryTextChange, which reloads the unfiltered
                // list.
                if (!hasFocus) {
                    searchView.setQuery("", false);
                    searchView.onActionViewCollapsed();
                }
            }
        });

        // White query text and a custom search icon inside the platform SearchView
        int searchTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        ((TextView) searchView.findViewById(searchTextId)).setTextColor(Color.WHITE);
        // The platform search icon is looked up by its framework id; if that id is absent on a
        // device the view is null and the custom drawable is skipped.
        int idSearch = searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
        ImageView imageSearch = (ImageView) searchView.findViewById(idSearch);
        if (imageSearch != null) {
            imageSearch.setImageDrawable(getResources().getDrawable(R.drawable.stencil__selector_button_search_view));
            imageSearch.setBackgroundDrawable(null);
        }

        this.resourcesImageButton = (ImageButton) view.findViewById(R.id.stencil__dynamic_catalog_resources_imagebutton);
        this.resourcesImageButton.setOnClickListener(this);

        this.resourcesList = (TwoWayGridView) view.findViewById(R.id.stencil__dynamic_catalog_list_resources);
        this.categoriesLayout = (LinearLayout) view.findViewById(R.id.stencil__dynamic_catalog_resources_categories);

        // The resource grid gets an image fetcher, adapter and row height only when the catalog
        // has resources.
        if (hasResources) {
            this.imageFetcher = Helper.createImageFetcher(this.getActivity(), getActivity().getSupportFragmentManager(),
                    ResourceType.DOCUMENT_AND_VIDEO);

            this.catGridAdapter = new ResourceItemAdapter(this.getActivity(), this.imageFetcher);
            this.resourcesList.setAdapter(catGridAdapter);
            this.resourcesList.setOnItemClickListener(ProductListSearchFragment.this);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int densityDpi = metrics.densityDpi;
            // Converts 200 dp to pixels with integer arithmetic: at 320 dpi, 320 * 200 / 160 = 400
            // px; at 213 dpi the result 266.25 truncates to 266.
            int px = (densityDpi * 200 / DisplayMetrics.DENSITY_DEFAULT);

            resourcesList.setRowHeight(px);

        } else {
            this.resourcesImageButton.setVisibility(View.GONE);
        }

        // HIDE_PRICE comes from app resources and is passed to the cart so prices can be hidden in
        // it.
        hidePriceCatalog = Boolean.valueOf(application.getResources().getBoolean(R.bool.HIDE_PRICE));

        // Tablets get a cart strip plus a Party panel, each holding a reference to the other;
        // phones get a standalone Cart inside the relative container.
        if (isTablet()) {
            cartIcon = (ImageView) view.findViewById(R.id.stencil__img_add_cart);
            cartIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With party planning on, the Cart opens its own create dialog; otherwise this
                    // fragment shows CreateCartDialogFragment.
                    boolean hasPP = getResources().getBoolean(R.bool.partyPlanning);
                    if (hasPP) {
                        mCart.openCreateCart(false, authenticatorService.getDiscriminators(catalogId), null);
                    } else {
                        openCreateCart(false, (authenticatorService.getDiscriminators(catalogId)));
                    }
                }
            });

            RelativeLayout relativeContainer = (RelativeLayout) view.findViewById(R.id.stencil__relative_container);
            Party mParty = new Party(getContext(), relativeContainer);
            mParty.setRefreshCartsListListener(refreshCartsListListener);

            cartsLinearLayout = (LinearLayout) view.findViewById(R.id.stencil__linear_carts_products);
            mCart = new Cart(getActivity(), cartsLinearLayout);

            mParty.setCart(mCart);
            mCart.setParty(mParty);
            mCart.setTypeCatalog(1);

        } else {
            RelativeLayout relativeContainer = (RelativeLayout) view.findViewById(R.id.stencil__relative_container);
            mCart = new Cart(getActivity(), relativeContainer, isTablet());
            mCart.setStandAlone(true);
            mCart.setTypeCatalog(1);
        }
        // Common cart settings applied on both branches after the cart exists.
        mCart.setHidePriceCatalog(hidePriceCatalog);
        mCart.setMobileLibraryManager(mobileLibraryManager);
        mCart.setRefreshCartsListListener(refreshCartsListListener);
        mCart.setCatalogId(catalogId);
        mCart.setShowActionBar(false);
        mCart.setBaseFragment(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.searchView != null) {
            this.searchView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is hidden both on resume and on pause, so it stays hidden while this
        // screen is up.
        if (getActivity().getActionBar() != null) {
			getActivity().getActionBar().hide();
		}
    }
    
    @Override
	public void onPause() {
		super.onPause();
		if (getActivity().getActionBar() != null) {
			getActivity().getActionBar().hide();
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mCart != null) {
            mCart.unregister();
        }
    }

    @Override
    public void onClick(View v) {
        // Each tap on the resources button flips the mode, clears and collapses the search, and
        // makes the search area unclickable while resources show so that tapping it does not close
        // the fragment.
        if (v == this.resourcesImageButton && hasResources) {

            areResourcesShown = !areResourcesShown;
            searchView.setQuery("", false);
            searchView.onActionViewCollapsed();
            if (areResourcesShown)
                mLinearSearch.setClickable(false);
            else
                mLinearSearch.setClickable(true);
            updateList();
        } else if (v == resourcesImageButton) {
            searchView.setQuery("", false);
            searchView.onActionViewCollapsed();
        }
        // A click on the search area or the catalog layout pops this fragment off the back stack.
        if (v.getId() == R.id.stencil__dynamiccatalog_layout || v.getId() == R.id.linear_search) {
            closeFragment();
        } else if (v.getId() == R.id.btn_back) {
            // The back button pops this fragment and then also triggers the activity's back
            // handling.
            closeFragment();
            getActivity().onBackPressed();
        }
    }

    /**
     * Swaps between product mode and resource mode by toggling visibility, title and the button
     * image; it reads areResourcesShown and areResourcesLoaded but does not start any loader.
     */
    private void updateList() {
        if (this.areResourcesShown) {
            this.labCatalogTitle.setText(catalogTitle + " " + getString(R.string.stencil__catalog_resources_title));
            this.resourcesImageButton.setImageResource(R.drawable.ic_category_resources_on);
            this.searchView.setIconified(true);

            this.productsListSearchView.setVisibility(View.GONE);
            tvProductsNotFound.setVisibility(View.GONE);
            this.resourcesList.setVisibility(View.VISIBLE);
            this.categoriesLayout.setVisibility(View.VISIBLE);
            // The resources not-found text shows unless categories have loaded and the strip
            // actually holds at least one entry.
            if (areResourcesLoaded && categoriesLayout.getChildCount() > 0) {
                this.tvResourcesNotFound.setVisibility(View.GONE);
            } else {
                this.tvResourcesNotFound.setVisibility(View.VISIBLE);
            }
            this.searchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

        } else {

            this.labCatalogTitle.setText(catalogTitle);
            this.resourcesImageButton.setImageResource(R.drawable.ic_category_resources);
            this.productsListSearchView.setVisibility(View.VISIBLE);
            this.resourcesList.setVisibility(View.GONE);
            this.categoriesLayout.setVisibility(View.GONE);
            this.tvResourcesNotFound.setVisibility(View.GONE);
        }
    }

    /**
     * The listener is needed for product taps to navigate; without it, tapping a product does
     * nothing.
     */
    public void setCatalogPageListener(Gallery.LoadCatalogPageListener listener) {
        loadCatalogPageListener = listener;
    }

    /**
     * Pops the top entry of the activity's support back stack at once, without waiting for pending
     * transactions.
     */
    private void closeFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStackImmediate();
    }

    /**
     * Shows the create-cart dialog with type 1 and the given buyer type; only when newCartForItem
     * is true does it receive the listener that adds an item to the new cart.
     */
    private void openCreateCart(boolean newCartForItem, String buyerType) {
        CreateCartDialogFragment shopCartDialogFragment = new CreateCartDialogFragment();
        shopCartDialogFragment.setRefreshCartListContentListener(refreshCartsListListener);
        if (newCartForItem) {
            shopCartDialogFragment.setNewCartListContentListener(newCartListContentListener);
        } else {
            shopCartDialogFragment.seNewCartContentListener(null);
        }
        Bundle args = new Bundle();
        args.putInt("type", 1);
        args.putString("buyerType", buyerType);
        shopCartDialogFragment.setArguments(args);

        showDialogOnTop(shopCartDialogFragment);
    }

    /**
     * Sets the cart's refresh flag, then restarts the carts (1) and parties (2) loaders so both
     * lists are queried again.
     */
    DynamicCatalogListFragment.RefreshCartListContentListener refreshCartsListListener = new DynamicCatalogListFragment.RefreshCartListContentListener() {
        @Override
        public void refreshCartList() {
            mCart.setRefreshCart(true);
            getLoaderManager().restartLoader(1, null, mCart.getCartsLoaderCallback);
            getLoaderManager().restartLoader(2, null, mCart.getPartiesLoaderCallback);
        }
    };

    /**
     * Called with the id of a newly created cart: inserts a cart item row with quantity 1 for that
     * cart and updates the matching carts row with the total values.
     */
    DynamicCatalogListFragment.NewCartListContentListener newCartListContentListener = new DynamicCatalogListFragment.NewCartListContentListener() {
        @Override
        public void newCart(String cartId) {

            StencilContentUri content = new StencilContentUri(getActivity());

            valuesCart.put("cart_id", cartId);
            valuesCart.put("quantity", String.valueOf(1));

            valuesTotal.put("cart_id", cartId);

            getActivity().getContentResolver().insert(content.getCartItemsUri(), valuesCart);
            getActivity().getContentResolver().update(content.getCartsUri(), valuesTotal, "cart_id=?", new String[] { cartId });
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this.productsSearchLoaderCallback);

        // A party saved elsewhere is picked up once by id, and the saved flag is cleared so it is
        // not applied again.
        if (getActivity() != null && CartPreferences.getPartyHasBeenSaved(getActivity())) {
            String partyId = CartPreferences.getPartyId(getActivity());
            mCart.setPartyId(partyId);
            CartPreferences.setPartyHasBeenSaved(getActivity(), false);
        }

        if (mCart != null) {
            getLoaderManager().initLoader(1, null, mCart.getCartsLoaderCallback);
            getLoaderManager().initLoader(2, null, mCart.getPartiesLoaderCallback);
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        if (this.productsSearchLoaderCallback != null) {
            getLoaderManager().restartLoader(0, null, this.productsSearchLoaderCallback);
        }

        // Categories are reloaded on start only while product mode is shown; in resource mode the
        // current strip is kept.
        if (this.hasResources && !this.areResourcesShown) {
            getLoaderManager().restartLoader(3, null, this.categoriesLoader);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.searchView.getWindowToken(), 0);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        this.hideKeyboard();

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (this.areResourcesShown) {
            this.areResourcesShown = false;
            this.updateList();
        }

        // An empty query becomes null, e.g. deleting the last character switches the loader back
        // to its unfiltered branch.
        this.cursorFilter = TextUtils.isEmpty(newText) ? null : newText;
        getLoaderManager().restartLoader(0, null, this.productsSearchLoaderCallback);

        return true;
    }

    /**
     * Records a new page of the same catalog; the categories are requested again only while
     * resources are on screen, since the categories loader is built with catalogPage.
     */
    public void showMessage(int page) {
        // same catalog, new page
        this.catalogPage = page;

        if (this.hasResources && this.areResourcesShown) {
            // ask again for the categories
            getLoaderManager().restartLoader(3, null, this.categoriesLoader);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (this.areResourcesShown && v == searchView) {
                this.areResourcesShown = false;
                this.updateList();
            }
        }
    }

    // products
    private class ProductsSearchAdapter extends CursorAdapter {
        /**
         * Starts with no cursor; the products loader supplies one through swapCursor.
         */
        public ProductsSearchAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ProductListItemSearchView v = (ProductListItemSearchView) view;
            String sku = cursor.getString(5);
            String name = cursor.getString(3);
            // Page is zero-padded to two digits, e.g. 7 becomes "07"; the click handler parses it
            // back to 7.
            final String page = String.format(Locale.getDefault(), "%02d", cursor.getInt(2));

            v.set(sku, name, page);
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Without a page listener the tap is ignored; otherwise the fragment is popped
                    // and the keyboard hidden before the page is loaded.
                    if (loadCatalogPageListener != null) {
                        closeFragment();
                        hideKeyboard();
                        loadCatalogPageListener.loadPageCatalog(Integer.parseInt(page));
                    }
                }
            });

            
            v.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return new ProductListItemSearchView(context);
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> productsSearchLoaderCallback = new  LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if(cursorFilter != null) {
                final String selection = "products.catalogId=? and ("
                        + "products.name like ? OR "
                        + "products.sku like ?) AND "
                        + "prices_lists.priceList=?";
                final String pattern = "%" + cursorFilter + "%";

                StencilContentUri uri = new StencilContentUri(getActivity());
                return new CursorLoader(
                        getActivity(),
                        uri.getProductPriceUri(),
                        ProductsQuery.PROJECTION,
                        selection,
                        new String[] { catalogId, pattern, pattern, "Base" },
                        null
                );
            } else {
                final String selection = "products.catalogId=?";

                StencilContentUri uri = new StencilContentUri(getActivity());
                return new CursorLoader(
                        getActivity(),
                        uri.getProductPriceUri(),
                        ProductsQuery.PROJECTION,
                        selection,
                        new String[] { "" },
                        null
                );
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            productsSearchAdapter.swapCursor(cursor);
            // The count is taken only if the cursor can move to a row; otherwise it is zero.
            int productsCount = (cursor.moveToNext()) ? cursor.getCount():0;

            // Set empty list message
            if (productsCount <= 0 && cursorFilter!=null) {
                tvProductsNotFound.setVisibility(View.VISIBLE);
            } else {
                tvProductsNotFound.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            productsSearchAdapter.swapCursor(null);
        }
    };

    /**
     * Single callback for loading the product search catalog.
     */
    public interface TabProductSearchCatalogListener {
        void loadProductSearchCatalog();
    }

    // resources
    private LoaderManager.LoaderCallbacks<List<Resource>> resourcesLoader = new LoaderManager.LoaderCallbacks<List<Resource>>() {

        @Override
        public Loader<List<Resource>> onCreateLoader(int id, Bundle args) {

            AsyncTaskLoader<List<Resource>> loader = new ResourcesLoader(getActivity(), currentCategory, resourceService, catalogId,
                    catalogPage);
            // Delivers updated results at most once every 100 ms.
            loader.setUpdateThrottle(100);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<Resource>> loader, List<Resource> entities) {
            catGridAdapter.swap(entities);
        }

        @Override
        public void onLoaderReset(Loader<List<Resource>> loader) {
            // Clears the grid when the loader is reset.
            catGridAdapter.swap(null);
        }
    };

    /**
     * Category label in the strip whose colour marks whether it is the selected category.
     */
    class CategoryTextView extends TextView {

        public CategoryTextView(Context context) {
            super(context);
            setTextAppearance(context, R.style.Stencil_AssociatedResourceCategory_TextView);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The colour is chosen at draw time by comparing its text with currentCategory, so a
            // redraw is enough to move the highlight; currentCategory must be non-null by the time
            // it draws.
            if (currentCategory.equals(this.getText().toString())) {
                setTextColor(getResources().getColor(R.color.stencil__blue));
            } else {
                setTextColor(getResources().getColor(R.color.stencil__grey));
            }
            super.onDraw(canvas);
        }
    }

    /**
     * Loader 3: fetches the category names for this catalog and page and rebuilds the category
     * strip.
     */
    private LoaderManager.LoaderCallbacks<List<String>> categoriesLoader = new LoaderManager.LoaderCallbacks<List<String>>() {

        @Override
        public Loader<List<String>> onCreateLoader(int id, Bundle args) {
            AsyncTaskLoader<List<String>> loader =
                    new ResourcesCategoriesLoader(getActivity(), resourceService, catalogId, catalogPage);
            loader.setUpdateThrottle(100);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<String>> loader, List<String> categories) {
            // Old labels are removed so a reload never leaves duplicates.
            categoriesLayout.removeAllViews();
            for (final String category : categories) {
                CategoryTextView categoryView = new CategoryTextView(ProductListSearchFragment.this.getActivity());
                categoryView.setText(category);
                categoryView.setPadding(10,10,40,10);
                categoryView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Selecting a category stores it, reloads the grid through loader 5, then
                        // redraws every label so only this one is blue.
                        ProductListSearchFragment.this.currentCategory = category;
                        getLoaderManager().restartLoader(5, null, resourcesLoader);

                        parseLayoutEntity(ProductListSearchFragment.this.categoriesLayout);
                    }
                });

                ProductListSearchFragment.this.categoriesLayout.addView(categoryView);
            }
            // When there is at least one category, the first is clicked programmatically, which
            // sets currentCategory and loads its resources before any label draws.
            if (categoriesLayout.getChildCount() > 0) {
                areResourcesLoaded = true;
                categoriesLayout.getChildAt(0).performClick();
                if (areResourcesShown) {
                    categoriesLayout.setVisibility(View.VISIBLE);
                    tvResourcesNotFound.setVisibility(View.GONE);
                }
            } else {
                // With no categories, the grid is cleared and the not-found text shown, but only
                // if resource mode is on screen.
                areResourcesLoaded = false;
                if (areResourcesShown) {
                    catGridAdapter.swap(null);
                    categoriesLayout.setVisibility(View.GONE);
                    tvResourcesNotFound.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<List<String>> loader) {
            // nothing
        }

        // Walks a LinearLayout's children recursively and posts a redraw for each
        // CategoryTextView; anything that is not a LinearLayout ends the recursion.
        public void parseLayoutEntity(Object entity) {
            if (entity instanceof LinearLayout) {
                int childCount = ((LinearLayout) entity).getChildCount();
                for (int index = 0; index < childCount; index++) {
                    View v = ((LinearLayout) entity).getChildAt(index);
                    if (v instanceof CategoryTextView) {
                        v.postInvalidate();
                    } else {
                        parseLayoutEntity(v);
                    }
                }
            }
        }

    };
}
