/*
 * Builds cart models from rows of the carts table, either from a cursor the caller has already
 * positioned or by querying the carts content URI for one cart id. Columns are read through the
 * CartsQuery index constants, so the cursor must use CartsQuery.PROJECTION, which puts is_host at
 * index 11.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.entity;

import android.content.Context;
import android.database.Cursor;

import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;

public class CartItem {

    /**
     * The is_host value that marks a host cart.
     */
    private static final int HOST_CART=1;

    String id;
    String name;
    String total;
    String buyerType;
    Cursor cursor;
    boolean isHostCart;


    /**
     * Reads the cursor's current row; a closed cursor yields null instead of an item.
     */
    public static CartItem initWithCursor(Cursor cursor) {
        CartItem cartItem = new CartItem();
        if(!cursor.isClosed()) {
            cartItem.setId(cursor.getString(CartsQuery.CARTID));
            cartItem.setName(cursor.getString(CartsQuery.NAME));
            cartItem.setTotal(cursor.getString(CartsQuery.TOTAL));
            // An is_host value of 1 sets isHostCart and replaces the buyer type with "Host". Any
            // other value keeps the buyerType column as it is.
            cartItem.setHostCart(cursor.getInt(CartsQuery.IS_HOST)==HOST_CART);
            int isHost=cursor.getInt(CartsQuery.IS_HOST);
            if(isHost==HOST_CART){
                cartItem.setBuyerType("Host");
            }else{
                cartItem.setBuyerType(cursor.getString(CartsQuery.BUYERTYPE));
            }

            // Keeps the cursor itself, not a copy of the row, so later moves of that cursor change
            // what this reference points at.
            cartItem.setCursor(cursor);
        }else{
            cartItem=null;
        }
        return cartItem;
    }

    public static CartItem initWithId(String id, Context context) {
        CartItem cartItem = null;
        StencilContentUri content = new StencilContentUri(context);
        String catalogIdSelection = "cart_id=?";
        String[] catalogIdSelectionArgs = new String[]{id};
        Cursor cursor = context.getContentResolver().query(content.getCartsUri(), CartsQuery.PROJECTION, catalogIdSelection, catalogIdSelectionArgs, null);
        // Every matching row is read, so if cart ids repeat, the last row wins. A row that throws
        // is logged and the item from the earlier row is kept. No rows or a null cursor give null.
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                try {
                    cartItem=CartItem.initWithCursor(cursor);

                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return cartItem;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getBuyerType() {
        return buyerType;
    }

    public void setBuyerType(String buyerType) {
        this.buyerType = buyerType;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public boolean isHostCart() {
        return isHostCart;
    }

    public void setHostCart(boolean hostCart) {
        isHostCart = hostCart;
    }
}
