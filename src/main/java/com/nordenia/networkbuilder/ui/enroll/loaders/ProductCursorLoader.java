/*
 * Loads products from the given query and, on a background thread, merges quantities from a saved
 * JSON order into them. It also builds a separate list of featured products and reads two item
 * limits from an asset row whose custom10 ends in Master. The constructor parses the saved JSON;
 * loadInBackground fills the featured list first, then runs the main query and records one Product
 * per SKU in a table. Quantities come from either a SubmitEnroll section, using the initial or
 * autoship order as isAutoShipOrder says, or the first order under AUTOSHIP_ORDERS_TAG. The
 * getters return what the last load produced.
 */
package com.nordenia.networkbuilder.ui.enroll.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nordenia.networkbuilder.core.autoship.entity.NBGetAutoOrder;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.networkbuilder.core.enroll.entity.InitialOrder;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCursorLoader extends CursorLoader {

	protected final Gson gson = new Gson();

	/**
	 * Keyed by SKU; createItem reuses an existing entry, so a SKU seen on several rows shares one
	 * Product.
	 */
	private Hashtable<String, Product> items = new Hashtable<String, Product>();

	/**
	 * Chooses both the order section that supplies quantities and the comma field of the master
	 * asset that supplies the limits.
	 */
	final boolean isAutoShipOrder;

	protected Totals mTotals = new Totals();

	protected List<Product> featuredProducts;

	protected final String featuredSelection;

	/**
	 * Integer.MAX_VALUE in either slot means no limit.
	 */
	private int[] maxItems = new int[2];

	protected JSONObject jsonObj;

	public ProductCursorLoader(Context context, Uri uri, String[] projection, String selection,
							   String[] selectionArgs, String sortOrder, boolean isAutoShipOrder,
							   String featuredSelection, String savedJson) {

		super(context, uri, projection, selection, selectionArgs, sortOrder);
		this.isAutoShipOrder = isAutoShipOrder;
		this.featuredSelection = featuredSelection;
		try {
			// A null or malformed savedJson leaves jsonObj null, which turns off all quantity
			// merging and leaves the limits unlimited.
			jsonObj = new JSONObject(savedJson);
		} catch (Exception e) {
			jsonObj = null;
		}
		for (int i = 0; i < maxItems.length; i++) {
			maxItems[i] = Integer.MAX_VALUE;
		}
	}

	@Override
	public Cursor loadInBackground() {
		//load featured prod
		featuredProducts = loadFeaturedProducts(jsonObj);

		Cursor cursor = super.loadInBackground();
		if (jsonObj != null) {
			Gson gson = new Gson();
			List<OrderItem> orderItems;
			try {
				orderItems = new ArrayList<OrderItem>();
				if (jsonObj.has("TOTALS")) {
					// Gson returns null for a JSON null, which the later checks replace.
					mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
				}
				if (jsonObj.has("SubmitEnroll")) {
					SubmitEnroll localSubmitEnroll = gson.fromJson(
							jsonObj.getJSONObject("SubmitEnroll").toString(), SubmitEnroll.class);
					if (isAutoShipOrder) {
						AutoshipOrder mAutoshipOrder = localSubmitEnroll.AutoshipOrder;
						if(mAutoshipOrder != null){
							orderItems = mAutoshipOrder.OrderItems;
						}
					} else {
						InitialOrder mInitialOrder = localSubmitEnroll.InitialOrder;
						if(mInitialOrder != null){
							orderItems = mInitialOrder.OrderItems;
						}
					}
					if (mTotals == null) {
						mTotals = new Totals();
					}
				} else if (jsonObj.has("AUTOSHIP_ORDERS_TAG")) {
					String response = jsonObj.getJSONObject("AUTOSHIP_ORDERS_TAG").toString();
					NBGetAutoOrder orders = gson.fromJson(response, NBGetAutoOrder.class);
					// Only the first autoship order is used; an empty list throws
					// IndexOutOfBoundsException, caught below, so the cursor is returned with no
					// items recorded.
					AutoshipOrder autoOrder = orders.getAutoOrders().get(0);
					orderItems = autoOrder.OrderItems;
					// Autoship totals are taken from the order only when TOTALS did not give a
					// usable object.
					if (mTotals == null) {
						mTotals = new Totals();
						mTotals.autoshipOrderTotals = autoOrder.OrderTotal;
					}
				}
				// The loop ends once every order item has been matched and removed, so later rows
				// never enter the items table. Any caught exception below stops merging but still
				// returns the cursor, possibly with a partly filled table.
				if (cursor.moveToFirst()) {
					do {
						final String sku = cursor.getString(5);
						createItem(sku, cursor, orderItems);
					} while (cursor.moveToNext() && orderItems.size() > 0);
				}
			} catch (NullPointerException | IndexOutOfBoundsException e) {
			} catch (JsonSyntaxException e) {
			} catch (JSONException e) {
			}
		}
		return cursor;
	}

	// Reads two ':'-separated limits after a two-character prefix; unparsable values mean no limit.
	private void createMaxItemsArray(String maxItemsParam) {
		// For example "xx3:5" gives limits 3 and 5, "xx3" gives 3 and no limit, and "xxa:5" gives
		// no limit and 5.
		String[] spl = TextUtils.split(maxItemsParam.substring(2), "\\:");
		try {
			maxItems[0] = spl.length > 0 ? Integer.parseInt(spl[0]) : Integer.MAX_VALUE;
		} catch (NumberFormatException e) {
			maxItems[0] = Integer.MAX_VALUE;
		}
		try {
			maxItems[1] = spl.length > 1 ? Integer.parseInt(spl[1]) : Integer.MAX_VALUE;
		} catch (NumberFormatException e) {
			maxItems[1] = Integer.MAX_VALUE;
		}
	}

	private List<Product> loadFeaturedProducts(JSONObject jsonObj) {
		List<Product> returnList = new ArrayList<Product>();
		StencilContentUri contentUri = new StencilContentUri(getContext());
		Cursor cursorItems = getContext().getContentResolver()
				.query(contentUri.getProductPriceUri(), Product.ProductsQuery.PROJECTION,
						featuredSelection, null, "products.custom4 ASC");

		// The first asset whose custom10 ends in Master holds the limit settings in its third
		// column.
		Cursor master = getContext().getContentResolver()
				.query(contentUri.getAssetUri(), AssetQuery.PROJECTION,
						"custom10 like '%Master'", null, null);

		// Without a master row both cursors are closed and an empty featured list is returned.
		if (master.moveToFirst()) {
			String maxItemsParam = master.getString(2);
			// After the first seven characters are dropped, the rest is split on commas: field 1
			// holds the initial-order limits and field 2 the autoship limits.
			maxItemsParam = maxItemsParam.substring(7);
			String[] spl = TextUtils.split(maxItemsParam, ",");
			master.close();
			while (cursorItems.moveToNext()) {
				// Each featured row becomes a Product; its quantity is copied from the first order
				// item with the same SKU.
				Product product = new Product(getContext(), cursorItems, true);
				try {
					if (jsonObj != null) {
						if (jsonObj.has("SubmitEnroll")) {
							JSONObject jsonSubmitEnroll = jsonObj.getJSONObject("SubmitEnroll");
							// The SubmitEnroll JSON is parsed again for every featured row, and
							// the limits are reparsed each time with the same result.
							SubmitEnroll localSubmitEnroll = gson.fromJson(jsonSubmitEnroll.toString(), SubmitEnroll.class);
							if (isAutoShipOrder) {
								if (spl.length > 2) {
									createMaxItemsArray(spl[2]);
								}
								AutoshipOrder mAutoshipOrder = localSubmitEnroll.AutoshipOrder;
								for (OrderItem item : mAutoshipOrder.OrderItems) {
									if (product.Sku.equals(item.Sku)) {
										product.Qty = item.Qty;
										break;
									}
								}
							} else {
								if (spl.length > 1) {
									createMaxItemsArray(spl[1]);
								}
								InitialOrder mInitialOrder = localSubmitEnroll.InitialOrder;
								for (OrderItem item : mInitialOrder.OrderItems) {
									if (product.Sku.equals(item.Sku)) {
										product.Qty = item.Qty;
										break;
									}
								}
							}
						} else if (jsonObj.has("AUTOSHIP_ORDERS_TAG")) {
							if (spl.length > 2) {
								createMaxItemsArray(spl[2]);
							}
							String response = jsonObj.getJSONObject("AUTOSHIP_ORDERS_TAG").toString();
							AutoshipOrder autoOrder = gson.fromJson(response, NBGetAutoOrder.class).getAutoOrders().get(0);
							for (OrderItem item : autoOrder.OrderItems) {
								if (product.Sku.equals(item.Sku)) {
									product.Qty = item.Qty;
									break;
								}
							}
						}

					}
				} catch (NullPointerException | IndexOutOfBoundsException npe) {

				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A product is added even when matching failed, keeping the quantity it was built
				// with.
				returnList.add(product);
			}
			cursorItems.close();
		} else {
			master.close();
			cursorItems.close();
		}
		return returnList;
	}

	/**
	 * Returns the cached Product for the SKU or builds one from the current cursor row. The
	 * matched order item is removed, which shrinks the list that ends the caller's loop; breaking
	 * right after the removal keeps the for-each iterator from running on. Example: items [A, B]
	 * and rows A, C, B: A matches and leaves [B], C matches nothing, B matches and empties the
	 * list, so loading stops.
	 */
	protected Product createItem(final String skuId, Cursor cursor, List<OrderItem> orderItems) {
		Product item;
		if (items.containsKey(skuId)) {
			item = items.get(skuId);
		} else {
			item = new Product(getContext(), cursor, true);
			items.put(skuId, item);
		}
		for (OrderItem oderItem : orderItems) {
			if (item.Sku.equals(oderItem.Sku)) {
				item.Qty = oderItem.Qty;
				orderItems.remove(oderItem);
				break;
			}
		}
		return item;
	}

	/**
	 * Returns the live table, not a copy.
	 */
	public Hashtable<String, Product> getOrderItems() {
		return items;
	}

	public List<Product> getFeaturedProducts() {
		return featuredProducts;
	}

	public Totals getTotals() {
		return mTotals;
	}

	/**
	 * Returns the array itself; index 0 and 1 hold the two limits.
	 */
	public int[] getMaxItems() {
		return maxItems;
	}
}
