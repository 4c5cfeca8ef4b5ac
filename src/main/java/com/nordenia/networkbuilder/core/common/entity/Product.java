/*
 * A catalog product built from a joined products, prices and assets cursor row, with quantity
 * bounds for cart editing and conversion into an OrderItem. The cursor constructor reads columns
 * by the ProductsQuery indices, fills in a missing content path through an asset lookup, and
 * parses a colon-separated custom1 field into order type, featured and required flags. increase
 * and decrease keep Qty within [required ? 1 : 0, maxQty]. createOrderItem then copies the current
 * values into an OrderItem for submission.
 */
package com.nordenia.networkbuilder.core.common.entity;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;

import java.io.Serializable;

/**
 * Product entity POJO.
 */

public class Product implements Serializable {

	private static final long serialVersionUID = 5497449268811086737L;

	@Expose
	@SerializedName("Name")
	public String name;
	@Expose
	public String Description;
	@Expose
	public String Sku;
	@Expose
	@SerializedName("Path")
	public String path;
	@Expose
	public double Price;

	@Expose
	@SerializedName("Tax")
	public double tax;
	
	@Expose
	@SerializedName("TaxCode")
	public String taxCode;
	@Expose
	public int Qty;
	
	@Expose
	public double UV;
	
	@Expose
	public double PV;
	
	@Expose
	public double PromoPrice;
	
	@Expose
	public String PromoItemId;
	
	/**
	 * Starts as "" instead of null; the cursor constructor never changes it.
	 */
	public String orderItemID = "";
	
	public String orderType;
	/**
	 * Integer.MAX_VALUE means there is no limit. The cursor constructor replaces it only when
	 * custom6 parses as an integer.
	 */
	public int maxQty = Integer.MAX_VALUE;
	public String customerType;
	public boolean isFeatured;
	public boolean isRequired;
	public boolean hasConflict;
	public int bkOdrQty;
	public int availQty;

	/**
	 * The cursor must be positioned on a row whose columns follow ProductsQuery.PROJECTION, or
	 * every index below reads the wrong column.
	 */
	public Product(Context ctx, Cursor cursor, boolean shouldApplyBusinessLogic) {
		name = cursor.getString(ProductsQuery.NAME);
		Sku = cursor.getString(ProductsQuery.SKU);
		Price = cursor.getDouble(ProductsQuery.PRICE);
		path = cursor.getString(ProductsQuery.CONTENTPATH);
		// Only when the joined asset column is null does this run a second query on the assets
		// provider, and that query may also return null.
		if (path == null) {
			path = getPathProduct(ctx, Sku);
		}
		Description = cursor.getString(ProductsQuery.DESCRIPTION);
		customerType = cursor.getString(ProductsQuery.CUSTOM5);
		PV = cursor.getDouble(ProductsQuery.CUSTOM3);
		UV = cursor.getDouble(ProductsQuery.CUSTOM2);
		// custom1 is split on ':'. For example "A:F:R" gives orderType "A", isFeatured true and
		// isRequired true, while "A" alone gives orderType "A" with both flags false.
		String information = cursor.getString(ProductsQuery.CUSTOM1);
		if (information != null) {
			String[] split = TextUtils.split(information, "\\:");
			if (split.length > 1) {
				isFeatured = "F".equals(split[1]);
				isRequired = split.length > 2 && "R".equals(split[2]);
			}
			orderType = split[0];
			// A required product gets Qty 1 when business logic is not applied; otherwise Qty
			// comes from the quantity column. When custom1 is null, Qty stays 0 and orderType
			// stays null.
			if (isRequired && !shouldApplyBusinessLogic) {
				Qty = 1;
			} else {
				Qty = cursor.getInt(ProductsQuery.QUANTITY);
			}
		}

		// Stock figures are not in the projection, so they start at 0 here.
		bkOdrQty = 0;
		availQty = 0;

		try {
			// The value is trimmed before parsing, so " 5 " gives maxQty 5. A null column makes
			// trim throw NullPointerException, and text such as "abc" throws
			// NumberFormatException; both are caught, which keeps MAX_VALUE.
			maxQty = Integer.parseInt(cursor.getString(ProductsQuery.CUSTOM6).trim());
		} catch (NumberFormatException | NullPointerException e) {
			// no usable limit: keep the default maximum
		}
	}

	/**
	 * Creates a product with only a name, where Qty is 0 and maxQty is unlimited.
	 */
	public Product(String name) {
		this.name = name;
	}

	/**
	 * Returns false without changing Qty once Qty has reached maxQty; for example, with maxQty 3
	 * and Qty 3 nothing happens.
	 */
	public boolean increase() {
		boolean increased;
		if (Qty < maxQty) {
			Qty++;
			increased = true;
		} else {
			increased = false;
		}
		return increased;
	}

	/**
	 * The floor is 1 for a required product and 0 otherwise, so a required product at Qty 1
	 * returns false and cannot be removed by decrementing.
	 */
	public boolean decrease() {
		boolean decreased;
		if (Qty > (isRequired ? 1 : 0)) {
			Qty--;
			decreased = true;
		} else {
			decreased = false;
		}
		return decreased;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Copies name-independent pricing, volume, stock and path values into a new OrderItem.
	 * OrderItemID and Description are not set on it.
	 */
	public OrderItem createOrderItem() {
		OrderItem oi = new OrderItem();
		oi.Qty = this.Qty;
		oi.Sku = this.Sku;
		oi.Price = this.Price;
		oi.UV = this.UV;
		oi.PV = this.PV;
		oi.AvailQty = this.availQty;
		oi.BkOdrQty = this.bkOdrQty;
		oi.Path = this.path;
		oi.Tax = this.tax;
		oi.TaxCode = this.taxCode;
		return oi;
	}

	/**
	 * Projection for the product catalog query, with constants giving each column's position.
	 */
	public interface ProductsQuery {
		String[] PROJECTION = { 
				"products._id", 
				"products.catalogId",
				"products.catalogPage", 
				"products.name", 
				"products.description", 
				"products.sku", 
				"products.quantity", 
				"prices_lists.ammount", 
				"assets.contentpath", 
				"products.custom5", 
				"prices_lists.priceList",
				"products.custom1", 
				"products.custom2", 
				"products.custom3", 
				"products.custom4",
				"products.custom6",
		};

		/**
		 * Each constant must equal its column's position in PROJECTION. For example, CUSTOM6 is 15
		 * because "products.custom6" is the sixteenth entry.
		 */
		int ID = 0;
		int CATALOGID = 1;
		int CATALOGPAGE = 2;
		int NAME = 3;
		int DESCRIPTION = 4;
		int SKU = 5;
		int QUANTITY = 6;
		int PRICE = 7;
		int CONTENTPATH = 8;
		int CUSTOM5 = 9;
		int PRICELIST = 10;
		int CUSTOM1 = 11;
		int CUSTOM2 = 12;
		int CUSTOM3 = 13;
		int CUSTOM4 = 14;
		int CUSTOM6 = 15;
	}

	/**
	 * Two products are equal when their Sku values are equal, whatever the other fields hold; this
	 * Sku must be non-null for the comparison to run.
	 */
	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		if (o instanceof Product) {
			equals = this.Sku.equals(((Product) o).Sku);
		}
		return equals;
	}

	/**
	 * Looks up the asset whose id is the SKU plus "-01", so SKU "1234" queries assetid "1234-01".
	 * It takes the content path of the first matching row and returns null when the cursor is null
	 * or empty. The cursor is closed on both paths.
	 */
	private String getPathProduct(Context ctx, String sku) {
		String path = null;
		String ASSETTAG = "-01";
		String suffixSku = sku + ASSETTAG;
		StencilContentUri su = new StencilContentUri(ctx);
		String selection = "assetid=?";
		String[] selectionArgs = new String[] { suffixSku };
		Cursor assetsCursor = ctx.getContentResolver().query(su.getAssetUri(), AssetQuery.PROJECTION, selection, selectionArgs, null);
		if (assetsCursor != null && assetsCursor.moveToNext()) {
			path = assetsCursor.getString(AssetQuery.CONTENTPATH);
		}
		if (assetsCursor != null) {
			assetsCursor.close();
		}
		return path;
	}
}
