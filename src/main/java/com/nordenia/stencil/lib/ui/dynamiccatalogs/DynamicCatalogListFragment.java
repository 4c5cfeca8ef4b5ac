/*
 * Shows the products of one catalog spread together with the current buyer's open carts, and lets
 * the user put a product into a cart by dragging it. Loader 0 fills the product list from a join
 * of products and the "Base" price list, and loader 1 rebuilds the row of cart views. A long press
 * records the row position in the adapter and starts a drag whose local state is the row view.
 * MyDragListener then calls putItem, which reads that position back from the adapter cursor and
 * fills the shared valuesCart and valuesTotal fields. Dropping on a cart view writes those values
 * straight away; dropping on the cart icon opens the create-cart dialog, whose newCart callback
 * writes them to the new cart.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.ItemCatalog;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.CartsView;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.ProductListItemView;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Host activity must be a Gallery, because openCart casts to it; the arguments bundle supplies the
 * catalog id and page.
 */
public class DynamicCatalogListFragment extends BaseFragment {
    public static final String EXTRA_CATALOG_ID = "catalogId";
    public static final String EXTRA_CATALOG_PAGE = "catalogPage";
    @Inject
    private DynamicCatalogService dynamicCatalogService;	
    @Inject
    private AuthenticatorService authenticatorService;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
	@Inject
	private Application application;
	
	private ProductsAdapter productsAdapter;
	private ListView productsListView;
	private LinearLayout cartsLinearLayout;
	
	private String catalogId;
	/**
	 * Page taken from the arguments; stays 0 when no arguments are given, so the spread 0 and 1 is
	 * loaded.
	 */
	private int catalogPage;

	private ImageView closeImage;
	private ImageView cartIcon;
	
	/**
	 * Read once in onViewCreated and passed to every product row, cart view and detail screen.
	 */
	private boolean hidePriceCatalog;

	private boolean addItem = false;
	
	/**
	 * Last cart-item row and cart total built by putItem, replaced on every call, including the
	 * hover checks made on drag enter; newCartListContentListener writes whatever they hold when a
	 * cart is created.
	 */
	private ContentValues valuesCart;
	private ContentValues valuesTotal;
	
	/**
	 * Appended to a product sku to form the asset id of its large image, e.g. sku "A100" looks up
	 * asset "A100-01".
	 */
	private static final String SUFIX_IMAGE_LARGE = "-01";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.stencil__activity_dynamiccatalog_catalog_list, container, false);

		
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		
        if (isTablet()) {
            // Tablets are shown in landscape
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } 
        
        
       
       LinearLayout clickLinearLayout = (LinearLayout) view.findViewById(R.id.stencil__dynamiccatalog_layout);
       
       // Swallow clicks so they do not reach the views underneath
       clickLinearLayout.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			return ;
		}
	});
		
    	// Without arguments catalogId stays null and catalogPage stays 0.
    	final Bundle args = getArguments();
    	if(args != null){
    		catalogId = args.getString(EXTRA_CATALOG_ID);
    		catalogPage = args.getInt(EXTRA_CATALOG_PAGE);
    	}
    	
    	closeImage = (ImageView) view.findViewById(R.id.stencil__dynamiccatalog_list_title_close_imageview);
    	closeImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	closeFragment();
			}
		});



		productsAdapter = new ProductsAdapter(getActivity(), null, 0);
		
		productsListView = (ListView) view.findViewById(R.id.stencil__dynamic_catalog_list);
		
		productsListView.setAdapter(productsAdapter);
        // Drag and drop needs API 11 (Honeycomb), so only newer devices get the drag gesture;
        // older ones get a confirmation dialog instead.
        if (Build.VERSION.SDK_INT > 10) {
            productsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	    @Override         
        	    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        	    public boolean onItemLongClick(AdapterView<?> arg0, View view,
        	            int pos, long arg3) {
         
        	    	// Must run before the drag starts, because putItem reads the product from the
        	    	// adapter cursor at this position when the drag reaches a cart.
        	    	productsAdapter.setClickedPos(pos);
        	    	// The clip data carries nothing; the drop targets only use the local state,
        	    	// which is the pressed row view.
        	    	ClipData data = ClipData.newPlainText("", "");
        	    	View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
        	    			view);
        	    	view.startDrag(data, shadowBuilder, view, 0);
        	    	view.setVisibility(View.VISIBLE);
        	    	return true;
        	    }
        	});
        } else {
        	 productsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						
						public boolean onItemLongClick(AdapterView<?> arg0, View view, int pos, long arg3) {
							
							 new AlertDialog.Builder(getActivity())
					               .setMessage("Agregar a carrito")
					               .setCancelable(false)
					               .setPositiveButton(R.string.stencil__ok, null)
					               .setNegativeButton(R.string.stencil__cancel, null)
					               .show();
							
							return true;
						}
					});
        }

        // The cart icon is also a drop target; as an ImageView it makes putItem create a new cart
        // instead of adding to an existing one.
        cartIcon = (ImageView) view.findViewById(R.id.stencil__dynamic_catalog_addcart_icon_list);
        cartIcon.setOnDragListener(new MyDragListener());
        cartIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A plain tap opens the create-cart dialog with no pending product, so no item is
				// inserted into the new cart.
				openCreateCart(false, authenticatorService.getDiscriminators(catalogId));
				
			}
		});
        
		cartsLinearLayout = (LinearLayout)view.findViewById(R.id.stencil__dynamic_catalog_carts_layout_list);  
		// Boolean.valueOf gives true only for the text "true" in any case; any other resource
		// value hides nothing.
		hidePriceCatalog =  Boolean.valueOf(application.getString(R.bool.HIDE_PRICE));

        
	}
	
	/**
	 * Binds product rows from the products loader cursor and remembers which row was long-pressed;
	 * clickedPos starts at -1 until the first long press.
	 */
	private class ProductsAdapter extends CursorAdapter {
		
		private int clickedPos = -1;
		
		public ProductsAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		@Override
		public void bindView(View view, Context arg1, Cursor cursor) {
			
			
			final ProductListItemView v = (ProductListItemView)view;
        	// Column positions follow ProductsQuery.PROJECTION: 3 name, 4 description, 5 sku, 6
        	// price, 7 image path, 8 discriminator; putItem reads the same indices.
        	final String name  = cursor.getString(3);
        	final String sku  = cursor.getString(5);
        	// The price is read as a double and turned into text, so a stored 5.5 shows as "5.5"
        	// and a missing price becomes "0.0".
        	final String price = String.valueOf(cursor.getDouble(6));
        	String path  = cursor.getString(7);
        	final String desc = cursor.getString(4);
        	final String discriminator = cursor.getString(8);
        	
        	// Runs one asset query per bound row to find the large image path; the result is ""
        	// when the asset is absent.
        	final String pathImage = getPathImageProduct(sku+SUFIX_IMAGE_LARGE);
        	
        	v.set(sku, name, price, path, hidePriceCatalog, discriminator);
        	v.setTag(cursor);
        	v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The detail screen gets the product both as an ItemCatalog parcelable under
					// the key "name" and as separate string extras.
					Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
					
					Bundle args = new Bundle();
					
					ItemCatalog item = new ItemCatalog();
					item.setNameItem(name);
					item.setSkuItem(sku);
					item.setPriceItem(price);
					item.setDiscItem(discriminator);
					item.setPathImageItem(pathImage);
					item.setDetailItem(desc);
					args.putParcelable("name", item);
					args.putString("sku", sku);
					args.putString("price", price);
					args.putString("discriminator", discriminator);
					args.putString("path", pathImage);
					args.putString("detail", desc);
					args.putBoolean("hidePrice", hidePriceCatalog);
					args.putString("catalogId", catalogId);
					
					
					intent.putExtras(args);
					startActivity(intent);
				}
			});
        	
        	v.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// Returning false leaves the long press unconsumed by the row view itself.
					return false;
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup arg2) {
			return new ProductListItemView(context);
		}

		public void setClickedPos(int pos) {
			clickedPos = pos;
		}

		public int getClickedPos() {
			return clickedPos;
		}

		
	}
	
	/**
	 * Shared by the cart icon and every cart view; the same instance type handles hover feedback
	 * and the drop.
	 */
	private class MyDragListener implements View.OnDragListener {
		

		@Override
		public boolean onDrag(View v, DragEvent event) {
	            // Local state is the row view passed to startDrag, so it is the same object for
	            // every target during one drag.
	            final View view = (View) event.getLocalState();
	            
	            // ACTION_DRAG_STARTED reaches every registered target, so the row is hidden once
	            // per target, and ACTION_DRAG_ENDED makes it visible again.
	            switch (event.getAction()) {
	                case DragEvent.ACTION_DRAG_STARTED:
	                    view.setVisibility(View.INVISIBLE);
	                    break;
	                case DragEvent.ACTION_DRAG_ENTERED:
	                	
	                	// Entering a target only checks validity with messageShow false; nothing
	                	// is written until the drop. An invalid cart turns red.
	                	if(!putItem(v, false)){
			                v.setBackgroundColor(Color.RED);
	                		addItem = false;
	                	}else{
	                    	v.setBackgroundResource(R.drawable.stencil__navbar_topbg);
	                    	addItem = true;
	                	}
	                    break;
	                case DragEvent.ACTION_DRAG_EXITED:
	                    v.setBackgroundResource(0);
	                	addItem = false;
	                    break;
	                case DragEvent.ACTION_DROP:
	    					putItem(v, true);
	                    break;
	                case DragEvent.ACTION_DRAG_ENDED:
		                v.setBackgroundColor(Color.TRANSPARENT);
	    				view.setVisibility(View.VISIBLE);
	                    break;
	                default:
	                    break;
	            }
	            
			// Returning true for every event, including ACTION_DRAG_STARTED, keeps this view
			// receiving the rest of the drag events.
			return true;
		}
		
	}
	
	// Returns whether the clicked product may go into the cart of v; with messageShow it is also added
	private boolean putItem(View v, boolean messageShow){
		boolean returnValue = false;
		ContentUriCarts contentUriCarts = new ContentUriCarts(getActivity());
    	final String cartId = (String) v.getTag(R.id.stencil__cart_id);
    	final String tag = (String) v.getTag(R.id.stencil__cart_name);
    	String cartTotal = (String) v.getTag(R.id.stencil__cart_amount);
    	
    	final Cursor cursor = productsAdapter.getCursor();
    	// Depends on clickedPos set by the long press; the cursor is the adapter's live cursor, so
    	// its position is moved here.
    	cursor.moveToPosition(productsAdapter.getClickedPos());
    	
    	String productPrice = String.valueOf(cursor.getDouble(6));
    	final String productName  = cursor.getString(3);
    	final String productSku  = cursor.getString(5);
    	final String productDescription  = cursor.getString(4);
    	final String productCatalog  = cursor.getString(1);
    	final String productCatalogPage  = cursor.getString(2);
    	String productImagePath  = cursor.getString(7);
    	final String buyerType = cursor.getString(8);
    	
    	if(productImagePath == null)
    			productImagePath = "";
    	

    	
    	// For the cart icon the new cart total is just the product price. For an existing cart it
    	// is the tagged cart amount plus the price, e.g. "20.00" plus 5.5 gives "25.50" through
    	// sum.
    	if(v instanceof ImageView){
    		if(productPrice == null)
    		   cartTotal = "0";
    		else
    		   cartTotal = productPrice;
    	} else {
        	if(productPrice == null)
        		productPrice = "0";
        	cartTotal = sum(cartTotal,productPrice);
    	}
    	
    	// Filled on every call so that newCartListContentListener can still insert this product
    	// after the create-cart dialog returns a new cart id.
    	valuesCart = new ContentValues();
    	valuesCart.put("drawable_path", productImagePath);
    	valuesCart.put("product_name", productName);
    	valuesCart.put("description", productDescription);
    	valuesCart.put("catalog_id", productCatalog);
    	valuesCart.put("catalog_page", productCatalogPage);
    	valuesCart.put("sku", productSku);
    	valuesCart.put("origin_price", productPrice);
    	valuesCart.put("unit_price", productPrice);
    	valuesCart.put("customs", "");
    	valuesCart.put("buyerType", buyerType);
    	valuesCart.put("uom", "USD");
    	
    	valuesTotal = new ContentValues();
    	valuesTotal.put("total", cartTotal);
    	
    	// On the icon a drop always opens the dialog in add-item mode, and a hover always counts
    	// as valid.
    	if(v instanceof ImageView){
			if(messageShow)
	        	openCreateCart(true, buyerType);
    		returnValue =  true;
    	} else {
        	
    		if(messageShow){

    			// The product is only added when the cart accepts its buyer type, the same check
    			// that colours the cart on hover.
    			if(contentUriCarts.isValidProductInCart(cartId,buyerType)){
    				final String[] PROJECTION = {"cart_items.quantity"};
    				final Cursor cursorItems = getActivity().getContentResolver().query(contentUriCarts.getCartItemsUri(),
    						PROJECTION, "cart_id=? AND sku=?", 
    						new String[]{cartId, productSku}, null);
    				// Quantity starts at 1; if the cart already has a row for this sku, it becomes
    				// the stored quantity plus one, e.g. 2 becomes 3. A stored value that is not
    				// an integer makes Integer.parseInt throw.
    				int quantity = 1;
    				if(cursorItems.moveToNext()){
    					String qty = cursorItems.getString(0);
    					quantity = Integer.parseInt(qty)+1;
    				}
    				
    				valuesCart.put("cart_id", cartId);
					valuesCart.put("quantity",String.valueOf(quantity));
    				
    				valuesTotal.put("cart_id", cartId);

    				// A quantity above 1 means the sku row already exists, so it is updated;
    				// otherwise a new row is inserted.
    				if(quantity > 1)
						   getActivity().getContentResolver().update(contentUriCarts.getCartItemsUri(), valuesCart,
								   "cart_id=? AND sku=?", new String[]{cartId, productSku});
					else 
						   getActivity().getContentResolver().insert(contentUriCarts.getCartItemsUri(), valuesCart);
		    		
    				contentUriCarts.update(valuesTotal,"cart_id=?", new String[]{cartId});
    				
    				// After the local write, every item in the cart is reset to its origin price
    				// and pushed to the service, and then the service recalculates the cart total
    				// from those items.
    				List<ProductItem> items = getCartItems(cartId);
    			    for (ProductItem productItem : items) {
    	            	productItem.price = productItem.originPrice;
    	            	dynamicCatalogService.updateCartItem(cartId, productItem.sku, productItem.originPrice, productItem.qty);
    	            }
    			    dynamicCatalogService.updateTotalCarts(cartId, items);
    			    
    				// Reloading the carts refreshes the totals shown in the cart views and their
    				// amount tags, which the next drop will sum from.
    				getLoaderManager().restartLoader(1, null, cartsLoaderCallback);
    			}
    		} else {
    			   returnValue = contentUriCarts.isValidProductInCart(cartId,buyerType);
    		}
    	}
    	return returnValue;
	}
	
	/**
	 * Builds one ProductItem per cart_items row of the given cart, using the CartItemsQuery column
	 * order, and closes the cursor afterwards.
	 */
	private List<ProductItem> getCartItems(String cartId){
		final StencilContentUri content = new StencilContentUri(getActivity());
		List<ProductItem> list = new ArrayList<ProductItem>();
		
		String selection = "cart_id=?";
		Cursor cursor = getActivity().getContentResolver().query(content.getCartItemsUri(), 
				CartItemsQuery.PROJECTION, selection, new String[]{cartId}, null);
        while (cursor.moveToNext()) {
        	
        	ProductItem item =  new ProductItem(cursor.getString(5),
					cursor.getString(1), cursor.getString(6), cursor.getString(3), 
					cursor.getString(4), cursor.getString(2),cursor.getString(7));
			list.add(item);
        }
        
		if (cursor != null)
			cursor.close();

		return list;
	}
	
	private String getPathImageProduct(final String sku){
		final StencilContentUri content = new StencilContentUri(getActivity());
		final String selection = "assetid=?";
		final Cursor cursor = getActivity().getContentResolver().query(
				content.getAssetUri(), AssetQuery.PROJECTION, selection, new String[]{sku}, null);
		
		String path = "";
        // If several assets share the id, the last row wins; with none, the result is "".
        while (cursor.moveToNext()) {
        	 path = cursor.getString(1);
        }
		
		return path;
	}
	
	/**
	 * Opens the cart detail over this fragment through the Gallery activity; the detail is given
	 * the listener so it can ask for the carts to reload.
	 */
	private void openCart(final String id, final String name, final String total){
		final CartFragment catalogFragment = new CartFragment();
		catalogFragment.setRefreshCartListContentListener(refreshCartsListListener);
		Bundle args = new Bundle();
		args.putString("cartId", id);
		args.putString("cartName", name);
		args.putString("total", total);
		args.putInt("type", 2);
		catalogFragment.setArguments(args);
		((Gallery) getActivity()).addFragment(catalogFragment);
	}
	
	private void closeFragment(){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		// Pops the top back stack entry at once, which removes this fragment when it is the top
		// entry.
		fm.popBackStackImmediate();
	}
	 
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader ids matter: 1 is the carts loader that putItem, refreshCartsListListener and
        // onStart restart.
        getLoaderManager().initLoader(0, null, productsLoaderCallback);
        getLoaderManager().initLoader(1, null, cartsLoaderCallback);
    }

    private LoaderManager.LoaderCallbacks<Cursor> productsLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        	StencilContentUri content = new StencilContentUri(getActivity());
            String selection = null;
            String[] selectionParams = null;
            Uri uri = null;
            
            // Load both pages of the spread the current page belongs to
            int newCatalogPage;
            // Spreads pair an even page with the next page and an odd page with the previous one,
            // e.g. page 4 loads 4 and 5, and page 7 loads 7 and 6.
            if (catalogPage % 2==0) 
            	newCatalogPage = catalogPage + 1;
            else  
            	newCatalogPage = catalogPage - 1;

            	// Only prices from the "Base" price list are joined, so a product appears once for
            	// each Base price row it has.
            	selection = "products.catalogId=? AND (products.catalogPage=? OR products.catalogPage=?) AND prices_lists.priceList=?";
                selectionParams = new String[]{ catalogId, String.valueOf(catalogPage), String.valueOf(newCatalogPage), "Base" };
            	uri = content.getProductPriceUri();
            
            return new CursorLoader(getActivity(), uri, ProductsQuery.PROJECTION, selection,
                    selectionParams, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        	productsAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        	productsAdapter.swapCursor(null);
        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> cartsLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        	// If the profile cannot be read, buyer stays "" and the query only matches carts
        	// stored with an empty buyer.
        	String buyer = "";
        	
        	try {
				Profile profile = mobileLibraryManager.getProfileService()
				        .getCurrentProfile();

				buyer = profile.subscriberId;
			} catch (LeapException e) {
				e.printStackTrace();
			}
        	
        	// Only order type 0 carts with sincronized 0 or 4 are listed, newest first.
        	String selection = "buyer=? AND type_order =? AND (sincronized=? OR (sincronized = 4 ))";
        	String sortOrder = "creation_date DESC";
            StencilContentUri content = new StencilContentUri(getActivity());
            
        	return new CursorLoader(getActivity(), 
        							content.getCartsUri(), 
        							CartsQuery.PROJECTION, selection,
        							new String[] { buyer, "0",String.valueOf(0)  },
                                    sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        	
        	// Every load rebuilds all cart views from scratch, so tags and listeners always match
        	// the latest totals.
        	cartsLinearLayout.removeAllViews();
        	
        	while(data.moveToNext()){
        		
        		final CartsView v = new CartsView(getActivity());
        		
        		final String cartId = data.getString(1);
        		final String name = data.getString(3);
           	    final String total = data.getString(4);
           	    final String buyerType = data.getString(5);
        		
        	    v.set(name, total, hidePriceCatalog,buyerType);
        	    // These tags are what putItem reads to find the target cart's id, name and current
        	    // amount.
        	    v.setTag(R.id.stencil__cart_id,cartId);
        	    v.setTag(R.id.stencil__cart_name, name);
        	    v.setTag(R.id.stencil__cart_amount, total);
        	    v.setTag(R.id.stencil__cart_buyer_type, buyerType);
        	    
        	    // Carts only become drop targets where drag and drop exists, matching the check in
        	    // onViewCreated.
        	    if(Build.VERSION.SDK_INT > 10){
            	    v.setOnDragListener(new MyDragListener());
        	    }
        	    
        	    v.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							openCart(cartId, name, total);
						}
					});
        	    
        	    cartsLinearLayout.addView(v);
        	}
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        	cartsLinearLayout.removeAllViews();
        }
    };
    

	RefreshCartListContentListener refreshCartsListListener = new RefreshCartListContentListener() {
		
		@Override
		public void refreshCartList() {
			getLoaderManager().restartLoader(1, null, cartsLoaderCallback);
		}
	};
	
	NewCartListContentListener newCartListContentListener = new NewCartListContentListener() {
		
		@Override
		public void newCart(final String cartId) {
			final ContentUriCarts content = new ContentUriCarts(getActivity());
			
			valuesCart.put("cart_id", cartId);
			valuesCart.put("quantity",String.valueOf(1));

			valuesTotal.put("cart_id", cartId);
			
		    getActivity().getContentResolver().insert(content.getCartItemsUri(), valuesCart);
		    
			content.update(valuesTotal,"cart_id=?", new String[]{cartId});
			
		}
	};
	
    private void openCreateCart(final boolean newCartForItem, final String buyerType){
    	final CreateCartDialogFragment shopCartDialogFragment = new CreateCartDialogFragment();
    	shopCartDialogFragment.setRefreshCartListContentListener(refreshCartsListListener);
    	// Only add-item mode passes the newCart listener; with null, creating a cart inserts no
    	// product.
    	if(newCartForItem)
    		shopCartDialogFragment.setNewCartListContentListener(newCartListContentListener);
    	else 
        	shopCartDialogFragment.setNewCartListContentListener(null);
      
    	Bundle args = new Bundle();
    	// Type 2 is passed to the dialog in the same way as openCart passes it to CartFragment.
    	args.putInt("type", 2);
    	args.putString("buyerType", buyerType);
    	shopCartDialogFragment.setArguments(args);
		showDialogOnTop(shopCartDialogFragment);
    }
	
    public interface RefreshCartListContentListener {
        public void refreshCartList();
    }
    
    public interface NewCartListContentListener  {
        public void newCart(final String cartId);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
		if(cartsLoaderCallback != null){
			// Reloads the carts each time the fragment starts, so carts changed elsewhere appear
			// when the user returns.
			getLoaderManager().restartLoader(1, null, cartsLoaderCallback);
		}
    	
    }
    
    private String sum(final String valueA, final String valueB){
       double valueAd = 0;
       double valueBd = 0;
       // Parsing uses '.' as the decimal separator whatever the locale, and output always uses
       // Locale.US, e.g. "10.5" and "2.25" give "12.75".
       DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
       otherSymbols.setDecimalSeparator('.');
   	   final DecimalFormat df = new DecimalFormat("0.#",otherSymbols);
    	
		try {
			// If valueA fails to parse, valueB is not parsed either and the sum is 0.00; if only
			// valueB fails, the result is valueA alone.
			valueAd = df.parse(valueA).doubleValue();
			valueBd = df.parse(valueB).doubleValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	
        return String.format(Locale.US, "%.2f",valueAd+valueBd);
    }
    
}
