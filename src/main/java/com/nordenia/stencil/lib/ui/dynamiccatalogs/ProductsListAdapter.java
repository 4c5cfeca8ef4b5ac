/*
 * Binds product rows from a cursor into ProductListItem views for a catalog list. Each row reads
 * fixed column positions, so the query feeding the adapter must keep that column order. Tapping a
 * row rebuilds the product from the cursor at that row's position and opens ProductDetailActivity
 * with the catalog id, hide-price flag and the cart from setCart; tapping the row's add-to-cart
 * icon is passed to an optional listener.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.ItemCatalog;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.ProductListItem;

public class ProductsListAdapter extends CursorAdapter {


    private static final String SUFIX_IMAGE_LARGE = "-01";
    private String mCatalogId;
    private Context mContext;
    private boolean mHidePrice = false, mHideDisc = false;
    private OnAddItemCartListener onAddItemCartListener;
	private Cart mCart;

    public ProductsListAdapter(Context context, boolean hidePrice,boolean hideDisc, String catalogId) {
        // Starts with no cursor and no auto-requery flags; rows appear only after a cursor is
        // supplied through changeCursor or swapCursor.
        super(context, null, 0);
        mContext = context;
        mHidePrice = hidePrice;
        mHideDisc = hideDisc;
        mCatalogId = catalogId;
    }
    
    public void setOnAddItemCartListener(
			OnAddItemCartListener onAddItemCartListener) {
		this.onAddItemCartListener = onAddItemCartListener;
	}
    
    public void setCart(Cart cart) {
		mCart = cart;
	}
	
	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View itemView = new ProductListItem(context);
        return itemView;
    }
    
    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        ProductListItem v = (ProductListItem) view;
        // Columns 3 to 8 are read by position: name, description, SKU, price, image path and
        // discriminator.
        final String name = cursor.getString(3);
        final String sku = cursor.getString(5);
        // The price is read as a double and turned into text, for example 12.5 becomes "12.5".
        final String price = String.valueOf(cursor.getDouble(6));
        final String path = cursor.getString(7);
        final String detalle = cursor.getString(4);
        final String discriminator = cursor.getString(8);
        String pathImageThumb = getPathImageProduct(sku + SUFIX_IMAGE_LARGE);
        v.set(sku,name, price ,path, mHidePrice, mHideDisc, discriminator, cursor.getPosition());
        // The row keeps its position in the tag because the shared cursor will have moved by the
        // time it is clicked.
        v.setTag(cursor.getPosition());
        v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ProductDetailActivity.class);
		        Bundle args = new Bundle();
		        args.putBoolean(ProductDetailActivity.HIDEPRICE, mHidePrice);
		        args.putString(ProductDetailActivity.CATALOG_ID, mCatalogId);
		        // Moves the cursor back to the clicked row so initWithAttributesByCursor reads
		        // that row's values.
		        cursor.moveToPosition((Integer) v.getTag());
		        args.putParcelable(ProductDetailActivity.NAME, ItemCatalog.initWithAttributesByCursor(cursor, mCart));
		        intent.putExtras(args);
		        mContext.startActivity(intent);
			}
		});
        
        v.imgAddItemCart.setOnClickListener(new View.OnClickListener() {
          
           @Override
           public void onClick(View v) {
              // Clicks on the icon do nothing until a listener is set.
              if (onAddItemCartListener!=null){
                  onAddItemCartListener.onAddItemCart(cursor,(Integer) v.getTag());
              }
              
           }
        });
    }

    /**
     * Returns column 1 of the last matching asset row, or the empty string when the cursor is null
     * or no row matches. Read errors are printed and swallowed, and the cursor is closed in every
     * case where it exists.
     */
    private String getPathImageProduct(String sku){
		StencilContentUri uri = new StencilContentUri(mContext);
		String selection = "assetid=?";
		String args[] = new String[]{sku};
		String pathImg = "";
		Cursor cursor = mContext.getContentResolver().query(uri.getAssetUri(), AssetQuery.PROJECTION, selection, args, null);
		if (cursor!=null){
			try {
				while (cursor.moveToNext()) {
					pathImg = cursor.getString(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		return pathImg;
	}

	/**
	 * Implemented by the list's owner to add the product at the given position to a cart.
	 */
	public static interface OnAddItemCartListener{
	    void onAddItemCart(Cursor cursor, int position);
	}
}
