/*
 * Lists the current user's saved carts as a table with fixed headers, with one summary row per
 * cart followed by one row per item, plus a grand total label beneath it. Two spinners filter the
 * list by order type and by sync state; each selection builds a new OrderAdapter, which queries
 * the carts and their items through content providers. Summary rows offer an edit action, which
 * opens CartFragment, and a checkout action. Checkout writes the cart as JSON into session
 * preferences and the navigation manager, then opens the products step of the order flow. Every
 * OrderAdapter constructor also rewrites totalText, so the view must be bound before any adapter
 * is built.
 */
package com.nordenia.networkbuilder.ui.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * Fragment de consulta de ordenes
 *
 */
public class OrderTableFragment extends BaseFragment implements AdapterView.OnItemSelectedListener  {

	/**
	 * Bundle keys read by the checkout fragment that openSendCreateCart opens.
	 */
	public final static String EXTRA_MEMBER_TYPE = "MemberType";
	public final static String EXTRA_CART_TYPE = "cartType";

	private TableFixHeaders tableFixHeaders;

	private BaseTableAdapter baseTableAdapter;
	private Spinner filterSpinner;
	private Spinner stateFilterSpinner;

	/**
	 * Entries of the order-type spinner (left) and the sync-state spinner (right), built from
	 * string arrays in onViewCreated; their selected flags decide how SpinnerAdpater colours each
	 * option.
	 */
	private ItemMenu[] valuesLeft;
	private ItemMenu[] valuesRight;

	/**
	 * Last raw spinner positions; both start at 2, and refreshCartList only prints them.
	 */
	private int positionFilter;
	private int positionFilterState;
	/**
	 * Sentinel filter value meaning no condition on that column; getCart checks it to pick one of
	 * its four selection strings.
	 */
	private final int FILTER_ALL = 2;


	@Inject
	private MobileLibraryManager mobileLibraryManager;

	/**
	 * Grand total label beneath the table, written by the OrderAdapter constructor.
	 */
	private TextView totalText;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.networkbuilder__view_table, container,
				false);
	}



	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String title = getString(R.string.stencil__catalog_list_order);
		ActionBarCustomizationUtil.makeActionBar(title, getActivity());

		// Each string-array entry becomes an ItemMenu whose id is its index, and every entry
		// starts with selected set to true.
		String[] spinnerFiler = getActivity().getResources().getStringArray(
				R.array.stencil__spinner_filter);
		String[] spinnerFilerStates = getActivity().getResources()
				.getStringArray(R.array.stencil__spinner_filter_state);
		valuesLeft = new ItemMenu[spinnerFiler.length];

		for (int i = 0; i < spinnerFiler.length; i++) {
			ItemMenu item = new ItemMenu(i, spinnerFiler[i], true);
			valuesLeft[i] = item;
		}
		// filtro derecha
		valuesRight = new ItemMenu[spinnerFilerStates.length];

		for (int i = 0; i < spinnerFilerStates.length; i++) {
			ItemMenu item = new ItemMenu(i, spinnerFilerStates[i], true);
			valuesRight[i] = item;
		}

		// Filtro izquierda
		filterSpinner = (Spinner) view.findViewById(R.id.filter_sppiner);
		SpinnerAdpater adapterLeft = new SpinnerAdpater(getActivity(),
				R.layout.spinner_item, valuesLeft);
		filterSpinner.setPrompt(getActivity().getResources().getString(
				R.string.stencil__spinner_filter_name));
		filterSpinner.setOnItemSelectedListener(this);
		// The listener is set before the adapter, and both spinners share this fragment as their
		// listener; onItemSelected tells them apart by comparing the AdapterView.
		filterSpinner.setAdapter(new NothingSelectedSpinnerAdapter(adapterLeft,
				R.layout.networkbuilder_filter_not_select, getActivity()));

		// menu derecha
		stateFilterSpinner = (Spinner) view
				.findViewById(R.id.state_filter_sppiner);

		SpinnerAdpater adapterRight = new SpinnerAdpater(getActivity(),
				R.layout.spinner_item, valuesRight);
		stateFilterSpinner.setPrompt(getActivity().getResources().getString(
				R.string.stencil__spinner_filter_state_name));
		stateFilterSpinner.setOnItemSelectedListener(this);
		stateFilterSpinner
				.setAdapter(new NothingSelectedSpinnerAdapter(adapterRight,
						R.layout.networkbuilder_filter_state_not_select,
						getActivity()));

		tableFixHeaders = (TableFixHeaders) view.findViewById(R.id.table);
		totalText = (TextView) view.findViewById(R.id.total_text);
		// Sizes the table to 67% of the screen height in pixels with integer maths, so a 1920 px
		// screen gives 1920 * 67 / 100 = 1286.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tableFixHeaders
				.getLayoutParams();
		params.height = height * 67 / 100;
		tableFixHeaders.setLayoutParams(params);
		positionFilter = 2;
		positionFilterState = 2;

	}

	@Override
	public void onResume() {
		super.onResume();

		// Each resume builds an unfiltered table whatever the spinners show, so the carts are
		// re-read from the providers every time the fragment returns.
		baseTableAdapter = new OrderAdapter(getActivity(), FILTER_ALL,
				FILTER_ALL);
		tableFixHeaders.setAdapter(baseTableAdapter);
	}

	/**
	 * Interface enumerando los campos del cursor para el detalle de los items
	 * del carrito
	 */
	private interface OrderQueryItem {

		/**
		 * The column order here must match the index constants below, because getItems reads the
		 * cursor by these positions.
		 */
		String[] PROJECTION = { "cart_items.cart_id", "cart_items.sku",
				"cart_items.product_name", "cart_items.unit_price",
				"cart_items.quantity" };

		final int CARTID = 0;

		final int SKU = 1;

		final int PRODUCTNAME = 2;

		final int UNITPRICE = 3;

		final int QUANTITY = 4;

	}

	private interface OrderQuery {
		/**
		 * Cart columns read by getCart; CARTID through SYNCRONIZED are the positions in this
		 * array.
		 */
		String[] PROJECTION = { "carts.cart_id", "carts.name",
				"carts.type_order", "carts.total", "carts.sincronized" };
		final int CARTID = 0;
		final int NAME = 1;
		final int TYPEORDER = 2;
		final int TOTAL = 3;
		final int SYNCRONIZED = 4;
	}

	/**
	 * Lista de los items del picklist
	 * 
	 * @param cartId
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private List<ProductItem> getCartItems(String cartId) {


		StencilContentUri content = new StencilContentUri(getActivity());


		List<ProductItem> list = new ArrayList<ProductItem>();

		String selection = "cart_id=?";
		// Rows come from the CartItemsQuery projection, and columns 1 to 7 are passed positionally
		// to the ProductItem constructor, so reordering that projection changes which field
		// receives which value.
		Cursor cursor = getActivity().getContentResolver().query(
				content.getCartItemsUri(), // URI
				CartItemsQuery.PROJECTION, // Project
				selection, // the selection
				new String[] { cartId }, // the query parameters
				null // Order
				);

		// Produces one ProductItem per item row of the cart, with an empty list when the cart has
		// no items; the cursor is closed once reading ends.
		while (cursor.moveToNext()) {
			ProductItem item = new ProductItem(
					cursor.getString(5),
					cursor.getString(1),
					cursor.getString(6),
					cursor.getString(3),
					cursor.getString(4),
					cursor.getString(2),
					cursor.getString(7));
			list.add(item);
		}
		if (cursor != null) {
			cursor.close();
		}

		return list;

	}

	/**
	 * Abrir fragment de creacion de orden
	 * 
	 * @param cartId
	 * @param cardType
	 * @throws JSONException
	 */

	private void openSendCreateCart(String cartId, int cardType)
			throws JSONException {
		String memberType;
		MainActivity ctx = ((MainActivity) getActivity());
		String jsonData = getJsonItems(cartId);
		// Two separate editor commits run synchronously, storing the flag and the JSON under the
		// Session preferences before navigation starts.
		ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).edit()
				.putBoolean("TO_NB", true).commit();
		ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).edit()
				.putString("TO_NB_DATA", jsonData).commit();

		// A card type of 1 marks a Promoter; any other value, including 0, is treated as Customer.
		if (cardType == 1) {
			memberType = "Promoter";
		} else {
			memberType = "Customer";
		}

		Bundle extra = new Bundle();
		MyOrderNavegationManager enm = new MyOrderNavegationManager(
				ctx);

		enm.setJsonData(jsonData);

		String orderFragmentName = null;

		try {

			String[] order_fragments = this.getResources().getStringArray(
					R.array.myorder_fragments);
			// The loop stops at the first name ending in ProductsFragment; if none matches,
			// orderFragmentName keeps the last entry of the array, and it is null only when the
			// array is empty.
			for (int i = 0; i < order_fragments.length; i++) {
				orderFragmentName = order_fragments[i];
				if (orderFragmentName.endsWith("ProductsFragment")) {
					break;
				}
			}

			if (orderFragmentName != null) {
                Class<?> fragmentClassName = Class.forName(orderFragmentName);
				// Reflection needs a public no-argument constructor; if it fails, the matching
				// catch prints the stack trace and no fragment is opened.
				Fragment fragment = (Fragment) fragmentClassName.newInstance();
				// The navigation manager returns the fragment that is actually shown, and the
				// member type and card type arguments are then attached to it.
				fragment = enm.next(fragment);
				extra.putString(EXTRA_MEMBER_TYPE, memberType);
				extra.putInt(EXTRA_CART_TYPE, cardType);
				fragment.setArguments(extra);

                ((MainActivity) getActivity()).addFragment(fragment);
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

	/**
	 * Formar el arreglo Json con los items del picklist
	 * 
	 * @param cartId
	 * @return
	 * @throws JSONException
	 */
	private String getJsonItems(String cartId) throws JSONException {

		// Reads the JSON already held by the navigation manager and keeps any existing Order
		// object, so only its OrderItems array is replaced.
		MyOrderNavegationManager enm = new MyOrderNavegationManager(
				getActivity());
		String jsonData = enm.getJsonData();
		JsonParser parser = new JsonParser();
		JsonObject orderJsonT = (JsonObject) parser.parse(jsonData);
		// When the stored JSON has no Order member, getAsJsonObject returns null and an empty
		// object is used instead.
		JsonObject orderJson = orderJsonT.getAsJsonObject("Order");

		if (orderJson == null) {
			orderJson = new JsonObject();
		}

		JsonObject json = new JsonObject();

		// Result shape: {"CartId": id, "Order": {..., "OrderItems": [...]}, "TOTALS": {...}}.
		json.addProperty("CartId", cartId);

		JsonArray orderItemsJsonArray = new JsonArray();

		List<ProductItem> items = getCartItems(cartId);
		Iterator<ProductItem> iterator = items.iterator();

		while (iterator.hasNext()) {
			ProductItem productItem = iterator.next();
			JsonObject orderItemJson = new JsonObject();
			orderItemJson.addProperty("Sku", productItem.sku);
			// Quantity and price are stored as strings and parsed here, so a non-numeric value
			// throws NumberFormatException; for example qty "3" and price "12.5" become Qty 3 and
			// Price 12.5.
			orderItemJson.addProperty("Qty",
					Integer.parseInt(productItem.qty));
			// PV, availQty, UV and BkOdrQty are sent as 0 for every item.
			orderItemJson.addProperty("PV", 0);
			orderItemJson.addProperty("availQty", 0);
			orderItemJson.addProperty("UV", 0);
			orderItemJson.addProperty("BkOdrQty", 0);
			orderItemJson.addProperty("Price",
					Double.parseDouble(productItem.price));
			orderItemJson.addProperty("Path", productItem.drawablePath);
			orderItemsJsonArray.add(orderItemJson);

		}

		// Using add on an existing key overwrites it, so any previous OrderItems is discarded.
		orderJson.add("OrderItems", orderItemsJsonArray);
		json.add("Order", orderJson);

		// Every totals field is sent as 0.0, whatever the cart actually contains.
		JsonObject totalsJson = new JsonObject();

		totalsJson.addProperty("initialOrderTaxesAmount", Double.valueOf(0));
		totalsJson.addProperty("total", Double.valueOf(0));
		totalsJson.addProperty("totalUv", Double.valueOf(0));
		totalsJson.addProperty("initialOrderTaxesPercent", Double.valueOf(0));
		totalsJson.addProperty("initialOrderPv", Double.valueOf(0));
		totalsJson.addProperty("subtotal", Double.valueOf(0));
		totalsJson.addProperty("initialOrderShippingCost", Double.valueOf(0));
		totalsJson
				.addProperty("autoshipOrderTaxesPercent", Double.valueOf(0));
		totalsJson.addProperty("autoshipOrderPv", Double.valueOf(0));
		totalsJson.addProperty("initialOrderShipTaxPercent", Double.valueOf(0));
		totalsJson.addProperty("initialOrderShippingTax", Double.valueOf(0));
		totalsJson.addProperty("autoshipOrderShipTaxPercent", Double.valueOf(0));
		totalsJson.addProperty("autoshipOrderShippingCost", Double.valueOf(0));
		totalsJson.addProperty("initialOrderSubtotal", Double.valueOf(0));
		totalsJson.addProperty("initialOrderTotal", Double.valueOf(0));
		totalsJson.addProperty("autoshipOrderShippingTax", Double.valueOf(0));
		totalsJson.addProperty("autoshipOrderUv", Double.valueOf(0));
		totalsJson.addProperty("autoshipOrderSubtotal", Double.valueOf(0));
		totalsJson.addProperty("initialOrderUv", Double.valueOf(0));
		totalsJson.addProperty("autoshipOrderTotal", Double.valueOf(0));
		totalsJson.addProperty("totalPv", Double.valueOf(0));
		totalsJson.addProperty("autoshipOrderTaxesAmount", Double.valueOf(0));

		json.add("TOTALS", totalsJson);

		return json.toString();

	}

	/**
	 * Sums basePrice times quantity over the cart items; items 10.0 x 3 and 2.5 x 2 give 30.0 +
	 * 5.0, which returns "35.0".
	 */
	private String getTotalCart(Cart cart) {
		double total = 0;
		double unitprice = 0;
		List<CartItem> items = cart.items;
		for (CartItem cartItem : items) {

			unitprice = Double.parseDouble(cartItem.basePrice)
					* cartItem.quantity;
			total = total + unitprice;
		}

		String totalS = String.valueOf(total);
		return totalS;

	}

	/**
	 * Opens the cart editor above the table, passing the refresh listener so the table can be
	 * rebuilt from there.
	 */
	private void openCart(String cartId, String name, String total) {
		CartFragment fragment = new CartFragment();
		Bundle extra = new Bundle();
		extra.putString("cartId", cartId);
		extra.putString("cartName", name);
		extra.putString("total", total);
		extra.putInt("type", 1);
		fragment.setArguments(extra);
		fragment.setRefreshCartsListener(refreshCartsListener);
		FragmentManager fm = this.getActivity()
				.getSupportFragmentManager();
		// Uses add rather than replace and pushes onto the back stack, so the table stays
		// underneath and Back returns to it.
		fm.beginTransaction()
		.setCustomAnimations(R.animator.slide_in_up, R.animator.slide_out_up)
		.add(R.id.content_frame, fragment).addToBackStack(null).commit();
	}

	/**
	 * Consulta que retorna la lista de carritos
	 * 
	 * @param filterCard
	 * @param filterSincronized
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private List<Cart> getCart(int filterCard, int filterSincronized) {
		Cursor cursor;
		String selection = null;
		String[] selectionArgs = null;
		String idUser = "";
		String orderBy = null;

		try {
			// If the profile lookup throws, idUser stays empty and the query matches only carts
			// whose buyer is the empty string.
			Profile profile = mobileLibraryManager.getProfileService()
					.getCurrentProfile();
			idUser = profile.subscriberId;
		} catch (LeapException e) {
			e.printStackTrace();
		}

		// Adds one equality condition for each filter that is not FILTER_ALL; for example
		// filterCard 1 and filterSincronized 2 give "buyer=? AND type_order =?" with arguments
		// {idUser, "1"}.
		if (filterCard == FILTER_ALL && filterSincronized == FILTER_ALL) {
			selection = "buyer=?";
			selectionArgs = new String[] { idUser };

		} else if (filterCard == FILTER_ALL && filterSincronized != FILTER_ALL) {
			selection = "buyer=? AND sincronized =?";
			selectionArgs = new String[] { idUser,
					String.valueOf(filterSincronized) };
		} else if (filterCard != FILTER_ALL && filterSincronized == FILTER_ALL) {
			selection = "buyer=? AND type_order =?";
			selectionArgs = new String[] { idUser,
					String.valueOf(filterCard) };
		} else if (filterCard != FILTER_ALL && filterSincronized != FILTER_ALL) {
			selection = "buyer=? AND type_order =?  AND sincronized =?";
			selectionArgs = new String[] { idUser,
					String.valueOf(filterCard),
					String.valueOf(filterSincronized) };
		}

		ContentUriCarts content = new ContentUriCarts(getActivity());

		List<Cart> list = new ArrayList<Cart>();

		// orderBy is null, so rows come back in the provider's default order.
		cursor = content.query(OrderQuery.PROJECTION, // Projection
				selection, // Selection
				selectionArgs, // the query parameters
				orderBy); // Sort Order

		while (cursor.moveToNext()) {
			Cart cart = new Cart();
			cart.id = cursor.getLong(OrderQuery.CARTID);
			cart.name = cursor.getString(OrderQuery.NAME);
			cart.type = cursor.getString(OrderQuery.TYPEORDER);
			cart.total = cursor.getString(OrderQuery.TOTAL);
			cart.syncronized = cursor.getInt(OrderQuery.SYNCRONIZED);
			// Runs one extra item query per cart, so building the list costs N + 1 queries for N
			// carts.
			List<CartItem> items = getItems(cart.id);
			cart.items = items;
			list.add(cart);
		}
		if (cursor != null) {
			cursor.close();
		}

		return list;

	}

	/**
	 * Carga los items de un carrito
	 * 
	 * @param cartId
	 */
	@SuppressWarnings("deprecation")
	private List<CartItem> getItems(long cartId) {

		List<CartItem> items = new ArrayList<CartItem>();

		StencilContentUri content = new StencilContentUri(getActivity());

		String selection = "cart_id=?";
		Cursor cursor = getActivity().getContentResolver().query(
				content.getCartItemsUri(), // URI
				OrderQueryItem.PROJECTION, // Project
				selection, // the selection
				new String[] { String.valueOf(cartId) }, // the query parameters
				null // Order
				);
		while (cursor.moveToNext()) {
			CartItem cartItem = new CartItem();
			cartItem.cartId = cursor.getLong(OrderQueryItem.CARTID);
			cartItem.sku = cursor.getString(OrderQueryItem.SKU);
			cartItem.name = cursor.getString(OrderQueryItem.PRODUCTNAME);
			// The price is read as a double and turned back into text, so a stored 10 becomes
			// "10.0"; later code parses this string again.
			Double unitPrice = cursor.getDouble(OrderQueryItem.UNITPRICE);
			cartItem.basePrice = String.valueOf(unitPrice);
			cartItem.quantity = cursor.getInt(OrderQueryItem.QUANTITY);
			items.add(cartItem);
		}
		if (cursor != null) {
			cursor.close();
		}

		return items;

	}

	/**
	 * Clase que contiene cada item del menu
	 */
	public static class ItemMenu {

		private int id;
		private String name;
		/**
		 * Set by checkItemSelectMenuLeft and checkItemSelectMenuRight; a selected option is drawn
		 * bold and white in the spinner.
		 */
		private boolean selected;

		public ItemMenu() {
			super();
		}

		public ItemMenu(int id, String name, boolean selected) {
			super();
			this.id = id;
			this.name = name;
			this.selected = selected;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

	}

	/**
	 * Clears every flag, then marks the entry at position; a negative position marks index 0, and
	 * position must be below valuesLeft.length.
	 */
	private void checkItemSelectMenuLeft(int position) {
		for (int i = 0; i < valuesLeft.length; i++) {
			valuesLeft[i].setSelected(false);
		}
		if (position < 0) {
			valuesLeft[0].setSelected(true);
		} else if (position >= 0) {
			valuesLeft[position].setSelected(true);
		}
	}

	/**
	 * The same rule as checkItemSelectMenuLeft, applied to the sync-state entries.
	 */
	private void checkItemSelectMenuRight(int position) {
		for (int i = 0; i < valuesRight.length; i++) {
			valuesRight[i].setSelected(false);
		}
		if (position < 0) {
			valuesRight[0].setSelected(true);
		} else if (position >= 0) {
			valuesRight[position].setSelected(true);
		}
	}

	/**
	 * Renders ItemMenu entries for both spinners, drawing the closed view and the drop-down rows
	 * through one shared method.
	 */
	private class SpinnerAdpater extends ArrayAdapter<ItemMenu> {

		ItemMenu[] values;

		public SpinnerAdpater(Context ctx, int txtViewResourceId,
				ItemMenu[] values) {
			super(ctx, txtViewResourceId, values);
			this.values = values;
		}

		@Override
		public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
			return getCustomView(position, cnvtView, prnt, true);
		}

		@Override
		public View getView(int pos, View cnvtView, ViewGroup prnt) {
			return getCustomView(pos, cnvtView, prnt, false);
		}

		public View getCustomView(int position, View convertView,
				ViewGroup parent, boolean isDropDown) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			// A new row is inflated on every call and convertView is never reused, so styling from
			// an earlier call never carries over.
			View view = inflater.inflate(R.layout.spinner_item, parent, false);
			TextView main_text = (TextView) view
					.findViewById(android.R.id.text1);
			// Only drop-down rows get this extra pixel padding.
			if (isDropDown)
				main_text.setPadding(10, 13, 10, 13);
			main_text.setText(values[position].getName());
			main_text.setTextSize(17);
			if (values[position].isSelected()) {
				main_text.setTextColor(getActivity().getResources().getColor(
						R.color.stencil__white));
				main_text.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				main_text.setTextColor(getActivity().getResources().getColor(
						R.color.stencil__greytitle));
			}
			return view;
		}

	}

	/**
	 * Feeds TableFixHeaders, where row -1 is the header row and column -1 is the fixed left
	 * column; data rows run from 0, and the columns shown are -1 through 3.
	 */
	public class OrderAdapter extends BaseTableAdapter {

		/**
		 * Five header labels, indexed by column + 1, so headers[0] labels the fixed left column.
		 */
		private final String[] headers = {
				getResources().getString(R.string.order_table_sku),
				getResources().getString(R.string.order_table_name_product),
				getResources().getString(R.string.order_table_price),
				getResources().getString(R.string.order_table_quantity),
		getResources().getString(R.string.order_table_total) };

		/**
		 * Widths in dp, indexed by column + 1 and scaled by density in getWidth.
		 */
		private final int[] widths = { 100, 120, 60, 60, 60 };

		/**
		 * Gravities for body cells, indexed by the column itself rather than column + 1.
		 */
		private final int[] gravitys = { Gravity.CENTER | Gravity.LEFT,
				Gravity.CENTER | Gravity.RIGHT,
				Gravity.CENTER,
				Gravity.CENTER | Gravity.CENTER_HORIZONTAL | Gravity.RIGHT,
				Gravity.CENTER | Gravity.CENTER_HORIZONTAL | Gravity.RIGHT };

		private final float density;

		private final OrderName[] familys;

		/**
		 * The carts loaded for the current filters; rows are laid out in this order.
		 */
		private List<Cart> cards;

		/**
		 * Loads the carts, mirrors each one as an OrderName with one OrderItem per line, and adds
		 * price times quantity into a single grand total for totalText.
		 */
		public OrderAdapter(Context context, int filterCard,
				int filterSincronized) {
			cards = getCart(filterCard, filterSincronized);
			familys = new OrderName[cards.size()];
			double unitPrice = 0;
			int indexCart = 0;
			for (Cart cart : cards) {
				String totalFamily = cart.total;
				// cart.type must hold an integer string, or parseInt throws; the summary row shows
				// the total stored on the cart, not the sum computed here.
				familys[indexCart] = new OrderName(cart.id, cart.name,
						totalFamily, Integer.parseInt(cart.type),
						cart.syncronized);
				List<CartItem> items = cart.items;
				for (CartItem cartItem : items) {
					// Line total as text; 2.5 x 2 gives "5.0". Despite its name, unitPrice
					// accumulates across every cart, so lines of 30.0 and 5.0 leave 35.0.
					String total = String.valueOf((Double
							.parseDouble(cartItem.basePrice))
							* cartItem.quantity);
					unitPrice = unitPrice
							+ (Double.parseDouble(cartItem.basePrice))
							* cartItem.quantity;
					familys[indexCart].list.add(new OrderItem(cartItem.sku,
							cartItem.name, cartItem.basePrice, String
							.valueOf(cartItem.quantity), total));
				}
				indexCart++;
			}

			// The grand total is split into integer and decimal parts and formatted with the
			// currency symbol through an HTML string resource.
			String[] numeroTotal = NumberUtils.getDecimalNumberParts(String
					.valueOf(unitPrice));
			String numeroEntero = numeroTotal[0];
			String numeroDecimal = numeroTotal[1];
			totalText.setText(Html.fromHtml(getResources().getString(
					R.string.sup_number_total,
					getString(R.string.stencil__currency_symbol),
					numeroEntero,
					numeroDecimal)));

			// Kept for getWidth and getHeight, which convert dp to pixels.
			density = context.getResources().getDisplayMetrics().density;
		}

		/**
		 * Each cart takes one summary row plus one row per item; carts with 2 and 0 items give 3 +
		 * 1 = 4 rows.
		 */
		@Override
		public int getRowCount() {
			int res = 0;
			for (Cart cart : cards) {
				res += cart.items.size() + 1; // +1 para el campo header de la
				// family
			}
			return res;
		}

		@Override
		public int getColumnCount() {
			// Columns 0 to 3 follow the fixed column -1, five in all.
			return 4;
		}

		@Override
		public View getView(int row, int column, View convertView,
				ViewGroup parent) {

			View view;
			// Chooses the builder from the view type so that recycled views always come from the
			// matching layout.
			switch (getItemViewType(row, column)) {
			case 0:
				view = getFirstHeader(row, column, convertView, parent);
				break;
			case 1:
				view = getHeader(row, column, convertView, parent);
				break;
			case 2:
				view = getFirstBody(row, column, convertView, parent);
				break;
			case 3:
				view = getBody(row, column, convertView, parent);
				break;
			case 4:
				view = getFamilyView(row, column, convertView, parent);
				break;
			default:
				throw new RuntimeException("wtf?");
			}
			return view;
		}

		private View getFirstHeader(int row, int column, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.networkbuilder__item_table_header_first,
						parent, false);
			}

			final TextView textView = (TextView) convertView
					.findViewById(android.R.id.text1);

			textView.setText(headers[0]);
			textView.setTextColor(getActivity().getResources().getColor(
					R.color.stencil__white));
			textView.setTypeface(Typeface.DEFAULT_BOLD);

			return convertView;
		}

		private View getHeader(int row, int column, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.networkbuilder__item_table_header, parent,
						false);
			}

			final TextView textView = (TextView) convertView
					.findViewById(android.R.id.text1);

			// Shifted by one because headers[0] belongs to the corner cell.
			textView.setText(headers[column + 1]);
			textView.setGravity(Gravity.CENTER | Gravity.LEFT);
			textView.setPadding(10, 0, 0, 0);
			textView.setTextColor(getActivity().getResources().getColor(
					R.color.stencil__white));
			textView.setTypeface(Typeface.DEFAULT_BOLD);

			return convertView;
		}

		private View getFirstBody(int row, int column, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity()
						.getLayoutInflater()
						.inflate(
								R.layout.networkbuilder__item_table_first,
								parent, false);
			}
			convertView.setBackgroundColor(getActivity().getResources()
					.getColor(R.color.stencil__white));
			final TextView textView = (TextView) convertView
					.findViewById(android.R.id.text1);
			// The fixed left column of an item row shows data[column + 1], which is data[0], the
			// SKU.
			textView.setText(getOrden(row).data[column + 1]);
			textView.setGravity(Gravity.CENTER | Gravity.LEFT);
			return convertView;
		}

		private View getBody(int row, int column, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.networkbuilder__item_table, parent, false);
			}
			convertView.setBackgroundColor(getActivity().getResources()
					.getColor(R.color.stencil__white));
			final TextView textView = (TextView) convertView
					.findViewById(android.R.id.text1);
			// Column 1 is the unit price and column 3 the line total; both are split into integer
			// and decimal parts for the sup_number format, while name and quantity are shown as
			// plain text.
			if (column == 1 || column == 3) {
				String[] numeroTotal = NumberUtils.getDecimalNumberParts(String
						.valueOf(getOrden(row).data[column + 1]));
				String numeroEntero = numeroTotal[0];
				String numeroDecimal = numeroTotal[1];
				textView.setText(Html.fromHtml(getResources().getString(
						R.string.sup_number, numeroEntero, numeroDecimal)));
			} else {
				textView.setText(getOrden(row).data[column + 1]);
			}

			textView.setGravity(gravitys[column]);
			textView.setPadding(10, 0, 10, 0);
			return convertView;
		}

		private View getFamilyView(int row, int column, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.networkbuilder__item_table_family, parent,
						false);
			}

			final TextView textView = (TextView) convertView
					.findViewById(android.R.id.text1);
			// Only the fixed left cell of a summary row shows the cart name and total; the other
			// cells are blanked so recycled text does not remain.
			if (column == -1) {
				String[] numeroTotal = NumberUtils.getDecimalNumberParts(String
						.valueOf(getFamily(row).total));
				String numeroEntero = numeroTotal[0];
				String numeroDecimal = numeroTotal[1];
				textView.setText(Html.fromHtml(getResources().getString(
						R.string.sup_number_total_family,
						getFamily(row).name,
						getString(R.string.stencil__currency_symbol),
						numeroEntero, numeroDecimal)));
			} else {
				textView.setText("");
			}

			final TextView checkoutOrderButton = (TextView) convertView
					.findViewById(R.id.order_checkout);

			final ImageView updateOrderImageView = (ImageView) convertView
					.findViewById(R.id.order_update);

			// Only column 3 shows the actions, and both are hidden when bit 0 of syncronized is
			// set; for example 1 or 3 hides them, while 0 or 2 shows them.
			if (column == 3) {
				if ((getFamily(row).syncronized & 1) > 0) {
					updateOrderImageView.setVisibility(View.INVISIBLE);
					checkoutOrderButton.setVisibility(View.INVISIBLE);
				} else {
					updateOrderImageView.setVisibility(View.VISIBLE);
					checkoutOrderButton.setVisibility(View.VISIBLE);
				}
				updateOrderImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listeners look up the cart by row when they are clicked, and both
						// actions do nothing for a cart with no items.
						String cartId = String.valueOf(getFamily(row).cartId);
						String name = getFamily(row).name;
						String total = String.valueOf(getFamily(row).total);
						if (getFamily(row).size() > 0) {
							openCart(cartId, name, total);
						}

					}
				});
				checkoutOrderButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checkout goes ahead only when the network is reachable; otherwise the
						// no-connection dialog is shown.
						if (DeviceConnection.networkReachable()) {
							String cartId = String
									.valueOf(getFamily(row).cartId);
							int cardType = getFamily(row).cardType;
							try {
								if (getFamily(row).size() > 0) {
									openSendCreateCart(cartId, cardType);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							showDialog();
						}

					}
				});
			} else {
				// Summary-row views share one view type across columns, so a recycled view from
				// column 3 must have its actions hidden again here.
				updateOrderImageView.setVisibility(View.INVISIBLE);
				checkoutOrderButton.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		@Override
		public int getWidth(int column) {
			// With density 2.0, the fixed column gets 100 * 2.0 = 200 px.
			return Math.round(widths[column + 1] * density);
		}

		@Override
		public float getHeight(int row) {
			int height;
			// The header row is 35 dp and data rows are 45 dp; at density 1.5 these round to 53 px
			// and 68 px.
			if (row == -1) {
				height = 35;
			} else {
				height = 45;
			}
			return (Math.round(height * density));
		}

		/**
		 * Type 0 is the corner, 1 is a header cell, 4 is any cell of a summary row including
		 * column -1, 2 is the left cell of an item row and 3 is an item body cell.
		 */
		@Override
		public int getItemViewType(int row, int column) {
			final int itemViewType;
			if (row == -1 && column == -1) {
				itemViewType = 0;
			} else if (row == -1) {
				itemViewType = 1;
			} else if (isFamily(row)) {
				itemViewType = 4;
			} else if (column == -1) {
				itemViewType = 2;
			} else {
				itemViewType = 3;
			}
			return itemViewType;
		}

		@Override
		public int getViewTypeCount() {
			return 5;
		}

		/**
		 * Subtracts each cart's row block (items + 1) until r is no longer positive; landing
		 * exactly on 0 marks a summary row. With sizes [2, 0], rows 0 and 3 are summary rows,
		 * while row 2 ends at -1.
		 */
		private boolean isFamily(int row) {
			int r = row;
			int f = 0;
			while (r > 0) {
				r -= familys[f].size() + 1; // item size + familyname
				f++;
			}
			return r == 0;
		}

		/**
		 * Keeps subtracting blocks while r is non-negative, then steps back one; with sizes [2,
		 * 0], row 2 resolves to familys[0] and row 3 to familys[1].
		 */
		private OrderName getFamily(int row) {
			int r = row;
			int f = 0;
			while (r >= 0) {
				r -= familys[f].size() + 1; // item size + familyname
				f++;
			}
			return familys[f - 1];
		}

		/**
		 * r ends negative inside the cart's block, so size + r is the item index; with size 2, row
		 * 1 leaves r = -2 and gives index 0, and row 2 leaves r = -1 and gives index 1. row must
		 * be an item row, not a summary row.
		 */
		private OrderItem getOrden(int row) {
			int r = row;
			int f = 0;
			while (r >= 0) {
				r -= familys[f].size() + 1; // item size + familyname
				f++;
			}
			f--;
			return familys[f].get(familys[f].size() + r);
		}

	}

	/**
	 * One summary row: cart id, name, stored total, type, sync flags and its item rows.
	 */
	private class OrderName {

		private final String name;
		private final String total;
		private final int syncronized;
		private final long cartId;
		private final int cardType;
		private final List<OrderItem> list;

		OrderName(long cartId, String name, String total, int cardType,
				int syncronized) {

			this.cartId = cartId;
			this.name = name;
			this.total = total;
			this.cardType = cardType;
			this.syncronized = syncronized;
			list = new ArrayList<OrderItem>();
		}

		public int size() {
			return list.size();
		}

		public OrderItem get(int i) {
			return list.get(i);
		}

	}

	/**
	 * The column values of one item row, in the order sku, name, price, quantity and line total;
	 * the adapter reads data[column + 1].
	 */
	private class OrderItem {

		private final String[] data;

		private OrderItem(String sku, String nameProduct, String price,
				String quantity, String total) {
			data = new String[] { sku, nameProduct, price, quantity, total };
		}

	}

	/**
	 * Maps a spinner position to a filter value: 0 and 1 give FILTER_ALL, 2 gives 0, 3 gives 1 and
	 * any other position gives -1.
	 */
	private int getFilterPosition(int positionFilterState) {
		int filterState = -1;
		switch (positionFilterState) {
		case 0:
			filterState = FILTER_ALL;
			break;
		case 1:
			filterState = FILTER_ALL;
			break;
		case 2:
			filterState = 0;
			break;
		case 3:
			filterState = 1;
			break;
		default:
			break;
		}

		return filterState;
	}

	/**
	 * A plain notice with one button that only dismisses it.
	 */
	private void showDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.stencil__myoder_not_connection_title)
		.setMessage(R.string.stencil__myoder_not_connection_message)
		.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.dismiss();

			}
		}).create();

		alertDialog.show();
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view,
			int position, long id) {

		// Restyles the closed spinner's displayed row, whose label is then set to the filter's
		// name instead of the chosen option.
		TextView myText = ((TextView) adapterView.getChildAt(0));
		if (myText == null) return; // restored before its first layout: nothing shown to update yet
		myText.setTextColor(getActivity().getResources().getColor(
				R.color.stencil__greyhint));
		myText.setTextSize(17);

		if (adapterView == filterSpinner) {

			// The position is shifted down by one, so position 0 gives -1, which the checker maps
			// to the first entry.
			checkItemSelectMenuLeft((position - 1));
			positionFilter = position;

			((TextView) adapterView.getChildAt(0)).setText(getActivity()
					.getString(R.string.stencil__spinner_filter_name));
			((TextView) adapterView.getChildAt(0)).setGravity(Gravity.LEFT);
			// Rebuilds the table with this spinner's new position and the other spinner's current
			// position, both mapped through getFilterPosition.
			int positionStateFilter = stateFilterSpinner
					.getSelectedItemPosition();
			baseTableAdapter = new OrderAdapter(getActivity(),
					getFilterPosition(positionFilter),
					getFilterPosition(positionStateFilter));
		} else if (adapterView == stateFilterSpinner) {
			checkItemSelectMenuRight((position - 1));
			positionFilterState = position;
			((TextView) adapterView.getChildAt(0)).setText(getActivity()
					.getString(R.string.stencil__spinner_filter_state_name));
			((TextView) adapterView.getChildAt(0)).setGravity(Gravity.LEFT);
			int positionFilter = filterSpinner.getSelectedItemPosition();
			baseTableAdapter = new OrderAdapter(getActivity(),
					getFilterPosition(positionFilter),
					getFilterPosition(positionFilterState));
		}
		// Replacing the adapter reloads every cart and also rewrites the grand total label.
		tableFixHeaders.setAdapter(baseTableAdapter);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Called from CartFragment; it prints both stored positions and rebuilds an unfiltered table,
	 * whatever the spinners currently show.
	 */
	CartFragment.RefreshCartsListener refreshCartsListener = new CartFragment.RefreshCartsListener() {
		@Override
		public void refreshCartList() {
			System.out.println("POSITIONFILTER: " + positionFilter);
			System.out.println("POSITIONFILTERESTATE: "
					+ positionFilterState);
			baseTableAdapter = new OrderAdapter(getActivity(), FILTER_ALL,
					FILTER_ALL);
			tableFixHeaders.setAdapter(baseTableAdapter);
		}
	};
}
