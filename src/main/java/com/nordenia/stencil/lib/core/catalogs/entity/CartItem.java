/*
 * Builds CartItem values from rows of the cart-items content provider. getCartItems queries by
 * cart id, getListWithCursor walks and closes the cursor, and initWithCursor maps one row by fixed
 * column positions.
 */
package com.nordenia.stencil.lib.core.catalogs.entity;

import android.app.Activity;
import android.database.Cursor;

import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;

import java.util.ArrayList;
import java.util.List;

public class CartItem {
    public String sku;
    public String catalogId;
    public String catalogPage;
    public int quantity;
    public int BkOdrQty;
    public String basePrice;
    public String description;
    public long cartId;
    public String discriminator;
    public String uom;
    public String drawablePath;
    public String name;
    
	public static CartItem initWithCursor(Cursor c) {
		CartItem item = new CartItem();
		
		//	sku, description, quantity, basePrice, discriminator
		item.sku 			= c.getString(5);
		item.basePrice 	= c.getString(4);
		item.description 	= c.getString(1);
		item.quantity 		= c.getInt(2);
		//image_path
		item.drawablePath = c.getString(6);
		//D: Buyers
		item.discriminator= c.getString(7);	
		//BkOdrQty
		item.BkOdrQty = c.getInt(8);
		
		return item;
	}
	
	public static List<CartItem> getListWithCursor(Cursor cursor) {
		List<CartItem> items = new ArrayList<CartItem>();
		
		// moveToNext starts before the first row, so an empty cursor gives an empty list; the
		// cursor is closed afterwards, so callers must not reuse it.
		while(cursor.moveToNext()) {
			items.add( CartItem.initWithCursor(cursor) );
		}

		cursor.close();
		
		return items;
	}
	
	public static List<CartItem> getCartItems (String cartId,Activity mActivity) {
		String finalSelection = "cart_id=?";
		StencilContentUri mStencilUri = new StencilContentUri(mActivity); 
		// The cart id is bound through the ? placeholder as a selection argument, not joined into
		// the selection text.
		Cursor cursor = mActivity.getContentResolver().query(mStencilUri.getCartItemsUri(), CartItemsQuery.PROJECTION, finalSelection,
				new String[]{ String.valueOf(cartId) }, null);

		return CartItem.getListWithCursor(cursor);
	}
    
}
