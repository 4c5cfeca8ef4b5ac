/*
 * Shows one catalog product in a dialog-style screen and lets the user add it to a cart or browse
 * resource files attached to it. onCreate reads the product and flags from the launching intent's
 * extras, fills the title, SKU, description, buyer types, price and image, and wires the
 * add-to-cart label and close button. When the "bookresources" extra is set, onStart starts a
 * categories loader and a resources loader. Each loaded category becomes a clickable label:
 * clicking it sets currentCategory, restarts the resources loader for that category, and redraws
 * the labels so only the selected one is highlighted.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.partyplanning.core.checkout.CartUtils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.authenticator.UnlockActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.ItemCatalog;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders.ResourcesCategoriesLoader;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders.ResourcesLoader;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.resource.Helper;
import com.nordenia.stencil.lib.ui.resource.ResourceItemAdapter;
import com.nordenia.stencil.lib.ui.resource.ResourceType;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;
import com.nordenia.stencil.lib.ui.widget.TwoWayAdapterView;
import com.nordenia.stencil.lib.ui.widget.TwoWayGridView;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class ProductDetailActivity extends BaseFragmentActivity implements
		TwoWayAdapterView.OnItemClickListener, View.OnClickListener {
	
	public static final String NAME = "name";
	public static final String CATALOG_ID = "catalogId";
	public static final String CART_ID = "catalogId";
	public static final String PRICE = "price";
	public static final String PATH = "path";
	public static final String HIDEPRICE = "hidePrice";
	public static final String DETAIL = "detail";
	public static final String SKU = "sku";
	public static final String DISCRIMINATOR = "discriminator";
	/**
	 * Used when the add-to-cart flow creates a new cart: the item is added to that cart and the
	 * screen closes.
	 */
	DynamicCatalogListFragment.NewCartListContentListener newCartWithItemListener = new DynamicCatalogListFragment.NewCartListContentListener() {
		
		@Override
		public void newCart(String cart) {
			mCartUtils.addItemNewCart(cart, itemCatalog);
			ProductDetailActivity.this.finish();
		}
	};
	
    private LinearLayout linearBuyerType;
	private String catalogId;
	private ItemCatalog itemCatalog;
	private CartUtils mCartUtils;
	
	@Inject
	private ResourcesService resourceService;
	@Inject
	private TTAHelper ttaService;
	private ImageView thumbnail;
	private TwoWayGridView resourcesList;
	private TextView title, mLabAddTo;
	private TextView price,sku,totalCents;
    private TextView detail;
    private TextView cents;
    private ImageView close;

	private LinearLayout categoriesLayout;
	private ResourceItemAdapter catGridAdapter;
	private ImageFetcherUsingThumbnailGenerator imageFetcher;
	private boolean hasResources;
	private String currentCategory;
	private View resLinearLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tablets are held in landscape, turning with the sensor between its two sides; other
		// devices follow the sensor in every orientation.
		setRequestedOrientation(isTablet() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		setContentView(R.layout.stencil__detail_dialog);
		close = (ImageView)findViewById(R.id.img_product_detail_close);
		title = (TextView) findViewById(R.id.stencil__dynamic_catalog_detail_title);
		thumbnail = (ImageView) findViewById(R.id.stencil__dynamic_catalog_detail_image);
		totalCents = (TextView) findViewById(R.id.textViewPriceViewCurrencySymbol);
		price = (TextView) findViewById(R.id.textViewPriceViewPrice);
		cents = (TextView)findViewById(R.id.textViewPriceViewCents);
		detail = (TextView) findViewById(R.id.stencil__dynamic_catalog_detail_desc);
		sku = (TextView) findViewById(R.id.stencil__dynamic_catalog_detail_sku);
		linearBuyerType = (LinearLayout)findViewById(R.id.stencil__dynamic_catalog_buyer_type);
		categoriesLayout = (LinearLayout) findViewById(R.id.stencil__dynamic_catalog_resources_categories);
		resourcesList = (TwoWayGridView) findViewById(R.id.stencil__dynamic_catalog_list_resources);
		mLabAddTo = (TextView)findViewById(R.id.stencil__lab_add_to);
		Bundle args = getIntent().getExtras();
		// The product travels as a parcelable stored under the NAME key, not as separate fields.
		itemCatalog = (ItemCatalog) args.getParcelable(NAME);
		catalogId = args.getString(CATALOG_ID);
		// getBoolean returns false when the extra is absent, so the price is shown unless the
		// caller asks to hide it.
		boolean hidePrice = args.getBoolean(HIDEPRICE);
		// Resource browsing is opt-in; when this is false the adapter, image fetcher and loaders
		// are never set up, and onStart skips them.
		hasResources = args.getBoolean("bookresources", false);
		mCartUtils = new CartUtils(this);
		// Registers the listener before any click can start the new-cart flow.
		mCartUtils.setNewCartWithItemListener(newCartWithItemListener);

		if (itemCatalog != null) {
			// The first part returned goes to the price view and the second to the cents view.
			String numbers[] = NumberUtils.getDecimalNumberParts(itemCatalog.getPriceItem());
			String normal = numbers[0];
			String decimal = numbers[1];
			title.setText(itemCatalog.getNameItem());
			detail.setText(itemCatalog.getDetailItem());
			sku.setText(itemCatalog.getSkuItem());
			// Buyer type badges are only filled when the item carries a discriminator.
			if ( itemCatalog.getDiscItem() != null){
				CustomerTypes.fillBuyerTypeLinearlayout(linearBuyerType, itemCatalog.getDiscItem());
			}
			if(hidePrice){
				totalCents.setVisibility(View.GONE);
				price.setVisibility(View.GONE);
				cents.setVisibility(View.GONE);
			} else {
				totalCents.setVisibility(View.VISIBLE);
				price.setVisibility(View.VISIBLE);
				cents.setVisibility(View.VISIBLE);
				price.setText(normal);
				cents.setText(decimal);
			}

			String pathImage = itemCatalog.getPathImageItem();
			// With no stored image path, the path is looked up from the asset table by SKU.
			if (pathImage==null||pathImage.length()<1){
				pathImage = getPathImageProduct(itemCatalog.getSkuItem());
			}

			if (null != pathImage) {

				File imgFile = new File(pathImage);
				// The image is only decoded when the file is actually present on disk; otherwise
				// the layout's default image stays.
				if (imgFile.exists()) {
					thumbnail.setImageDrawable(null);
					Bitmap myBitmap = BitmapFactory.decodeFile(imgFile
							.getAbsolutePath());
					thumbnail.setImageBitmap(myBitmap);

				}

			}

			// With a cart already chosen, the label names that cart, filled in from the cart row
			// looked up by id.
			if (itemCatalog.getCartId() != null) {
				ContentUriCarts uri = new ContentUriCarts(this);
				CartItem cart = uri.getCartItemById(itemCatalog.getCartId());
				String nameLabAdd = String.format(Locale.getDefault(),getString(R.string.stencil__detail_item_add), cart.getName());
				mLabAddTo.setText(nameLabAdd);
			}
			// Clicks on the label go to onClick(View), which either starts a new cart or adds to
			// the existing one.
			mLabAddTo.setOnClickListener(this);
			close.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ProductDetailActivity.this.finish();
					
				}
			});
			if (hasResources) {
				resLinearLayout = findViewById(R.id.stencil__dynamic_catalog_resources_layout);
				imageFetcher = Helper.createImageFetcher(this,
						getSupportFragmentManager(),
						ResourceType.DOCUMENT_AND_VIDEO);
				catGridAdapter = new ResourceItemAdapter(this, imageFetcher);
				// On tablets the resource grid draws its cells on a white background.
				if(isTablet())
					catGridAdapter.isWhiteBG = true;
				resourcesList.setAdapter(catGridAdapter);
				resourcesList.setOnItemClickListener(this);
			}
		}

	}

	// Looks up the large image ("-01" asset) of a product by its SKU, ignoring any "#" suffix
	private String getPathImageProduct(String sku) {
		StencilContentUri uri = new StencilContentUri(this);
		String selection = "assetid=?";
		if (sku.contains("#")){
			sku = sku.substring(0,sku.indexOf("#"));
		}
		// For example SKU "AB12#3" is cut to "AB12" and the query asks for asset id "AB12-01".
		String[] args = new String[] { sku + "-01" };
		Cursor cursor = getContentResolver().query(uri.getAssetUri(),
				AssetQuery.PROJECTION, selection, args, null);
		String pathImg = "";
		// Every matching row is read, so the last one wins; with no match the empty string is
		// returned.
		while (cursor.moveToNext()) {
			pathImg = cursor.getString(1);
		}
		cursor.close();
		return pathImg;
	}

	/**
	 * Loads the resources of the current category, restricted by the selection to this catalog and
	 * this product's SKU.
	 */
	private LoaderManager.LoaderCallbacks<List<Resource>> resourcesLoader = new LoaderManager.LoaderCallbacks<List<Resource>>() {

		@Override
		public Loader<List<Resource>> onCreateLoader(int id, Bundle args) {
			String selection = "products.catalogId=? AND products.sku=?";
			AsyncTaskLoader<List<Resource>> cl = new ResourcesLoader(
					ProductDetailActivity.this, currentCategory,
					resourceService, selection, new String[] { catalogId, itemCatalog.getSkuItem() });
			// Content changes are delivered at most once every 100 ms.
			cl.setUpdateThrottle(100);
			return cl;
		}

		@Override
		public void onLoadFinished(Loader<List<Resource>> loader,
				List<Resource> data) {
			// Hands the new list to the grid; on reset the grid is emptied with null.
			catGridAdapter.swap(data);
		}

		@Override
		public void onLoaderReset(Loader<List<Resource>> loader) {
			catGridAdapter.swap(null);
		}
	};

	/**
	 * Loads the resource category names for this catalog and SKU, then turns them into a row of
	 * clickable labels.
	 */
	private LoaderManager.LoaderCallbacks<List<String>> categoriesLoader = new LoaderManager.LoaderCallbacks<List<String>>() {

		@Override
		public Loader<List<String>> onCreateLoader(int id, Bundle args) {
			AsyncTaskLoader<List<String>> cl = new ResourcesCategoriesLoader(
					ProductDetailActivity.this, resourceService, catalogId, itemCatalog.getSkuItem());
			cl.setUpdateThrottle(100);
			return cl;
		}

		@Override
		public void onLoadFinished(Loader<List<String>> loader,
				List<String> categories) {
			// Clears labels from an earlier delivery so categories are not added twice.
			categoriesLayout.removeAllViews();
			for (final String category : categories) {
				CategoryTextView child = new CategoryTextView(
						ProductDetailActivity.this);
				child.setText(category);
				child.setPadding(10, 10, 40, 10);
				child.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The category is captured per label, so each click selects its own
						// category before the resources loader is restarted.
						currentCategory = category;

						getSupportLoaderManager().restartLoader(1, null,
								resourcesLoader);

						// Labels pick their colour in onDraw, so they must be redrawn after
						// currentCategory changes.
						parseLayoutEntity(categoriesLayout);
					}
				});
				categoriesLayout.addView(child);
			}

			// Selects the first category automatically and only then reveals the resource section;
			// with no categories the section keeps its layout visibility.
			if (categoriesLayout.getChildCount() > 0) {
				categoriesLayout.getChildAt(0).performClick();
				resLinearLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onLoaderReset(Loader<List<String>> loader) {

		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		mobileLibraryManager.trackActivityStart(this);

		if (hasResources) {

			// Loader 0 lists the categories and loader 1 the resources; once a category has been
			// chosen, a later onStart leaves the existing loaders alone.
			if (currentCategory == null) {
				getSupportLoaderManager().initLoader(0, null,
						categoriesLoader);
				// Loader 1 first runs with currentCategory still unset; category clicks later
				// restart it with a real category.
				getSupportLoaderManager().initLoader(1, null, resourcesLoader);
			}

		}

	}

	// Redraws every category label so the selected one gets its highlight colour
	private void parseLayoutEntity(Object le) {
		// Walks the layout tree recursively; views that are neither labels nor LinearLayouts are
		// ignored.
		if (le instanceof LinearLayout) {
			int childcount = ((LinearLayout) le).getChildCount();
			for (int i = 0; i < childcount; i++) {
				View v = ((LinearLayout) le).getChildAt(i);

				if (v instanceof CategoryTextView) {
					// postInvalidate queues a redraw, which makes each label recompute its colour
					// in onDraw.
					v.postInvalidate();
				} else {
					parseLayoutEntity(v);
				}
			}
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(this);
	}

	@Override
	public void onItemClick(TwoWayAdapterView<?> parent, View v, int position,
			long id) {

		final Resource res = (Resource) parent.getItemAtPosition(position);
		
		// Both log events are sent only when the file was actually opened.
		boolean isOpen = Utils.openFile(this,res.getContent().contentPath, this.ttaService,res);
		
		if(isOpen){
			ttaService.sendLog("ViewContent", res.getType().toString() ,  res.getContent().assetname, "",res.getFilePath(), "");
			ttaService.sendLog("UseFeature", "Resource", res.getContent().assetname, "action=thumbnails;", "", "");
		}
	}

	/**
	 * The colour is chosen at draw time from the outer activity's currentCategory: blue for the
	 * label whose text matches it, grey for all others.
	 */
	class CategoryTextView extends TextView {
		public CategoryTextView(Context context) {
			super(context);
			setTextAppearance(context,
					R.style.Stencil_AssociatedResourceCategory_TextView);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (currentCategory.equals(getText().toString())) {
				setTextColor(getResources().getColor(
						R.color.stencil__blue));
			} else {
				setTextColor(getResources().getColor(R.color.stencil__grey));

			}

			super.onDraw(canvas);
		}
	}

	@Override
	public void onClick(View v) {
		// Without a cart the new-cart dialog is shown and the screen stays open until
		// newCartWithItemListener adds the item; with a cart the item is added straight away and
		// the screen closes.
		if (itemCatalog.getCartId() == null) {
			showDialogOnTop(mCartUtils.newCartWithItem(itemCatalog.getPartyId(), itemCatalog.getDiscItem()));
		} else {
			mCartUtils.addItemCart(itemCatalog);
			this.finish();
		}

	}

	@Override
	public void lockApp() {
		super.lockApp();
		System.out.println("@@@CLoseApp-MainActivity");
		// Anonymous users get no unlock screen; others are sent to one flagged with
		// SessionExpired.
		if (!isUserAnonymous()){
			// An unlock activity named in the app's metadata is preferred, with UnlockActivity as
			// the fallback.
			Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.UnlockActivity");
			if (intent == null) {
				intent = new Intent(this, UnlockActivity.class);
			}
			intent.putExtra("SessionExpired", true);
			startActivity(intent);
		}
		
        }
}
