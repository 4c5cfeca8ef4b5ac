package com.nordenia.stencil.lib.core.catalogs.entity;

import android.database.Cursor;

import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;

/**
 * A product in a cart (a cart_items row), its values as stored: {@code price} is the unit price the
 * user may have edited, {@code originPrice} the catalog's price.
 */
public class ProductItem {
	public String sku;
	public String title;
	public String drawablePath;
	public String originPrice;
	public String price;
	public String qty;
	public String discriminator;

	public ProductItem(String sku, String title, String drawablePath, String originPrice, String price, String qty,
			String discriminator) {
		this.sku = sku;
		this.title = title;
		this.drawablePath = drawablePath;
		this.originPrice = originPrice;
		this.price = price;
		this.qty = qty;
		this.discriminator = discriminator;
	}

	/** The item at the cursor's row, the cursor holding {@link CartItemsQuery#PROJECTION}. */
	public static ProductItem initWithCursor(Cursor cursor) {
		return new ProductItem(cursor.getString(CartItemsQuery.SKU), cursor.getString(CartItemsQuery.PRODUCTNAME),
				cursor.getString(CartItemsQuery.PATH), cursor.getString(CartItemsQuery.ORIGINPRICE),
				cursor.getString(CartItemsQuery.UNITPRICE), cursor.getString(CartItemsQuery.QUANTITY),
				cursor.getString(CartItemsQuery.BUYERTYPE));
	}

	public String getTitle() {
		return title;
	}
}
