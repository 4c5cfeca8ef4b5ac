/*
 * Wraps ContentResolver calls on the carts URI, plus direct lookups on the cart items, parties and
 * assets URIs, all obtained once from StencilContentUri at construction. The query, update, insert
 * and delete wrappers act on the carts URI, and every write wrapper notifies observers of that URI
 * afterwards; most cart helpers are built on them with a cart_id selection. Status flags are kept
 * with a read-modify-write: setFlag reads the current value through getStatusFlags and writes the
 * changed bits to the sincronized column.
 */
package com.nordenia.stencil.lib.core.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.PartyItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ContentUriCarts class *This class is responsible for accessing carts, cart items, parties and assets
 * of the local database through the content resolver
 */

public class ContentUriCarts {

    /**
     * Variables
     */
    private final WeakReference<ContentResolver> reference;
    /**
     * Resolved once in the constructor; cartsUri is the target of the query, update, insert and
     * delete wrappers, while the others serve only the direct resolver calls further down and
     * getCartItemsUri.
     */
    private final Uri cartsUri;
    private final Uri cartItemsUri;
    private final Uri partyUri;
    private final Uri assetUri;

    StencilContentUri stencilContent;

    /**
     * Constructs a ContentUriCarts
     *
     * @param context Used to get the content resolver and init the stencil database
     */

    public ContentUriCarts(Context context) {
        // Kept weakly; every resolver call below dereferences reference.get() without a null
        // check, so the resolver must still be reachable whenever a method runs.
        reference = new WeakReference<>(context.getContentResolver());
        stencilContent = new StencilContentUri(context);
        cartsUri = this.stencilContent.getCartsUri();
        cartItemsUri = this.stencilContent.getCartItemsUri();
        partyUri = this.stencilContent.getPartiesUri();
        assetUri = this.stencilContent.getAssetUri();
    }

    /**
     * Methods
     */
    public int getStatusFlags(String cartId){
        // Returns the int in column 7 of CartsQuery.PROJECTION for the first matching row, or 0
        // when no cart has this id; setFlag treats this value as the current flag bits.
        String selection = "cart_id=? ";
        String[] selectionArgs = {cartId};
        Cursor cursor = query(CartsQuery.PROJECTION , selection, selectionArgs, null);
        int intValueFlag = 0;
        if(cursor.moveToNext()) {
            intValueFlag = cursor.getInt(7);
        }
        cursor.close();
        return intValueFlag;
    }

    /**
     * Totals are stored as text: column 4 of the first matching row is parsed, e.g. "12.50" gives
     * 12.5, and the "0" default makes an unknown cart return 0.0. Non-numeric text makes
     * parseDouble throw.
     */
    public double getTotal(String cartId){
        String selection = "cart_id=?";
        Cursor cursor = query(CartsQuery.PROJECTION , selection, new String[]{cartId}, null);
        String strTotal = "0";
        if(cursor.moveToNext()){
            strTotal = cursor.getString(4);
        }
        cursor.close();

        return Double.parseDouble(strTotal);
    }

    public boolean isValidProductInCart(String cartId, String discriminator){

        // The character class makes the split on a literal pipe, so "A|B" yields [A, B];
        // String.split drops trailing empty pieces.
        String[] list = discriminator.split("[|]");
        List<String> discriminators = Arrays.asList(list);

        String[] PROJECTION = {
                "carts.cart_id",
                "carts.buyerType"
        };

        String selection = "cart_id=? ";
        String[] selectionArgs = {cartId};
        Cursor cursor = query(PROJECTION , selection, selectionArgs, null);
        String buyerTypeFromCart = null;
        if(cursor.moveToNext()){
            buyerTypeFromCart = cursor.getString(1);
        }

        if (cursor != null) cursor.close();
        // True only when the cart exists and its buyerType equals one of the pieces exactly, case
        // included.
        if (buyerTypeFromCart == null)
            return false;

        if (!discriminators.contains(buyerTypeFromCart))
            return false;

        return true;
    }

    /**
     * Writes extra_data through update, so observers of the carts URI are notified; returns the
     * number of rows changed, 0 for an unknown id.
     */
    public int setExtraData(String cardId, String extraData){
        ContentValues valuesCard = new ContentValues();
        valuesCard.put("extra_data", extraData);
        return update(valuesCard, "cart_id=?",new String[]{cardId});
    }

    public String getExtraData(String cardId){
        String selection = "cart_id=? ";
        String[] selectionArgs = {cardId};
        Cursor cursor = query(CartsQuery.PROJECTION , selection, selectionArgs, null);
        String strExtraData = null;
        if(cursor != null && cursor.moveToNext()) {
            strExtraData = cursor.getString(9);
        }
        if (cursor != null) cursor.close();

        // An empty JSON object is reported as null, the same as no matching cart or a null column,
        // so callers see one value for no data.
        if(strExtraData != null && strExtraData.equals("{}"))
            return null;

        return strExtraData;
    }

    public boolean isHostCart(String partyId, String cardId){
        String selection = "party_id=? AND cart_id=? ";
        String[] selectionArgs = {partyId, cardId};
        boolean val = false;
        Cursor cursor = query(CartsQuery.PROJECTION , selection, selectionArgs, null);
        if(cursor != null && cursor.moveToNext()) {
            // Column 11 of the projection must equal exactly 1; any other value, or no row for
            // this party and cart pair, gives false.
            if (cursor.getInt(11) == 1) {
                val = true;
            }else {
                val = false;
            }
        }
        if (cursor != null) cursor.close();
        return val;
    }

    public boolean hasOpenCarts(String partyId){
        // Matches non-host carts of the party whose sincronized value is 0; since setFlag stores
        // flag bits there, a cart with any bit set, such as the backorder flag, is not counted.
        // One matching row is enough for true.
        String selection = "party_id=? AND is_host=? AND sincronized=? ";
        String[] selectionArgs = {partyId, "0", String.valueOf(0)};
        boolean val = false;
        Cursor cursor = query(CartsQuery.PROJECTION , selection, selectionArgs, null);
        if(cursor != null && cursor.moveToNext()) {
            val = true;
        }
        if (cursor != null) cursor.close();
        return val;
    }

    public int setBackorderFlag(String cardId, boolean turnOn){
        return setFlag(StencilContract.FLAG_BACKORDER, cardId, turnOn);
    }

    /**
     * Read-modify-write on the flag bits: e.g. stored 5 (binary 101) with flag 4 and turnOn false
     * gives 1, and with turnOn true it stays 5. For an unknown cart the read yields 0 and the
     * update changes no rows, returning 0.
     */
    public int setFlag(int flag, String cardId, boolean turnOn){
        ContentValues valuesCard = new ContentValues();
        int flags = getStatusFlags(cardId);
        if(turnOn)
            flags |= flag;
        else
            flags &= ~flag;
        valuesCard.put("sincronized", flags);
        return update(valuesCard, "cart_id=?",new String[]{cardId});
    }

    /**
     * Resolvers on the carts uri
     */

    @Nullable
    public final Cursor query(@Nullable final String[] projection,
                              @Nullable final String selection, @Nullable final String[] selectionArgs,
                              @Nullable final String sortOrder) {
        // The returned cursor belongs to the caller, who must close it.
        return reference.get().query(cartsUri, projection, selection, selectionArgs, sortOrder);
    }

    public final int update(@Nullable final ContentValues values,
                            @Nullable final String where, @Nullable final String[] selectionArgs) {
        int response = reference.get().update(cartsUri, values, where, selectionArgs);
        // The notification follows every update, even when no row changed, so observers of the
        // carts URI re-query.
        reference.get().notifyChange(cartsUri, null);
        return response;
    }

    @Nullable
    public final Uri insert(@Nullable final ContentValues values) {
        final Uri response = reference.get().insert(cartsUri, values);
        reference.get().notifyChange(cartsUri, null);
        return response;
    }

    public final int delete(@Nullable final String where, @Nullable final String[] selectionArgs) {
        int response = reference.get().delete(cartsUri, where, selectionArgs);
        reference.get().notifyChange(cartsUri, null);
        return response;
    }

    public Uri getCartItemsUri() {
        return cartItemsUri;
    }

    public final int updateByCartId(@Nullable final ContentValues values,
                            @Nullable final String cartId) {

        int response = reference.get().update(cartsUri, values, "cart_id=?", new String[]{cartId});
        reference.get().notifyChange(cartsUri, null);
        return response;
    }

    public PartyPojo getPartyById(String partyId){

        String selection = "party_id=?";
        Cursor cursor = reference.get().query(partyUri,
                PartyQuery.PROJECTION , selection, new String[]{String.valueOf(partyId)}, null);

        PartyPojo partyPojo = null;

        // Only the first matching row is used; its stored JSON is turned into a PartyPojo with
        // Gson, and null is returned when no party matches.
        if(cursor != null && cursor.moveToNext()){
            PartyItem partyItem = PartyItem.initWithCursor(cursor);
            partyPojo = new Gson().fromJson(partyItem.getJsonData(),PartyPojo.class);
        }
        if (cursor != null) cursor.close();

        return partyPojo;
    }

    public CartItem getCartItemById(String cartId){
        String selection = "cart_id=? ";
        String[] selectionArgs = {cartId};
        Cursor cursor = query(CartsQuery.PROJECTION , selection, selectionArgs, null);
        CartItem cartItem = null;

        if(cursor != null && cursor.moveToNext()) {
            cartItem = CartItem.initWithCursor(cursor);
        }
        if (cursor != null) cursor.close();

        return cartItem;
    }

    /**
     * Returns the quantity the item would have after adding one: a stored "3" gives 4, and no row
     * gives 1. The cart_items quantity is text, so a non-numeric value makes parseInt throw, and
     * the finally block still closes the cursor.
     */
    public int getQuantityItems(String cartId, String productSku){

        String[] PROJECTION = {
                "cart_items.quantity"
        };

        Cursor cursorItems = reference.get().query(cartItemsUri, PROJECTION,
                "cart_id=? AND sku=?", new String[]{cartId,productSku}, null);

        int quantity = 1; //item is not in cart

        try {
            if(cursorItems != null && cursorItems.moveToNext()){
                String qty = cursorItems.getString(0);
                quantity = Integer.parseInt(qty)+1;
            }
        } finally {
            if (cursorItems != null) cursorItems.close();
        }

        return quantity;
    }

    public String getNameCart(String cartId){

        String[] PROJECTION = {
                "carts.name"
        };

        Cursor cursorItems = reference.get().query(cartsUri, PROJECTION,
                "cart_id=?", new String[]{cartId}, null);

        // Empty string, not null, when no cart has this id.
        String name = "";

        if(cursorItems != null && cursorItems.moveToNext()){
            name = cursorItems.getString(0);
        }
        if (cursorItems != null) cursorItems.close();

        return name;
    }

    public String getCatalogNameById(String catalogId){
        String catalogName = "";
        String selection = "assetid=? ";

        // Asset ids are looked up with ".ziplf" appended to the catalog id, e.g. "c1" becomes
        // "c1.ziplf". If several rows match, the loop leaves the custom1 of the last one.
        Cursor cursor = reference.get().query(assetUri, AssetQuery.PROJECTION_SEARCH , selection, new String[]{catalogId+".ziplf"}, null);

        if(cursor != null){
            while(cursor.moveToNext()) {
                catalogName = cursor.getString(cursor.getColumnIndex("custom1"));
            }
            cursor.close();
        }
        // Removes every "Name:" occurrence, not just a leading one, e.g. "Name:Spring" gives
        // "Spring"; an id with no match returns "".
        catalogName = catalogName.replace("Name:","");

        return catalogName;
    }

    public List<ProductItem> getCartItems(String cartId){

        List<ProductItem> productItems = new ArrayList<>();

        String selection = "cart_id=?";
        Cursor cursor = reference.get().query(cartItemsUri, CartItemsQuery.PROJECTION , selection, new String[]{cartId}, null);
        // One ProductItem per cart_items row, in cursor order; an empty list, never null, when
        // there are no rows or the cursor is null.
        if(cursor != null){
            while(cursor.moveToNext()) {
                ProductItem productItem = ProductItem.initWithCursor(cursor);
                productItems.add(productItem);
            }
            cursor.close();
        }

        return productItems;
    }

}
