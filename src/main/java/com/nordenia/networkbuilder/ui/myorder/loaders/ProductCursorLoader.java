/*
 * Loads product rows in the background and, alongside the cursor, derives two item limits from a
 * master asset. It matches the rows against the saved order to rebuild per-SKU Products carrying
 * their ordered quantities. The limits, the product table and the order totals stay in fields
 * after each load, for the caller to read through the getters.
 */
package com.nordenia.networkbuilder.ui.myorder.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCursorLoader extends CursorLoader {

	protected final Gson gson=new Gson();
	private Context ctx;
	/**
	 * Both limits default to Integer.MAX_VALUE, meaning no limit, and stay there whenever parsing
	 * doesn't yield a number.
	 */
	private int[] maxItems = new int[2];
	private Hashtable<String, Product> items = new Hashtable<String, Product>();
	private Totals mTotals = new Totals();
	
	public ProductCursorLoader(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
		ctx = context;
		for (int i = 0; i < maxItems.length; i++) {
			maxItems[i] = Integer.MAX_VALUE;
		}
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = super.loadInBackground();
		// A fresh table on each load, so getOrderItems returns only what the latest load built.
		items = new Hashtable<String, Product>();
		
		MyOrderNavegationManager enm = new MyOrderNavegationManager(getContext());
		
		StencilContentUri content = new StencilContentUri(getContext());

		Cursor master = getContext().getContentResolver().query(content.getAssetUri(), AssetQuery.PROJECTION,
				 "custom10 like '%Master'",
				null, null);

		// The item limits are parsed from the master asset's custom10 value
		if (master.moveToFirst()) {
			// Column 2 of the master row, minus its first seven characters, is split on commas.
			// Only the first piece is used: its first two characters are dropped and the rest is
			// split on colons into the two limits.
			String replace2 = master.getString(2).substring(7);
			String[] split = TextUtils.split(replace2, ",");
			if (split.length > 0) {
					String[] split2 = TextUtils.split(split[0].substring(2),
							"\\:");

					try {
						maxItems[0] = Integer.parseInt(split2[0]);
					} catch (NumberFormatException e) {
						maxItems[0] = Integer.MAX_VALUE;
					}

					try {
						maxItems[1] = Integer.parseInt(split2[1]);
					} catch (NumberFormatException e) {
						maxItems[1] = Integer.MAX_VALUE;
					} catch (ArrayIndexOutOfBoundsException e) {
						maxItems[1] = Integer.MAX_VALUE;
					}
			}
		}
		master.close();
		JSONObject jsonObj = null;
		// If the saved order data is missing or not valid JSON, no products are built and the
		// cursor is returned alone.
		try {
			jsonObj = new JSONObject(enm.getJsonData());
		} catch (Exception e) {
		}
		// A null field, malformed JSON or a missing "Order" key ends matching silently, keeping
		// the Products built so far.
		if (jsonObj != null) {
			try {
				if (jsonObj.has("TOTALS")) {
					mTotals=gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
				}
				Order order=gson.fromJson(jsonObj.get("Order").toString(), Order.class);
				List<OrderItem> orderItems = order.OrderItems;
				if (cursor.moveToFirst()) {
					do {
						final String sku = cursor
								.getString(5);
						createItem(sku, cursor, orderItems);
					} while (cursor.moveToNext() && orderItems.size() > 0);
				}
			} catch (NullPointerException ne) {

			} catch (JsonSyntaxException je) {

			} catch (JSONException e) {

			}
		}
		return cursor;

	}

	private Product createItem(final String sku, final Cursor cursor,
			List<OrderItem> orderItems) {
		Product item;
		if (items.containsKey(sku)) {
			item = items.get(sku);
		} else {
			item = new Product(ctx, cursor, false);
			items.put(sku, item);
		}
		// The matched order item is removed so it is applied only once and the caller's loop can
		// tell when all are used. The break right after the removal avoids a
		// ConcurrentModificationException from the for-each iterator.
		for (OrderItem oderItem : orderItems) {
			if (item.Sku.equals(oderItem.Sku)) {
				item.Qty = oderItem.Qty;
				orderItems.remove(oderItem);
				break;
			}
		}
		return item;
	}

	public Hashtable<String, Product> getOrderItems() {
		return items;
	}

	public Totals getTotals() {
		return mTotals;
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public int[] getMaxItems() {
		return maxItems;
	}

}
