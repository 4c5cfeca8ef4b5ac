/*
 * Lists the products of one catalog page and its facing page, next to a cart panel for adding
 * them. Catalog id and page come from the fragment arguments in onViewCreated, which also builds
 * the list adapter and a Cart, plus a Party linked both ways to it on tablets. Three loaders share
 * the fragment's LoaderManager: id 0 loads products through the callback below, while ids 1 and 2
 * load carts and parties through callbacks owned by the Cart. A row's add action comes back to
 * onAddItemCart, and cart changes come back to refreshCartList, which restarts loaders 1 and 2.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.Utils;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.ItemCatalog;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;

/**
 * This class displays a fragment that lets you view the products.
 *
 */

public class DialogCatalogListFragment extends BaseFragment implements View.OnClickListener,ProductsListAdapter.OnAddItemCartListener, DynamicCatalogListFragment.RefreshCartListContentListener {

	public static final String EXTRA_CATALOG_ID = "catalogId";

	/**
	 * Read with getInt, so a missing value gives page 0.
	 */
	public static final String EXTRA_CATALOG_PAGE = "catalogPage";

	@Inject
	private AuthenticatorService mAuthenticatorService;

	@Inject
	private DynamicCatalogService mDynamicCatalogService;

	@Inject
	private MobileLibraryManager mMobileLibraryManager;

	@Inject
	private Application mApplication;

	private ProductsListAdapter mProductsListAdapter;

	private String mCatalogId;

	/**
	 * Set in onViewCreated, which runs before onActivityCreated creates loader 0, so the query
	 * always sees the argument values.
	 */
	private int mCatalogPageIndex;

	/**
	 * Built only on tablets and left null on phones; refreshCartList relies on that null to skip
	 * the parties reload.
	 */
	private Party mParty;

	private Cart mCart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__dialog_catalog_list_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			mCatalogId = args.getString(EXTRA_CATALOG_ID);
			mCatalogPageIndex = args.getInt(EXTRA_CATALOG_PAGE);
		}
		// The price flag goes to both the adapter and the cart, so both hide or show prices
		// together.
		boolean mHidePriceCatalog = mApplication.getResources().getBoolean(R.bool.HIDE_PRICE);
		boolean hideDiscriminators = mApplication.getResources().getBoolean(R.bool.HIDE_DISC);


		ListView listProducts = view.findViewById(R.id.stencil__dynamic_catalog_list);
		mProductsListAdapter = new ProductsListAdapter(getActivity(), mHidePriceCatalog, hideDiscriminators,mCatalogId);

		ImageView imgCloseProducts = (ImageView) view.findViewById(R.id.stencil_img_close_fragment);
		imgCloseProducts.setOnClickListener(this);

		// Tablets get a Party and a Cart that hold references to each other in separate
		// containers, while phones get one stand-alone Cart in the relative container.
		if (isTablet()) {
			ImageView imgNewCart = (ImageView) view.findViewById(R.id.stencil__img_add_cart);
			imgNewCart.setOnClickListener(this);

			RelativeLayout relativeContainer = view.findViewById(R.id.stencil__relative_container);
			mParty = new Party(getContext(), relativeContainer);

			LinearLayout mLinearCartsProducts = (LinearLayout) view.findViewById(R.id.stencil__linear_carts_products);
			mCart = new Cart(getActivity(), mLinearCartsProducts);

			mParty.setRefreshCartsListListener(this);
			mParty.setCart(mCart);
			mCart.setParty(mParty);
			mCart.setTypeCatalog(1);

		} else {
			RelativeLayout relativeContainer = view.findViewById(R.id.stencil__relative_container);
			mCart = new Cart(getActivity(), relativeContainer, isTablet());
			mCart.setStandAlone(true);
			mCart.setTypeCatalog(1);
		}

		// Settings shared by both layouts, applied after either branch has created mCart.
		mCart.setHidePriceCatalog(mHidePriceCatalog);
		mCart.setMobileLibraryManager(mMobileLibraryManager);
		mCart.setDynamicCatalogService(mDynamicCatalogService);
		mCart.setRefreshCartsListListener(this);
		mCart.setBaseFragment(this);
		mCart.setShowActionBar(false);

		// Gives the adapter the cart and this listener, so add actions in rows reach
		// onAddItemCart.
		mProductsListAdapter.setCart(mCart);
		mProductsListAdapter.setOnAddItemCartListener(this);

		listProducts.setAdapter(mProductsListAdapter);

	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, getProductsLoaderCallback);
		// A saved party's id is passed to the cart before the carts loader is created, so the
		// first carts query can use it.
		if (getActivity() != null && CartPreferences.getPartyHasBeenSaved(getActivity())) {
			String partyId = CartPreferences.getPartyId(getActivity());
			mCart.setPartyId(partyId);
		}
		if (mCart != null) {
			getLoaderManager().initLoader(1, null, mCart.getCartsLoaderCallback);
			getLoaderManager().initLoader(2, null, mCart.getPartiesLoaderCallback);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// initLoader with an id that already exists keeps that loader, so repeating these calls
		// here does not start a second products query.
		getLoaderManager().initLoader(0, null, getProductsLoaderCallback);
		if (getActivity() != null && CartPreferences.getPartyHasBeenSaved(getActivity())) {
			String partyId = CartPreferences.getPartyId(getActivity());
			mCart.setPartyId(partyId);
		}
		// With no saved party, loader 1 is restarted so carts are queried again on each start.
		// With a saved party, the flag is cleared instead, so its id is applied only once.
		if (!CartPreferences.getPartyHasBeenSaved(getActivity())) {
			if (mCart.getCartsLoaderCallback != null) {
				getLoaderManager().restartLoader(1, null, mCart.getCartsLoaderCallback);
				getLoaderManager().initLoader(2, null, mCart.getPartiesLoaderCallback);
			}
		} else {
			CartPreferences.setPartyHasBeenSaved(getActivity(), false);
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
		// The add-cart button only gets a listener on tablets, so its branch only runs there.
		int id = v.getId();
		if (id == R.id.stencil_img_close_fragment) {
			Utils.closeFragment(getActivity());
		} else if (id == R.id.stencil__img_add_cart) {
			// Opens cart creation with this catalog's discriminators and no item.
			mCart.openCreateCart(false, mAuthenticatorService.getDiscriminators(mCatalogId), null);
		}
	}

	@Override
	public void refreshCartList() {
		// Marks the cart for refresh before loader 1 restarts, then reloads parties only when a
		// Party exists.
		mCart.setRefreshCart(true);
		getLoaderManager().restartLoader(1, null, mCart.getCartsLoaderCallback);
		if (mParty != null) {
			getLoaderManager().restartLoader(2, null, mCart.getPartiesLoaderCallback);
		}
	}

	@Override
	public void onAddItemCart(Cursor cursor, int position) {
			// If the cursor cannot move to the row, the tap does nothing.
			if (cursor.moveToPosition(position)) {
			// With a selected cart the row is added and carts are reloaded. Without one, cart
			// creation opens with the item built from the row and that item's discriminator.
			if (mCart.hasCartSelected()) {
				mCart.addItemCart(cursor);
				getLoaderManager().restartLoader(1, null, mCart.getCartsLoaderCallback);
			} else {
				ItemCatalog itemCatalog = ItemCatalog.initWithAttributesByCursor(cursor);
				mCart.openCreateCart(true, itemCatalog.getDiscItem(), itemCatalog);
			}
		}
	}

	private LoaderManager.LoaderCallbacks<Cursor> getProductsLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			StencilContentUri content = new StencilContentUri(getActivity());

			// Load the current page together with its facing page (pages come in pairs)
			int newCatalogPage;
			// Pages come in pairs, even with the next odd one: page 4 gives 5, page 5 gives 4, and
			// page 0 gives 1.
			if (mCatalogPageIndex%2==0) {
				newCatalogPage = mCatalogPageIndex+1;
			} else {
				newCatalogPage = mCatalogPageIndex-1;
			}

			// Rows must belong to the catalog, be on either page of the pair, and use the price
			// list given last in the arguments.
			String selection = "products.catalogId=? AND (products.catalogPage=? OR products.catalogPage=?) AND prices_lists.priceList=?";

			return new CursorLoader(getActivity(),
					content.getProductPriceUri(),
					ProductsQuery.PROJECTION,
					selection,
					new String[] {mCatalogId, String.valueOf(mCatalogPageIndex), String.valueOf(newCatalogPage), "Base"},
					null);
		}

		@Override 
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// The finished cursor replaces the adapter's data so the list shows the new rows.
			mProductsListAdapter.swapCursor(data);
		}

		@Override 
		public void onLoaderReset(Loader<Cursor> loader) {
			// The adapter lets go of its cursor when the loader resets, so the list no longer
			// reads from that data.
			mProductsListAdapter.swapCursor(null);
		}
	};
}
