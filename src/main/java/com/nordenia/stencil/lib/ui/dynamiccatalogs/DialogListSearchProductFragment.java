/*
 * Shows a searchable product list for one catalog, with an optional panel of that catalog's
 * resources grouped by category, and the user's carts. Fragment arguments and activity intent
 * extras, read in onCreate, decide whether the search box, the resources button and the switch
 * icon appear. Four loaders feed the screen: id 0 for product search, id 1 for carts, id 3 for
 * resource categories and id 2 for the resources of the chosen category. The areResourcesShown
 * flag picks which panel updateList makes visible. Typing, focusing the search box and the
 * resources button all switch between the two panels.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.nordenia.stencil.lib.ui.resource.ResourceItemAdapter;
import com.nordenia.stencil.lib.ui.resource.ResourceType;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;
import com.nordenia.stencil.lib.ui.widget.TwoWayAdapterView;
import com.nordenia.stencil.lib.ui.widget.TwoWayGridView;

import java.util.List;

public class DialogListSearchProductFragment extends BaseFragment implements View.OnClickListener, DynamicCatalogListFragment.RefreshCartListContentListener, View.OnFocusChangeListener, SearchView.OnQueryTextListener, TwoWayAdapterView.OnItemClickListener {


    /**
     * Argument key for the catalog id, read in onCreate and bound into every product and resource
     * query.
     */
    public static final String EXTRA_CATALOG_ID = "catalogId";
    /**
     * Same key string as EXTRA_CATALOG_TITLE, so both constants read and write the same argument.
     */
    public static final String EXTRA_CATALOG_NAME = "catalogTitle";

    public static final String EXTRA_CATALOG_TITLE = "catalogTitle";
    public static final String EXTRA_CATALOG_PAGE = "catalogPage";
    public static final String EXTRA_CONTAINS_RESOURCES = "hasResources";
    public static final String EXTRA_CONTAINS_PRODUCTS = "bookProducts";

    /**
     * catalogId and catalogTitle are set together with mCatalogId and mCatalogTitle in onCreate,
     * so each pair holds the same value.
     */
    private String catalogId;
    private String catalogTitle;

    private String mCatalogId;
    private String mCatalogTitle;
    private boolean mHasResources;
    private boolean mHasBooksProducts;
    private int mCatalogPage;

    private ProductsSearchAdapter productsSearchAdapter;

    private ListView productsListSearchView;
    private ImageButton mBtnBack;
    private ImageButton resourcesImageButton;
    private ImageView imgSwitch;
    private TwoWayGridView resourcesList;
    private LinearLayout categoriesLayout;
    private LinearLayout mLinearSearch;

    private SearchView searchView;

    @Inject
    private ResourcesService resourceService;

    @Inject
    private Application mApplication;

    @Inject
    private AuthenticatorService mAuthenticatorService;

    /**
     * Built in onViewCreated; its carts loader callback is used by loader id 1, so it must exist
     * before onActivityCreated runs.
     */
    private Cart mCart;

    /**
     * Category whose resources loader id 2 fetches; CategoryTextView also compares its own text
     * against it to choose its colour.
     */
    private String currentCategory;

    private ResourceItemAdapter catGridAdapter;

    private TextView tvResourcesNotFound;
    private TextView tvProductsNotFound;
    private TextView labCatalogTitle;
    /**
     * Current search text, or null when the box is empty; null makes the product query take its
     * unfiltered branch and keeps the not-found label hidden.
     */
    private String cursorFilter;
    /**
     * True while the resources panel is visible instead of the product list; updateList reads it
     * to lay out the screen.
     */
    private boolean areResourcesShown;
    /**
     * True when the last categories load produced at least one category; updateList uses it to
     * decide whether the resources-not-found label shows.
     */
    private boolean areResourcesLoaded;

    private ImageFetcherUsingThumbnailGenerator imageFetcher;
    private Gallery.LoadCatalogPageListener loadCatalogPageListener;

    @Inject
    private TTAHelper ttaService;
    @Inject
    private MobileLibraryManager mMobileLibraryManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        // Without arguments every field stays at its default: no resources, no title, page 0.
        if (args != null) {
            mCatalogId = catalogId = args.getString(EXTRA_CATALOG_ID);
            mHasResources = args.getBoolean(EXTRA_CONTAINS_RESOURCES);
            // Book products are enabled by the argument or by either intent extra, so the search
            // box shows if any one of the three is true.
            mHasBooksProducts = args.getBoolean(EXTRA_CONTAINS_PRODUCTS) || getActivity().getIntent().getBooleanExtra("bookproduct", false) || getActivity().getIntent().getBooleanExtra("bookdynamic", false);
            mCatalogPage = args.getInt(EXTRA_CATALOG_PAGE);
            mCatalogTitle = catalogTitle = args.getString(EXTRA_CATALOG_TITLE);

        }

    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.stencil__dialog_list_search_product_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read here and passed on to the cart so it can hide prices.
        boolean mHidePriceCatalog = mApplication.getResources().getBoolean(R.bool.HIDE_PRICE);
        final LinearLayout mLinearCartsProducts = (LinearLayout) view.findViewById(R.id.stencil__linear_carts_products);
        final ImageView imgNewCart = (ImageView) view.findViewById(R.id.stencil__img_add_cart);
        imgNewCart.setOnClickListener(this);
        this.tvProductsNotFound = (TextView) view.findViewById(R.id.stencil__dynamic_catalog_not_found);
        this.tvResourcesNotFound = (TextView) view.findViewById(R.id.stencil__resources_not_found);
        this.labCatalogTitle = (TextView) view.findViewById(R.id.stencil__dynamic_title);
        this.labCatalogTitle.setText(catalogTitle);
        this.mLinearSearch = (LinearLayout) view.findViewById(R.id.linear_search);
        if (mLinearSearch != null) {
            mLinearSearch.setOnClickListener(this);
        }
        this.imgSwitch = (ImageView) view.findViewById(R.id.stencil__dynamic_switch);
        // The switch icon is shown only on tablets when the activity was opened with
        // "bookdynamic".
        if (getActivity().getIntent().getBooleanExtra("bookdynamic", false) && isTablet()) {
            this.imgSwitch.setVisibility(View.VISIBLE);
        }
        this.imgSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reopens the catalog activity with the same extras plus "switch", then finishes
                // this activity so the user does not come back to it with the back key.
                final Intent catalogActivity = new Intent(getActivity(), DynamicCatalogActivity.class);
                catalogActivity.putExtras(getActivity().getIntent().getExtras());
                catalogActivity.putExtra("switch", true);
                startActivity(catalogActivity);
                getActivity().finish();
            }
        });

        // Starts with no cursor; loader id 0 swaps one in once onLoadFinished runs.
        this.productsSearchAdapter = new ProductsSearchAdapter(getActivity(), null, 0);
        this.productsListSearchView = (ListView) view.findViewById(R.id.stencil__dynamic_catalog_list_search);
        this.productsListSearchView.setAdapter(productsSearchAdapter);
        this.productsListSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        this.mBtnBack = (ImageButton) view.findViewById(R.id.btn_back);
        this.mBtnBack.setOnClickListener(this);


        this.searchView = (SearchView) view.findViewById(R.id.stencil__dynamic_catalog_search);
        this.searchView.setOnQueryTextListener(this);
        this.searchView.setVisibility(mHasBooksProducts ? View.VISIBLE : View.GONE);
        this.searchView.setOnQueryTextFocusChangeListener(this);
        // The SearchView's own text field and search icon have no public ids, so they are looked
        // up by their framework resource names to change the text colour and the icon.
        int id = searchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) searchView.findViewById(id);
        textView.setTextColor(Color.WHITE);
        int idSearch = searchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_button", null, null);
        ImageView imageSearch = (ImageView) searchView.findViewById(idSearch);

        // The icon lookup may find nothing, so the drawable is replaced only when the view exists.
        if (imageSearch != null) {
            Drawable myCustomIconOpen = getResources().getDrawable(R.drawable.stencil__selector_button_search_view);
            imageSearch.setImageDrawable(myCustomIconOpen);
            imageSearch.setBackgroundDrawable(null);
        }


        this.resourcesImageButton = (ImageButton) view.findViewById(R.id.stencil__dynamic_catalog_resources_imagebutton);
        this.resourcesImageButton.setOnClickListener(this);
        this.resourcesList = (TwoWayGridView) view.findViewById(R.id.stencil__dynamic_catalog_list_resources);
        this.categoriesLayout = (LinearLayout) view.findViewById(R.id.stencil__dynamic_catalog_resources_categories);

        // The image fetcher, grid adapter and item click are set up only when the catalog has
        // resources; otherwise the resources button is hidden and stays unusable.
        if (mHasResources) {
            this.imageFetcher = Helper.createImageFetcher(getActivity(), getActivity().getSupportFragmentManager(), ResourceType.DOCUMENT_AND_VIDEO);

            this.catGridAdapter = new ResourceItemAdapter(getActivity(), this.imageFetcher);
            this.resourcesList.setAdapter(catGridAdapter);
            this.resourcesList.setOnItemClickListener(this);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int densityDpi = metrics.densityDpi;
            // Converts 200 dp to pixels, e.g. 320 dpi gives 320 * 200 / 160 = 400 px for each grid
            // row.
            int px = densityDpi * 200 / DisplayMetrics.DENSITY_DEFAULT;
            this.resourcesList.setRowHeight(px);

        } else {
            this.resourcesImageButton.setVisibility(View.GONE);
        }

        // The cart draws its carts into the given container and calls refreshCartList on this
        // fragment when the carts list needs reloading.
        mCart = new Cart(getActivity(), mLinearCartsProducts);
        mCart.setHidePriceCatalog(mHidePriceCatalog);
        mCart.setMobileLibraryManager(mMobileLibraryManager);
        mCart.setRefreshCartsListListener(this);
        mCart.setBaseFragment(this);

    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The product search and carts loaders start here, after onViewCreated has built the
        // adapter and the cart they use.
        getLoaderManager().initLoader(0, null, productsSearchLoaderCallback);
        getLoaderManager().initLoader(1, null, mCart.getCartsLoaderCallback);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start restarts products and carts, so they are queried again whenever the fragment
        // comes back to the foreground.
        if (mCart.getCartsLoaderCallback != null) {
            getLoaderManager().restartLoader(1, null, mCart.getCartsLoaderCallback);
        }
        if (productsSearchLoaderCallback != null) {
            getLoaderManager().restartLoader(0, null, this.productsSearchLoaderCallback);
        }
        // Categories are reloaded only while the product list is shown; when the resources panel
        // is already open, its categories are kept as they are.
        if (this.mHasResources && !this.areResourcesShown) {
            getLoaderManager().restartLoader(3, null, this.categoriesLoader);

        }
    }

    @Override
    public void onClick(View v) {
        // The resources button flips between the two panels. While resources are shown, the search
        // strip is made unclickable so that tapping it does not close the fragment through the
        // linear_search branch below.
        if (v == this.resourcesImageButton && this.mHasResources) {
            this.areResourcesShown = !this.areResourcesShown;
            this.updateList();
            if (this.areResourcesShown) {
                this.mLinearSearch.setClickable(false);
            } else {
                this.mLinearSearch.setClickable(true);
            }
        }
        // A tap on the outer layout or the search strip only closes this fragment; the back button
        // also passes the back press on to the activity.
        if (v.getId() == R.id.stencil__dynamiccatalog_layout || v.getId() == R.id.linear_search) {
            Utils.closeFragment(getFragmentManager());
        } else if (v.getId() == R.id.btn_back) {
            Utils.closeFragment(getFragmentManager());
            getActivity().onBackPressed();
        } else if (v.getId() == R.id.stencil__img_add_cart) {
            // Opens cart creation with the discriminators of the current catalog.
            mCart.openCreateCart(false, mAuthenticatorService.getDiscriminators(mCatalogId), null);
        }
    }

    @Override
    public void refreshCartList() {
        // Called by the cart after its carts change; restarting loader id 1 reloads the list.
        getLoaderManager().restartLoader(1, null, mCart.getCartsLoaderCallback);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focusing the search box while resources are shown switches back to the product list, so
        // results appear where the user is typing.
        if (hasFocus && this.areResourcesShown && v == this.searchView) {
            this.areResourcesShown = false;
            this.updateList();
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> productsSearchLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
            // Builds the product query for loader id 0 from cursorFilter, so every
            // restartLoader(0, ...) picks up the current text.
            final String selection;
            CursorLoader loader;
            StencilContentUri content;
            if (cursorFilter != null) {
                // The search text is passed as a bound argument rather than concatenated into the query
                selection = "products.catalogId=? and (products.name like ? OR products.sku like ?) AND prices_lists.priceList=?";
                // Wraps the text for a substring match on name or SKU, e.g. "bolt" becomes
                // "%bolt%". Results are limited to this catalog and to prices in the "Base" price
                // list.
                final String likeFilter = "%" + cursorFilter + "%";
                content = new StencilContentUri(getActivity());
                loader = new CursorLoader(getActivity(), content.getProductPriceUri(), ProductsQuery.PROJECTION, selection, new String[]{catalogId, likeFilter, likeFilter, "Base"}, null);
            } else {
                // With no filter the query has only a catalog condition, bound to an empty string,
                // and no price list condition.
                selection = "products.catalogId=?";
                content = new StencilContentUri(getActivity());
                loader = new CursorLoader(getActivity(), content.getProductPriceUri(), ProductsQuery.PROJECTION, selection, new String[]{""}, null);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(final Loader<Cursor> cursorLoader, Cursor result) {
            // swapCursor hands the new cursor to the adapter, and the loader keeps owning it, so
            // it is not closed here.
            productsSearchAdapter.swapCursor(result);
            int count = 0;
            // A cursor with no rows leaves count at 0; otherwise count is the full row count.
            if (result.moveToNext()) {
                count = result.getCount();
            }

            // The not-found label shows only for an active search that returned nothing, never for
            // the unfiltered list.
            if (count <= 0 && cursorFilter != null) {
                tvProductsNotFound.setVisibility(View.VISIBLE);
            } else {
                tvProductsNotFound.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoaderReset(final Loader<Cursor> loader) {
            productsSearchAdapter.swapCursor(null);
        }
    };
    private LoaderManager.LoaderCallbacks<List<String>> categoriesLoader = new LoaderManager.LoaderCallbacks<List<String>>() {
        @Override
        public android.support.v4.content.Loader<List<String>> onCreateLoader(int id, Bundle args) {
            // Loads the category names for this catalog and page; the 100 ms throttle limits how
            // often repeated content changes are delivered.
            final ResourcesCategoriesLoader cl = new ResourcesCategoriesLoader(getActivity(), resourceService, catalogId, mCatalogPage);
            cl.setUpdateThrottle(100L);
            return cl;
        }

        @Override
        public void onLoadFinished(android.support.v4.content.Loader<List<String>> loader, final List<String> categories) {
            // Rebuilds the category strip from scratch on each load, so old labels never remain.
            categoriesLayout.removeAllViews();
            for (final String category : categories) {
                CategoryTextView child = new CategoryTextView(getActivity());
                child.setText(category);
                child.setPadding(10, 10, 40, 10);
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Choosing a category records it, reloads its resources through loader id
                        // 2, then redraws every label so only the chosen one is highlighted.
                        currentCategory = category;
                        getLoaderManager().restartLoader(2, null, resourcesLoader);
                        parseLayoutEntity(categoriesLayout);
                    }
                });

                categoriesLayout.addView(child);
            }
            // The first category is selected automatically through performClick, which sets
            // currentCategory and starts loader id 2. The panel's visibility changes only while
            // resources are shown; otherwise updateList applies them on the next switch.
            if (categoriesLayout.getChildCount() > 0) {
                areResourcesLoaded = true;
                categoriesLayout.getChildAt(0).performClick();
                if (areResourcesShown) {
                    categoriesLayout.setVisibility(View.VISIBLE);
                    tvResourcesNotFound.setVisibility(View.GONE);
                }
            } else {
                // With no categories the flag is cleared, and when the panel is visible the grid
                // is emptied and the not-found label replaces the strip.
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

        }

        // Redraws every category label so the selected one gets its highlight colour
        public void parseLayoutEntity(Object layoutEntity) {
            // Walks nested LinearLayouts depth first and invalidates each CategoryTextView, so the
            // colour is recomputed in onDraw. Children that are neither kind are skipped.
            if (layoutEntity instanceof LinearLayout) {
                int childcount = ((LinearLayout) layoutEntity).getChildCount();
                for (int i = 0; i < childcount; i++) {
                    final View v = ((LinearLayout) layoutEntity).getChildAt(i);
                    if (v instanceof CategoryTextView) {
                        v.postInvalidate();
                    } else {
                        parseLayoutEntity(v);
                    }
                }

            }
        }
    };

    /**
     * Category label that picks its colour at draw time: blue when its text equals
     * currentCategory, grey otherwise, so a redraw is all a selection change needs.
     */
    class CategoryTextView extends TextView {
        public CategoryTextView(Context context) {
            super(context);
            setTextAppearance(context, R.style.Stencil_AssociatedResourceCategory_TextView);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (currentCategory.equals(getText().toString())) {
                setTextColor(getResources().getColor(R.color.stencil__blue));
            } else {
                setTextColor(getResources().getColor(R.color.stencil__grey));
            }
            super.onDraw(canvas);
        }
    }


    private LoaderManager.LoaderCallbacks<List<Resource>> resourcesLoader = new LoaderManager.LoaderCallbacks<List<Resource>>() {


        @Override
        public android.support.v4.content.Loader<List<Resource>> onCreateLoader(int id, Bundle args) {
            // Loads the resources of currentCategory for this catalog and page, so currentCategory
            // must be set before loader id 2 is restarted.
            ResourcesLoader cl = new ResourcesLoader(getActivity(), currentCategory, resourceService, catalogId, mCatalogPage);
            cl.setUpdateThrottle(100L);
            return cl;
        }

        @Override
        public void onLoadFinished(android.support.v4.content.Loader<List<Resource>> loader, final List<Resource> data) {
            // Replaces the grid contents with the loaded list; a reset empties the grid.
            catGridAdapter.swap(data);
        }

        @Override
        public void onLoaderReset(android.support.v4.content.Loader<List<Resource>> loader) {
            catGridAdapter.swap(null);
        }
    };

    @Override
    public void onItemClick(final TwoWayAdapterView<?> parent, final View view, final int position, final long id) {
        // The item comes from the grid's ResourceItemAdapter. Only when the file opens is the
        // resource marked as read and the two usage events logged.
        final Resource item = (Resource) parent.getItemAtPosition(position);
        if (Utils.openFile(getActivity(), item.getContent().contentPath, ttaService, item)) {
            String resourceId = item.getContent().assetId;
            this.resourceService.setAsReaded(item.getType(), resourceId);
            ttaService.sendLog("ViewContent", item.getType().toString(), item.getContent().assetname, "", item.getFilePath(), "");
            ttaService.sendLog("UseFeature", "Resource", item.getContent().assetname, "action=thumbnails;", "", "");
        }
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // Returning true consumes the submit; the search already runs on each text change.
        return true;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        // Typing always brings back the product list before the search runs.
        if (this.areResourcesShown) {
            this.areResourcesShown = false;
            this.updateList();
        }
        // An empty box clears the filter to null, which drops back to the unfiltered query and
        // hides the not-found label on the next load.
        this.cursorFilter = TextUtils.isEmpty(newText) ? null : newText;
        getLoaderManager().restartLoader(0, null, productsSearchLoaderCallback);
        return true;
    }

    /**
     * Binds each product row to a ProductListItemSearchView. The columns used are indexes 5 (SKU),
     * 3 (name) and 2 (page) of ProductsQuery.PROJECTION.
     */
    private class ProductsSearchAdapter extends CursorAdapter {

        public ProductsSearchAdapter(final Context context, final Cursor c, final int flags) {
            super(context, c, flags);
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            final ProductListItemSearchView v = (ProductListItemSearchView) view;
            final String sku = cursor.getString(5);
            final String name = cursor.getString(3);
            // Pads the page to two digits for display, e.g. 7 becomes "07"; Integer.parseInt later
            // turns "07" back into 7.
            final String page = String.format("%02d", cursor.getInt(2));
            v.set(sku, name, page);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tap does nothing until a page listener is set. With one, it closes
                    // this fragment, hides the keyboard and asks for the product's catalog page.
                    if (loadCatalogPageListener != null) {
                        Utils.closeFragment(getFragmentManager());
                        Utils.hideKeyboard(searchView);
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
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            return new ProductListItemSearchView(context);
        }
    }


    /**
     * Applies areResourcesShown to the screen. Resources mode appends the resources title, shows
     * the grid and category strip, collapses the search box to its icon and hides the product
     * list. Product mode restores the plain title and hides every resources view.
     */
    private void updateList() {
        if (this.areResourcesShown) {
            this.labCatalogTitle.setText(catalogTitle + " " + getString(R.string.stencil__catalog_resources_title));
            this.resourcesImageButton.setImageResource(R.drawable.ic_category_resources_on);
            this.searchView.setIconified(true);
            this.productsListSearchView.setVisibility(View.GONE);
            this.tvProductsNotFound.setVisibility(View.GONE);
            this.resourcesList.setVisibility(View.VISIBLE);
            this.categoriesLayout.setVisibility(View.VISIBLE);
            // The not-found label shows unless categories were loaded and the strip still has
            // children.
            if (this.areResourcesLoaded && this.categoriesLayout.getChildCount() > 0) {
                this.tvResourcesNotFound.setVisibility(View.GONE);
            } else {
                this.tvResourcesNotFound.setVisibility(View.VISIBLE);
            }
            // Shrinks the collapsed search box to wrap its content while the resources panel is
            // shown.
            this.searchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            this.labCatalogTitle.setText(catalogTitle);
            this.resourcesImageButton.setImageResource(R.drawable.ic_category_resources);
            this.productsListSearchView.setVisibility(View.VISIBLE);
            this.resourcesList.setVisibility(View.GONE);
            this.categoriesLayout.setVisibility(View.GONE);
            this.tvResourcesNotFound.setVisibility(View.GONE);
        }
    }



}
