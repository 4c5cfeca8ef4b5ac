/*
 * Shows the lines of one stored cart, lets the user raise or lower quantities when the cart's
 * synchronized bit is clear, and hands the cart on to checkout, a send-cart screen or a
 * product-ordering flow. onViewCreated reads the cart id and display values from the arguments,
 * loads the rows through the content resolver into the items field and the adapter, then
 * notifyChange recomputes count and subtotal. Each quantity change in the adapter writes the row
 * and the cart total to the provider, reloads everything and tells an outside listener. onResume
 * redraws the action bar, whose buttons depend on the synchronized bit and the cart type, and
 * onDestroyView puts back any bar the Cash&Carry branch replaced.
 */
package com.nordenia.networkbuilder.ui.order;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.ui.cashcarry.order.OrderDetailInfo;
import com.nordenia.networkbuilder.ui.cashcarry.order.PrivateOrderInfoFragment;
import com.nordenia.partyplanning.core.checkout.CheckOutCartFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.Cart;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogListFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.SendCartFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Lists the items of an order cart.
 */
public class OrdersItemFragment extends BaseFragment {
	/**
	 * Application
	 */
	@Inject
	private Application application;
	/**
	 * Action bar current view
	 */
	private View currentActionBarView;
	/**
	 * Action bar Cash&Carry view
	 */
	private View ccActionBarView;
	/** Cart id */
	private long cartId;
	/** Cart type */
	private int cardType;
	/** Cart name */
	private String cartName;
	/** Cart total */
	private String cartTotal;
	/** Total items */
	private int totalItems;
	/** Member type */
	private String memeberType;
	/** Adapter for display */
	private OrderItemsAdapter adapter;
	/** Items list */
	private List<CartItem> items;
	/** Hide price catalog flag */
	private Boolean hidePriceCatalog;
	/** Synchronized */
	private int syncronized;
	/** List view */
	private ListView orderItemsList;
	/** Price TextView */
	private TextView priceTv;
	/** Price title */
	private TextView priceTvTitle;
	/** Cents price TextView */
	private TextView centsTv;
	/** Cart Item Quantity Total */
	private TextView totalItemsTv;
    /**
     * Catalog Service.
     */
    @Inject
    private CatalogsService catalogsService;
    /**
     * Common Module Manager
     */
    @Inject
    private CommonsService commonModuleManager;
	/**
	 * Listener for refresh cart actions
	 */
	private DynamicCatalogFragment.RefreshCartContentListener refreshContentListener;
	/**
	 * Listener for refresh actions
	 */
	CartFragment.RefreshCartsListener refreshCartListener = new CartFragment.RefreshCartsListener() {
		// Handed to CartFragment.openCart; when that screen reports a change, the rows and totals
		// here are re-read from the provider.
		@Override
		public void refreshCartList() {
			refreshTotal();
		}
	};
	/**
	 * Listener for refresh actions.
	 */
	DynamicCatalogListFragment.RefreshCartListContentListener refreshCartsListener= new DynamicCatalogListFragment.RefreshCartListContentListener() {
		// Handed to Cart.openCart in the party-planning branch; it re-reads rows and totals in the
		// same way as the listener above.
		@Override
		public void refreshCartList() {
			refreshTotal();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent so it stays detached until drawActionBar installs it as the
		// custom bar for carts of type 1.
		ccActionBarView = inflater.inflate(R.layout.cashcarry__order_view_actionbar, null, false);
		return inflater.inflate(R.layout.stencil__view_listorder_itemlist, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Boolean.valueOf gives true only for the text "true" in any case; any other text,
		// including null, leaves prices shown.
		hidePriceCatalog = Boolean.valueOf(application.getString(R.bool.HIDE_PRICE));
		Bundle args = getArguments();
		// Without arguments every cart field keeps its default, so cartId is 0 and the query below
		// matches rows of cart 0.
		if (args != null) {
			cartId = args.getLong("cartId");
			cartName = args.getString("cartName");
		    cartTotal = args.getString("total");
		    totalItems = args.getInt("totalItems");
		    memeberType = args.getString("MemberType");
			cardType = args.getInt("cartType");
			syncronized = args.getInt("sincronized");
		}

		// The list passed to the adapter is this first load; later reloads replace the field and
		// refill the adapter through clear and addAll.
		items = getOrderItems(cartId);
		adapter = new OrderItemsAdapter(getActivity(), R.layout.stencil__view_listorder_itemlist_item, items);

		//get the ListView and attach the adapter
		orderItemsList = (ListView)view.findViewById(R.id.stencil__view_listorder_item_list);
		orderItemsList.setAdapter(adapter);

		priceTvTitle = (TextView) view.findViewById(R.id.textViewPriceViewCurrencySymbol);
		priceTv = (TextView) view.findViewById(R.id.textViewPriceViewPrice);
		centsTv = (TextView) view.findViewById(R.id.textViewPriceViewCents);

		// The header price comes from the cartTotal argument at first; notifyChange below
		// overwrites the text with the total read from the provider.
		String[] numberParts = NumberUtils.getDecimalNumberParts(cartTotal);
		String priceValue = numberParts[0];
		String centsValue = numberParts[1];

		// Hiding uses INVISIBLE rather than GONE, so the price area keeps its space in the layout.
		if(hidePriceCatalog){
			priceTvTitle.setVisibility(View.INVISIBLE);
			priceTv.setVisibility(View.INVISIBLE);
			centsTv.setVisibility(View.INVISIBLE);
		}else{				
			priceTvTitle.setVisibility(View.VISIBLE);
			priceTv.setVisibility(View.VISIBLE);
			centsTv.setVisibility(View.VISIBLE);
			priceTv.setText(priceValue);
			centsTv.setText(centsValue);
		}
		
		totalItemsTv = (TextView) view.findViewById(R.id.stencil__view_listorder_item_totalitems_textview);
		// Padded to two digits, e.g. 3 shows as "03"; refreshTotal later writes the count without
		// padding.
		totalItemsTv.setText(String.format("%02d", totalItems));

		// Reloads the rows and recomputes totals so the header matches the provider rather than
		// the passed arguments.
		notifyChange();

	}

    @Override
    public void onDestroyView() {
        // currentActionBarView is set only in the type-1 branch of drawActionBar, just before the
        // Cash&Carry bar replaces it; other carts restore nothing.
        if (currentActionBarView != null) {
            ActionBarCustomizationUtil.showCustomActionBar(getActivity(),
            		currentActionBarView);
        }
        super.onDestroyView();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Redrawn on every resume because screens opened from here change or hide the shared
        // custom action bar.
        drawActionBar();
    }
    
    /**
     * Go back to the previous fragment.
     */
    private void backFragment() {
		// Pops at once, so the previous fragment is shown before this method returns.
		getActivity().getSupportFragmentManager().popBackStackImmediate();
    }
    
    /**
     * Continue with the order: checkout, send cart or the order flow.
     */
    private void sendOrder() {
		// Without a reachable network nothing is sent and only the no-connection dialog appears.
		if (DeviceConnection.networkReachable()) {
			FragmentActivity ctx = getActivity();
			FragmentManager fm = ctx.getSupportFragmentManager();
			//Validar si es para NB o ir a Send cart
			boolean hasNB = getResources().getBoolean(R.bool.hasNetworkbuilder);
			boolean hasPP = getResources().getBoolean(R.bool.partyPlanning);
			
			// The party-planning flag wins: when it is set, checkout runs whatever the
			// network-builder flag says.
			if (hasPP) {
				checkoutCart();
			} else if (!hasNB){
				// The "TO_NB" flag in the "Session" preferences records which path was taken; the
				// send-cart path stores false and the network-builder path stores true.
				ctx.getSharedPreferences("Session",
						Context.MODE_PRIVATE).edit().putBoolean("TO_NB", false).commit();
				SendCartFragment sendCartFragment = new SendCartFragment();
				Bundle bundle = new Bundle();
				bundle.putString("cartId", cartId+"");
				// Carts of type 1 are sent with fromCatalogs false, all others with true.
				bundle.putBoolean("fromCatalogs", cardType != 1);
				sendCartFragment.setArguments(bundle);

				// Added over the current content and put on the back stack, so back returns to
				// this list.
				fm.beginTransaction()
				.add(R.id.content_frame, sendCartFragment)
				.addToBackStack(null)
				.commit();
				
			} else {
				// The cart is serialized both into the "TO_NB_DATA" preference and into the
				// navigation manager, so the next screens can read it from either.
				String goNbCheckinData = getJsonItems();
				ctx.getSharedPreferences("Session",
						Context.MODE_PRIVATE).edit().putBoolean("TO_NB", true).commit();
				ctx.getSharedPreferences("Session",
						Context.MODE_PRIVATE).edit().putString("TO_NB_DATA", goNbCheckinData).commit();
				Bundle extra = new Bundle();
                MyOrderNavegationManager enm = new MyOrderNavegationManager(ctx);


                enm.setJsonData(goNbCheckinData);
                Class<?> fragmentClassName;
                Fragment fragment;
				try {
					String products_fragment_class = null;
					// Scans the configured order fragments for the first class name ending in
					// "ProductsFragment"; if none matches, the variable keeps the last entry
					// scanned.
					String [] order_fragments = getResources().getStringArray(R.array.myorder_fragments);
					
					for (int i=0;i<order_fragments.length;i++){
						products_fragment_class=order_fragments[i];
						if (products_fragment_class.endsWith("ProductsFragment"))
							break;
					}
					// An empty cart or an empty array starts no fragment; a class that cannot be
					// found, created or accessed, or a JSONException, is only printed and also
					// starts nothing.
					if ((products_fragment_class!=null) && (items.size()>0)){
						fragmentClassName = Class.forName(products_fragment_class);
						fragment = (Fragment) fragmentClassName.newInstance();
   				    // The navigation manager may return a different fragment from the one passed
   				    // in, and that returned one receives the member type and cart type.
   				    fragment = enm.next(fragment);
   				    extra.putString("MemberType", memeberType);
   				    extra.putInt("cartType", cardType);
					fragment.setArguments(extra);
					((MainActivity)getActivity()).addFragment(fragment);
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (java.lang.InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}			
			}
		} else {
			// Reached only when the network check fails.
			showDialog();
		}
	}

    /**
     * Opens the checkout screen for this cart when settings are stored and the donation rule is
     * met, otherwise shows a data-download message.
     */
    private void checkoutCart() {
    	
		List<Setting> settings = commonModuleManager.getSettings();
		boolean donationsRequired = getResources().getBoolean(R.bool.PP_DONATIONS_REQUIRED);
		String donationsCatalogId = catalogsService.getDonationsCatalogId();
		boolean hasDonations = containsProductInCatalog(donationsCatalogId);
		
		// Proceeds when settings are present and either donations are not required or the
		// donations catalog has at least one product; e.g. required with no donation products
		// shows the dialog.
		if ((settings.size() > 0) && (donationsRequired && hasDonations || !donationsRequired)){
	    	ContentUriCarts content = new ContentUriCarts(getActivity());
	    	String selection = "cart_id=?";
	    	Cursor cursor = content.query(CartsQuery.PROJECTION, selection, 
	    			new String[] {String.valueOf(cartId)}, null);
	    	
	    	// Assumes the cart row exists; column 9 of CartsQuery.PROJECTION holds the cart's
	    	// extra data, passed on unchanged to checkout.
	    	cursor.moveToFirst();
	    	String extraData = cursor.getString(9);
	    	cursor.close();

			Bundle extras = new Bundle();
	    	extras.putString("extraData", extraData);
	    	extras.putBoolean("extraBar", true);
	    	extras.putBoolean("extraFromCatalog",false);
	    	CheckOutCartFragment.viewCheckOutCart(getFragmentManager(), extras);
	
	    	// The action bar is hidden while checkout is shown; addBackStack brings it back once
	    	// the back stack returns to one entry.
	    	showActionBar(false);
	    	addBackStack();
		}else{
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, null, 
					getString(R.string.stencil__data_download), getString(android.R.string.ok), null);
			showDialogOnTop(dialog);
		}
    }

	/**
	 * Returns true when the product-price query finds any product in the given catalog; a null
	 * catalog id returns false without a query.
	 */
	private boolean containsProductInCatalog(String donationsCatalogId) {
		boolean result = false;
		if (donationsCatalogId != null) {
			StencilContentUri content = new StencilContentUri(getActivity());
			String selection = "products.catalogId=?";
			Cursor cursor = getActivity().getContentResolver().query(content.getProductPriceUri(), 
					ProductsQuery.PROJECTION, selection, new String[] { donationsCatalogId }, null);
			// One row is enough; the cursor is closed whether or not a row was found.
			if (cursor != null && cursor.moveToNext()) {
				result = true;
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;

	}

	/**
	 * Builds the cart as JSON: the cart id, an "Order" object with one entry per item holding sku,
	 * quantity, base price and image path, and a "TOTALS" object whose fields are all 0.0.
	 */
	private String getJsonItems() {
		JsonObject json = new JsonObject();
		json.addProperty("CartId", cartId);
		
		
		JsonObject orderJson = new JsonObject();

		JsonArray orderItemsJsonArray = new JsonArray();

		CartItem productItem;
		Iterator<CartItem> iterator = items.iterator();
		while (iterator.hasNext()) {
			productItem = iterator.next();

			JsonObject orderItemJson = new JsonObject();


			orderItemJson.addProperty("Sku", productItem.sku);
			orderItemJson.addProperty("Qty", productItem.quantity);
			// PV, availQty, UV and BkOdrQty are always sent as 0 for every item.
			orderItemJson.addProperty("PV", 0);
			orderItemJson.addProperty("availQty", 0);
			orderItemJson.addProperty("UV", 0);
			orderItemJson.addProperty("BkOdrQty", 0);
			// The base price is stored as text and parsed here; text that Double.parseDouble
			// cannot read throws NumberFormatException out of sendOrder.
			orderItemJson.addProperty("Price", Double.parseDouble(productItem.basePrice));
			orderItemJson.addProperty("Path", productItem.drawablePath);
			
			//Agrega el objeto json del item al array
			orderItemsJsonArray.add(orderItemJson);
		}
		orderJson.add("OrderItems", orderItemsJsonArray);
		json.add("Order", orderJson);

		JsonObject totalsJson = new JsonObject();

		totalsJson.addProperty("initialOrderTaxesAmount", 0.0);
		totalsJson.addProperty("total", 0.0);
		totalsJson.addProperty("totalUv", 0.0);
		totalsJson.addProperty("initialOrderTaxesPercent", 0.0);
		totalsJson.addProperty("initialOrderPv", 0.0);
		totalsJson.addProperty("subtotal", 0.0);
		totalsJson.addProperty("initialOrderShippingCost", 0.0);
		totalsJson.addProperty("autoshipOrderTaxesPercent",0.0);
		totalsJson.addProperty("autoshipOrderPv",0.0);
		totalsJson.addProperty("initialOrderShipTaxPercent",0.0);
		totalsJson.addProperty("initialOrderShippingTax",0.0);
		totalsJson.addProperty("autoshipOrderShipTaxPercent",0.0);
		totalsJson.addProperty("autoshipOrderShippingCost",0.0);
		totalsJson.addProperty("initialOrderSubtotal",0.0);
		totalsJson.addProperty("initialOrderTotal",0.0);
		totalsJson.addProperty("autoshipOrderShippingTax",0.0);
		totalsJson.addProperty("autoshipOrderUv",0.0);
		totalsJson.addProperty("autoshipOrderSubtotal",0.0);
		totalsJson.addProperty("initialOrderUv",0.0);
		totalsJson.addProperty("autoshipOrderTotal",0.0);
		totalsJson.addProperty("totalPv",0.0);
		totalsJson.addProperty("autoshipOrderTaxesAmount", 0.0);

		// Only the item list carries real values; every totals field is left at 0.0.
		json.add("TOTALS", totalsJson);

		return json.toString();
	}

	/**
     * Get the order items.
     * @param cartId
     * @return the items list
     */
    private List<CartItem> getOrderItems(long cartId) {
    	StencilContentUri content = new StencilContentUri(getActivity());
    	List<CartItem> list = new ArrayList<CartItem>();

    	String selection = "cart_id=?";

    	// Column positions follow CartItemsQuery.PROJECTION: 1 description, 2 quantity, 4 base
    	// price, 5 sku, 6 image path and 7 buyer-type discriminator.
    	Cursor cursor = getActivity().getContentResolver().query(content.getCartItemsUri(), 
    			CartItemsQuery.PROJECTION, selection, 
    			new String[] {String.valueOf(cartId) }, null);
    	CartItem item;

    	// An empty cart yields an empty list, which hides the send button in refreshViews.
    	while (cursor.moveToNext()) {
    		item = new CartItem();
    		item.sku = cursor.getString(5);
    		item.basePrice = cursor.getString(4);
    		item.description = cursor.getString(1);
    		item.quantity = cursor.getInt(2);
    		item.drawablePath = cursor.getString(6);
    		item.discriminator = cursor.getString(7);
    		list.add(item);
    	}
    	if (cursor != null) {
    		cursor.close();
    	}
    	return list;
    }
    
    /**
     * Remove item from the cart. 
     * @param cartId
     * @param sku
     */
    private void deleteOrderItem(long cartId, String sku) {
    	// Deletes every row of the cart with this sku, reloads the items field and stores a total
    	// rebuilt from the remaining rows.
    	ContentUriCarts content = new ContentUriCarts(getActivity());

    	String whereDelete = "cart_id=? AND sku=?";
    	getActivity().getContentResolver().delete(content.getCartItemsUri(), 
    			whereDelete, new String [] {String.valueOf(cartId), sku});

    	items = getOrderItems(cartId);
    	double total = 0;
    	for (CartItem cartItem : items) {
			// Each line adds quantity times base price as formatted by mult, e.g. quantity 2 and
			// price "3.5" give "7.00", so 7.0 is added.
			total += Double.parseDouble(mult(String.valueOf(cartItem.quantity), cartItem.basePrice));
		}

    	String whereUpdate  = "cart_id=?";
		ContentValues values = new ContentValues();
		// The total is stored with String.valueOf, e.g. "7.0", not with two fixed decimals.
		values.put("total", String.valueOf(total));
		content.update(values, whereUpdate, new String [] {String.valueOf(cartId)});
    }

    /**
     * Update the quantity of a cart item and the cart total. 
     * @param sku
     * @param cartId
     * @param qty
     */
    public String updateCartItem(String cartId, String sku, String price, String qty, String cartTotal, List<CartItem> items) {
    	// Writes the new quantity for one sku, then stores a cart total rebuilt from this line
    	// plus the other lines in the given list, and returns this line's value added to
    	// cartTotal.
    	ContentUriCarts content = new ContentUriCarts(getActivity());
    	
    	String whereUpdate  = "cart_id=? AND sku=?";
    	ContentValues values = new ContentValues();
    	// Any minus sign is dropped before storing, so "-3" is written as 3, while the signed qty
    	// is still used for the line value below.
    	values.put("quantity", qty.replace("-", ""));

    	getActivity().getContentResolver().update(content.getCartItemsUri(), 
    			values, whereUpdate, new String [] {cartId, sku});
    	
    	// Line value plus the passed total, e.g. price "12.5", qty "3", cartTotal "0" give
    	// "37.50".
    	String s = sum(cartTotal, mult(qty, price));
    	double totalProducts = Double.parseDouble(s);
    	// Lines with the updated sku are skipped because their value is already in s; e.g. 37.5
    	// plus one other line of 2 × 4.0 gives 45.5.
    	if (items != null){
    		for (CartItem productItem : items) {
    			if (!sku.equals(productItem.sku))
    				totalProducts += Double.parseDouble(productItem.basePrice) * productItem.quantity ;
    		}
    	}
    	
    	String whereUpdate2  = "cart_id=?";
    	ContentValues values2 = new ContentValues();
    	// With a list the stored total covers the whole cart; without one it is only s, which
    	// counts just the updated line plus cartTotal.
    	values2.put("total", (items!= null)? String.valueOf(totalProducts): s);
    	content.update(values2, whereUpdate2, new String [] {cartId});
    	// The returned text is s, not the total written to the provider.
    	return s;
    }

	/**
	 * Adds two decimal texts read with '.' as separator and returns the sum with two decimals in
	 * US format, e.g. "37.5" and "1.25" give "38.75".
	 */
	private String sum(String price, String qty) {
		String s;
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("0.#", otherSymbols);
		double dPrice = 0.0;
		double dQty = 0.0;
		try {
			dPrice = df.parse(price).doubleValue();
			dQty = df.parse(qty).doubleValue();
		} catch (ParseException e) {
			// If parsing fails, any value not yet parsed stays 0.0, so a bad second value returns
			// the first value alone.
			e.printStackTrace();
		}
		s = String.format(Locale.US, "%.2f", dPrice + dQty);
		return s;
	}

    /**
     * Delete cart item. 
     * @param sku
     * @param cartId
     * @param qty
     */
    public String deleteCartItem(String cartId, String sku, String price, String qty, String cartTotal, List<CartItem> items) {
    	// Removes the rows of one sku, stores a total made only from the other lines in the given
    	// list, and returns cartTotal minus price times qty.
    	ContentUriCarts content = new ContentUriCarts(getActivity());

    	String whereDelete = "cart_id=? AND sku=?";
    	getActivity().getContentResolver().delete(content.getCartItemsUri(), 
    			whereDelete, new String [] {cartId, sku});
    	
    	// Called from the adapter with qty "1" and cartTotal "0", so s is the negative base price,
    	// e.g. price "4.5" gives "-4.50".
    	String s = rest(cartTotal, mult(qty, price));
    	// Starts at zero rather than at s, because the deleted line must not count; with a null
    	// list the stored total falls back to s.
    	double totalProducts = 0.0;
    	if (items != null){
    		for (CartItem productItem : items) {
    			if (!productItem.sku.equals(sku))
    				totalProducts += Double.parseDouble(productItem.basePrice) * productItem.quantity ;
    		}
    	}
    	
    	String whereUpdate  = "cart_id=?";
    	ContentValues values = new ContentValues();
    	values.put("total", (items!= null)? String.valueOf(totalProducts): s);
    	content.update(values, whereUpdate, new String [] {cartId});
    	// The returned text is s, not the total written to the provider.
    	return s;
    }

    /**
     * Multiplies two decimal texts read with '.' as separator and returns the product with two
     * decimals in US format, e.g. "3" and "12.5" give "37.50".
     */
    private String mult(String price, String qty) {
		String s;
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("0.#", otherSymbols);
		double dPrice = 0.0;
		double dQty = 0.0;
		try {
			dPrice = df.parse(price).doubleValue();
			dQty = df.parse(qty).doubleValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		s = String.format(Locale.US, "%.2f", dPrice * dQty);
		if (countDecimal(s)>1)
			if (s.indexOf(",")>0)
			s = s.substring(0, s.indexOf(",") + 2);
		return s;
	}

	/**
	 * Counts the comma characters in the text.
	 */
	private int countDecimal(String s) {
		int counter = 0;
		for (int i=0;i<s.length();i++) {
			if (s.charAt(i) == ',') {
				counter++;
			}
		}
		return counter;
	}
    
    /**
     * The listener set here is told through notifyRefresh after every quantity change made in the
     * list.
     */
    public void setRefreshCartContentListener(
			DynamicCatalogFragment.RefreshCartContentListener refreshCartContentListener) {
    	refreshContentListener = refreshCartContentListener;
	}
    
    private void notifyRefresh() {
    	if (refreshContentListener != null) {
    		refreshContentListener.refreshCartList();
    	}
    }
    
    /**
     * Looks up the right-hand action-bar button, so it must run after drawActionBar has built the
     * bar; the send button shows only while the adapter holds rows.
     */
    private void refreshViews () {
    	//The SEND button is only shown when there are products
    	View actionBview = ActionBarCustomizationUtil.getCustomActionBarView(getActivity());
		Button btnSend  = (Button) actionBview.findViewById(R.id.actionbar_right);
    	if (adapter.getCount() > 0) {
    		btnSend.setVisibility(View.VISIBLE);
    	} else {
    		btnSend.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Reloads the rows, refills the adapter and redraws the list, then refreshTotal reloads them
     * again and recomputes the header.
     */
    private void notifyChange() {
    	//Get the cart items
    	items = getOrderItems(cartId);
    	adapter.clear();
    	adapter.addAll(items);
    	//Refresh result
    	adapter.notifyDataSetChanged();
    	refreshTotal();
    }
    
	/**
	 * Subtracts the second decimal text from the first; unlike sum and mult the result is
	 * formatted in the default locale, so it may use a comma as decimal separator.
	 */
	private String rest(String total, String price) {
		String s;
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("0.#", otherSymbols);
		double dTotal = 0.0;
		double dPrice = 0.0;
		try {
			dTotal = df.parse(total).doubleValue();
			dPrice = df.parse(price).doubleValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		s = String.format("%.2f", dTotal - dPrice);
		return s;
	}
	
	/**
	 * Re-reads the cart rows, refills the adapter and writes the item count and subtotal into the
	 * header.
	 */
	private void refreshTotal() {
    	items = getOrderItems(cartId);
    	adapter.clear();
    	adapter.addAll(items);
    	//Calculate Total items and subtotal
    	int totalItems = 0;
    	double total = 0;
    	// The local totalItems hides the field, so the field keeps the count from the arguments,
    	// which is what the send-list bundle passes on.
    	for(CartItem cartItem: items){
			total += Double.parseDouble(cartItem.basePrice) * cartItem.quantity ;
    		totalItems += cartItem.quantity;
    	}

    	ContentUriCarts content = new ContentUriCarts(getActivity());
    	// The cart total stored by the provider is compared with the sum of the lines.
    	double totalGerenal = content.getTotal(String.valueOf(cartId));
    	String[] numberParts;
    	// The stored total is shown only when it is positive and differs from the computed sum,
    	// e.g. stored 40.0 against computed 37.5 shows 40.0; stored 0 shows the computed sum.
    	if (totalGerenal > 0 && totalGerenal != total)
    		numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGerenal));
    	else
    		numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(total));
		
		String priceValue = numberParts[0];
		String centsValue = numberParts[1];

		priceTv.setText(priceValue);
		centsTv.setText(centsValue);
		// Written without padding, e.g. 3 shows as "3".
		totalItemsTv.setText(String.valueOf(totalItems));
    }

    /**
     * Show a dialog telling that there is no connection. 
     */
    private void showDialog(){

		// The single button only dismisses the dialog; no retry happens.
		AlertDialog alertDialog = 
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.stencil__myoder_not_connection_title)
			.setMessage(R.string.stencil__myoder_not_connection_message)   
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();

		alertDialog.show();

    }

    /**
     * Add back stack.
     */
    private void addBackStack() {
    	// Registers a listener that restores and redraws the action bar when the stack falls back
    	// to one entry, then removes itself so it fires once.
    	getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

    		@Override
    		public void onBackStackChanged() {

    			// The fragment may no longer be attached when the stack changes, in which case
    			// getFragmentManager returns null and nothing is done.
    			if (getFragmentManager() != null) {
    				int backCount = getFragmentManager().getBackStackEntryCount();

    				if (backCount == 1) {
    					showActionBar(true);
    					drawActionBar();

    					getFragmentManager().removeOnBackStackChangedListener(this);
    				}
    			}
    		}
    	});

    }
    
    /**
     * Draw action bar
     */
    private void drawActionBar() {
    	// Bit 0 of the synchronized value picks the bar: clear (e.g. 0 or 2) gives the editable
    	// bar; set (e.g. 1 or 3) gives the Cash&Carry bar for cart type 1, or a bar with only a
    	// back button for any other type.
    	if ((syncronized & 1) == 0) {
    		ActionBarCustomizationUtil.makeActionBar(cartName,
    				new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				// Both branches open the full cart view and hide this bar; only the
    				// party-planning branch calls addBackStack, so only there is the bar restored
    				// on the way back.
    				boolean hasPP = getResources().getBoolean(R.bool.partyPlanning);
    				if (hasPP){
    					Cart.openCart(String.valueOf(cartId), "0",
    							cartName, cartTotal, refreshCartsListener, getActivity());
    					showActionBar(false);
    					addBackStack();
    				} else {
    					CartFragment.openCart(getActivity(), String.valueOf(cartId), cartName, cartTotal, refreshCartListener);
    					showActionBar(false);
    				}
    			}
    		},
    		getResources().getString(R.string.order_checkout),
    		0,
    		new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// The listener passed with the checkout label starts sendOrder.
    				sendOrder();
    			}
    		},
    		"", 
    		R.drawable.back_big,
    		new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				backFragment();
    			}
    		}, getActivity());

    		View actionBview = ActionBarCustomizationUtil.getCustomActionBarView(getActivity());

    		// The delete slot of the shared bar shows an update icon here.
    		ImageView imgDelete = (ImageView) actionBview.findViewById(R.id.actionbar__delete);
    		imgDelete.setImageResource(R.drawable.ic_update_order);

    		refreshViews();
    	} else if (cardType == 1) {
    		// Keeps the bar now shown so onDestroyView can put it back after the Cash&Carry bar
    		// replaces it.
    		currentActionBarView = ActionBarCustomizationUtil.getCustomActionBarView(getActivity());
	    	ContentUriCarts content = new ContentUriCarts(getActivity());
	    	String selection = "cart_id=?";
	    	Cursor cursor = content.query(CartsQuery.PROJECTION, selection, 
	    			new String[] {String.valueOf(cartId)}, null);
	    	
	    	// Assumes the cart row exists; column 9 holds the order data as JSON, parsed into an
	    	// OrderPojo and also passed unchanged to the order-info screen.
	    	cursor.moveToFirst();
	    	final String extraData = cursor.getString(9);
	    	
	    	OrderPojo lOrderPojo = gson.fromJson(extraData, OrderPojo.class);
	    	cursor.close();
    		// The bar inflated in onCreateView is installed, and its buttons are wired on each
    		// resume.
    		ActionBarCustomizationUtil.showCustomActionBar(getActivity(), ccActionBarView);
    		
    		View viewCart = ccActionBarView.findViewById(R.id.actionbar_right);
			viewCart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PrivateOrderInfoFragment.viewOrder(getActivity(), extraData);
					
				}
			});
			
			// Opens the send-list screen with replace instead of add, passing all of this
			// fragment's arguments back plus sendCart 2, so a later return can rebuild this list.
			View viewSendList = ccActionBarView.findViewById(R.id.actionbar__order_sendlist);
			viewSendList.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SendCartFragment sendCartFragment = new SendCartFragment();
					FragmentManager fm = getActivity().getSupportFragmentManager();

					Bundle bundle = new Bundle();
					bundle.putString("cartId", String.valueOf(cartId));
					bundle.putBoolean("fromCatalogs", false);
					bundle.putInt("sendCart", 2);
					bundle.putString("cartName", cartName);
					bundle.putString("total", cartTotal);
					bundle.putInt("totalItems", totalItems);
					bundle.putString("MemberType", memeberType);
					bundle.putInt("cartType", cardType);
					bundle.putInt("sincronized", syncronized);
					
					sendCartFragment.setArguments(bundle);

					fm.beginTransaction()
							.replace(R.id.content_frame, sendCartFragment)
							.addToBackStack(null)
							.commit();
				}
			});
			
			View viewBack = ccActionBarView.findViewById(R.id.actionbar_left);
			viewBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					backFragment();
				}
			});
	    	
			View paymentsView = ccActionBarView.findViewById(R.id.actionbar__order_credit);
			
			// The credit button shows only when the parsed order has a credit amount above zero.
			paymentsView.setVisibility(lOrderPojo.totals.orderSendOrderTotals.CreditAmount > 0 
					? View.VISIBLE : View.GONE);
			paymentsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OrderDetailInfo.openCreditCart(getActivity(), String.valueOf(cartId), "", "");
				}
			});
    	} else {
    		// Carts that are synchronized but not of type 1 get a read-only bar with only a back
    		// button.
    		ActionBarCustomizationUtil.makeActionBar(cartName,
    				"",
    				0,
    				null,
    				"", 
    				R.drawable.back_big,
    				new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				backFragment();
    			}
    		}, getActivity());
    	}
    }
	

    /**
     * Adapter class for the order items listview.
     */
    private class OrderItemsAdapter extends ArrayAdapter<CartItem> {

        /**
         * Created once from the adapter context and reused for every row.
         */
        private final LayoutInflater inflater;

        public OrderItemsAdapter(Context context, int textViewResourceId, List<CartItem> objects) {
            super(context, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Binds one cart line to a row: image, description, price, sku and quantity, plus the
         * quantity buttons while bit 0 of the synchronized value is clear.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            View v = view;
            // Subviews are found only when a row is first inflated and kept as tags keyed by their
            // ids, so recycled rows reuse them without lookups.
            if (v == null) {
                v = inflater.inflate(
                        R.layout.stencil__view_listorder_itemlist_item, viewGroup,
                        false);

                v.setTag(R.id.stencil__layout_parent, v.findViewById(R.id.stencil__layout_parent));
                v.setTag(R.id.stencil__view_listorder_item_listitem_title,
                        v.findViewById(R.id.stencil__view_listorder_item_listitem_title));
                v.setTag(R.id.stencil__view_listorder_item_listitem_image,
                        v.findViewById(R.id.stencil__view_listorder_item_listitem_image));
                v.setTag(R.id.stencil__view_listorder_item_listitem_price_title,
                        v.findViewById(R.id.stencil__view_listorder_item_listitem_price_title));
                v.setTag(R.id.stencil__view_listorder_item_listitem_price,
                        v.findViewById(R.id.stencil__view_listorder_item_listitem_price));
                v.setTag(R.id.stencil__view_listorder_item_listitem_cents,
                        v.findViewById(R.id.stencil__view_listorder_item_listitem_cents));
                v.setTag(R.id.stencil__view_listorder_item_listitem_sku,
                        v.findViewById(R.id.stencil__view_listorder_item_listitem_sku));
                v.setTag(R.id.stencil__view_listorder_item_listitem_quantity,
                        v.findViewById(R.id.stencil__view_listorder_item_listitem_quantity));
                v.setTag(R.id.stencil__view_listorder_item_listitem_delete,
                        v.findViewById(R.id.stencil__view_listorder_item_listitem_delete));
                v.setTag(R.id.stencil__dynamic_catalog_buyer_type,
                        v.findViewById(R.id.stencil__dynamic_catalog_buyer_type));
            }

			LinearLayout layoutParent = (LinearLayout) v.getTag(R.id.stencil__layout_parent);
            ImageView picture = (ImageView) v.getTag(R.id.stencil__view_listorder_item_listitem_image);
            TextView title = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_title);
            TextView priceTitle = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_price_title);
    		TextView price = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_price);
    		TextView cents = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_cents);
    		TextView sku = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_sku);
    		final TextView qty = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_quantity);
    		ImageView deletePic = (ImageView) v.getTag(R.id.stencil__view_listorder_item_listitem_delete);
    		LinearLayout discriminatorView = (LinearLayout) v.getTag(R.id.stencil__dynamic_catalog_buyer_type);
    		
			// After a reload the adapter and the items field hold the same CartItem objects, so
			// the change made below is also seen by updateCartItem.
			final CartItem item = getItem(i);
			
			CustomerTypes.fillBuyerTypeLinearlayout(discriminatorView, item.discriminator);
			
			String[] numberParts = NumberUtils.getDecimalNumberParts(item.basePrice);
			String priceValue = numberParts[0];
			String centsValue = numberParts[1];

			// The image is decoded from the file path on each bind; BitmapFactory returns null for
			// an unreadable file, which leaves the image empty.
			picture.setImageBitmap(BitmapFactory.decodeFile(item.drawablePath));
			title.setText(item.description);
			
			if(hidePriceCatalog){
				priceTitle.setVisibility(View.INVISIBLE);
				price.setVisibility(View.INVISIBLE);
				cents.setVisibility(View.INVISIBLE);
			}else{				
				priceTitle.setVisibility(View.VISIBLE);
				price.setVisibility(View.VISIBLE);
				cents.setVisibility(View.VISIBLE);
				price.setText(priceValue);
				cents.setText(centsValue);
			}
			
			sku.setText(item.sku);
			qty.setText(String.format("%02d", item.quantity));

			// Recycled rows keep their listeners, but the synchronized value is the same for every
			// row, so rows either all get listeners or none do.
			if ((syncronized & 1) == 0) {
				layoutParent.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Tapping a row adds one, e.g. quantity 2 becomes 3 and shows "03" before
						// the reload.
						item.quantity++;
						qty.setText(String.format("%02d", item.quantity));
							
						// A cartTotal of "0" makes the line value the starting point, and the
						// other lines of the items field are added to it for the stored total.
						updateCartItem(String.valueOf(cartId), item.sku, item.basePrice, String.valueOf(item.quantity), "0", items);

						// The reload replaces the edited objects with fresh ones from the
						// provider, so the counts shown come from what was stored.
						notifyChange();
						notifyRefresh();
					}
				});

				deletePic.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each tap on the delete icon removes one unit; reaching zero removes the
						// line from the cart.
						item.quantity--;
						qty.setText(String.format("%02d", item.quantity));
						if (item.quantity == 0) {
							// The "1" and "0" make the return value the negative base price; the
							// stored total is built from the other lines only.
							deleteCartItem(String.valueOf(cartId), item.sku, item.basePrice, "1", "0", items);
						} else {
							updateCartItem(String.valueOf(cartId), item.sku, item.basePrice, String.valueOf(item.quantity), "0", items);
						}
						
						notifyChange();
						notifyRefresh();

						// Called after the reload so the send button hides once the last line is
						// gone.
						refreshViews();
					}
				});
			}

			return v;
        }
    }
    
}
