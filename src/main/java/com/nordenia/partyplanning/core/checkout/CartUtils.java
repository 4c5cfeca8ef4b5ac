/*
 * Adds catalog items to shopping carts through the app's content provider and keeps each cart's
 * total and JSON extra data in step with its items. addItemCart first checks that the cart's buyer
 * type appears in the item's pipe-separated list, then inserts the item or raises its quantity.
 * After that it reloads every item, resets prices to their original price, recalculates the total
 * and rewrites the extra data's item list. addItemNewCart instead writes a single item with
 * quantity 1 and sets the total to that item's price. newCartWithItem only builds the
 * cart-creation dialog, and the caller has to show it.
 */
package com.nordenia.partyplanning.core.checkout;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.gson.Gson;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.OrderItem;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.CreateCartDialogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogListFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.ItemCatalog;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CartUtils {

    /**
     * Passed to the dialog from newCartWithItem only if set before that call.
     */
    private DynamicCatalogListFragment.NewCartListContentListener newCartWithItemListener;
    /**
     * Used for reading item lists and reading or writing a cart's extra data.
     */
    private ContentUriCarts mContentUriCarts;
    private FragmentActivity fragmentActivity;

    public void setNewCartWithItemListener(DynamicCatalogListFragment.NewCartListContentListener newCartWithItemListener) {
        this.newCartWithItemListener = newCartWithItemListener;
    }

    public CartUtils(FragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
        this.mContentUriCarts = new ContentUriCarts(fragmentActivity);
    }

    public void addItemNewCart(String cartId, ItemCatalog itemCatalog) {
        StencilContentUri content = new StencilContentUri(getActivity());

        // The total is set to the item's price, not added to it, so the cart ends up costing
        // exactly one unit of this item.
        ContentValues valuesCart = getValuesCart(itemCatalog);
        valuesCart.put("cart_id", cartId);
        valuesCart.put("quantity", String.valueOf(1));

        String productPrice = itemCatalog.getPriceItem();
        ContentValues valuesTotal = new ContentValues();
        valuesTotal.put("total", productPrice);
        valuesTotal.put("cart_id", cartId);

        getActivity().getContentResolver().insert(content.getCartItemsUri(), valuesCart);
        getActivity().getContentResolver().update(content.getCartsUri(), valuesTotal, "cart_id=?", new String[] {cartId});
    }

    /**
     * The item's buyer-type discriminator goes into the buyerType column; the original and unit
     * prices both start at the catalog price, and the unit is always "USD".
     */
    public ContentValues getValuesCart(ItemCatalog itemCatalog) {
        ContentValues valuesCart = new ContentValues();
        valuesCart.put("drawable_path", itemCatalog.getPathImageItem());
        valuesCart.put("product_name", itemCatalog.getNameItem());
        valuesCart.put("description", itemCatalog.getDetailItem());
        valuesCart.put("catalog_id", itemCatalog.getCatalogId());
        valuesCart.put("catalog_page", itemCatalog.getCatalogPage());

        valuesCart.put("sku", itemCatalog.getSkuItem());

        valuesCart.put("origin_price", itemCatalog.getPriceItem());
        valuesCart.put("unit_price", itemCatalog.getPriceItem());
        valuesCart.put("customs", "");
        valuesCart.put("buyerType", itemCatalog.getDiscItem());
        valuesCart.put("uom", "USD");
        return valuesCart;
    }

    public FragmentActivity getActivity() {
        return fragmentActivity;
    }

    /**
     * Arguments are fixed apart from partyId and buyerType: type 2 and partyStatus 0.
     */
    public CreateCartDialogFragment newCartWithItem(String partyId,String buyerType) {
        CreateCartDialogFragment shopCartDialogFragment = new CreateCartDialogFragment();

        if(newCartWithItemListener != null) {
            shopCartDialogFragment.setNewCartListContentListener(newCartWithItemListener);
        }

        Bundle args = new Bundle();
        args.putInt("type", 2);
        args.putString("buyerType", buyerType);
        args.putString("partyId", partyId);
        args.putInt("partyStatus", 0);

        shopCartDialogFragment.setArguments(args);
        return shopCartDialogFragment;
    }

    public void addItemCart(ItemCatalog itemCatalog) {
        // For example, a cart total of "20" plus a price of "12.5" gives "32.50"; this value is
        // later overwritten by the recalculation below.
        String cartTotalAmount = sum(itemCatalog.getTotalCart(), itemCatalog.getPriceItem());

        ContentValues valuesCart = getValuesCart(itemCatalog);
        ContentValues valuesTotal = new ContentValues();

        ContentValues valuesDataExtra = new ContentValues();

        valuesTotal.put("total", cartTotalAmount);

        String cartId = itemCatalog.getCartId();
        String discCart = itemCatalog.getDiscItem();

        // When the cart's buyer type is not among the item's types, nothing is written at all.
        if(isValidProductInCart(cartId, discCart)) {
            StencilContentUri content = new StencilContentUri(getActivity());
            final String[] PROJECTION = {
                    "cart_items.quantity"
            };

            Cursor cursorItems = getActivity().getContentResolver().query(content.getCartItemsUri(),
                    PROJECTION, "cart_id=? AND sku=?",
                    new String[]{cartId, itemCatalog.getSkuItem()}, null);

            int quantity = 1;

            if (cursorItems != null) {
                if (cursorItems.moveToNext()) {
                    String qty = cursorItems.getString(0);
                    // An existing row with quantity "2" becomes 3 and is updated; with no row,
                    // quantity stays 1 and a new row is inserted.
                    quantity = Integer.parseInt(qty) + 1;
                }
                cursorItems.close();
            }

            valuesCart.put("cart_id", cartId);
            valuesCart.put("quantity", String.valueOf(quantity));
            valuesTotal.put("cart_id", cartId);

            if (quantity > 1) {
                getActivity().getContentResolver().update(content.getCartItemsUri(), valuesCart, "cart_id=? AND sku=?", new String[]{cartId, itemCatalog.getSkuItem()});
            } else {
                getActivity().getContentResolver().insert(content.getCartItemsUri(), valuesCart);
            }

            getActivity().getContentResolver().update(content.getCartsUri(), valuesTotal, "cart_id=?", new String[] {cartId});

            List<ProductItem> items = getCartItems(cartId);
            List<OrderItem> orderItems = new ArrayList<>();
            for(ProductItem productItem : items) {
                OrderItem orderItem = OrderItem.getOrderByObject(productItem);
                orderItems.add(orderItem);

                // Each item goes back to its original price, and that price is then written as its
                // unit_price, so earlier unit-price changes are undone.
                productItem.price = productItem.originPrice;

                updateCartItem(cartId, productItem.sku, productItem.originPrice, productItem.qty);
            }

            // Replaces the total written above with the sum of price times quantity over the
            // reloaded items.
            updateTotalCarts(cartId, items);

            // The cart's stored JSON keeps all its other fields, and only its Items list is
            // replaced with the current order items.
            CheckOutPojo dataCart = new Gson().fromJson(getExtraData(cartId), CheckOutPojo.class);

            dataCart.Items = orderItems;

            String data = new Gson().toJson(dataCart);

            valuesDataExtra.put("extra_data", data);

            getActivity().getContentResolver().update(content.getCartsUri(), valuesDataExtra, "cart_id=?", new String[] {cartId});
        }
    }

    /**
     * Removes every "-" from qty before saving, so "-2" is stored as "2".
     */
    private void updateCartItem(String cartId, String sku, String price, String qty) {
        StencilContentUri content = new StencilContentUri(fragmentActivity);

        String whereUpdateItem  = "cart_id=? AND sku=?";
        ContentValues values = new ContentValues();
        values.put("quantity", qty.replace("-", ""));
        values.put("unit_price", price);
        fragmentActivity.getContentResolver().update(content.getCartItemsUri(), values, whereUpdateItem, new String[]{cartId, sku});
    }

    /**
     * For example, items at 12.5 x 3 and 4 x 1 give 41.5, stored as "41.5"; a null list stores
     * "0.0".
     */
    public void updateTotalCarts(String cartId, List<ProductItem> items) {
        double totalProducts = 0;

        if(items != null) {
            for(ProductItem productItem : items) {
                totalProducts += Double.parseDouble(productItem.price) * Integer.parseInt(productItem.qty);
            }
        }

        updateTotalCarts(cartId, String.valueOf(totalProducts));
    }

    public void updateTotalCarts(String cartId, String total) {
        ContentUriCarts content = new ContentUriCarts(fragmentActivity);

        String whereUpdate  = "cart_id=?";
        ContentValues values = new ContentValues();
        values.put("total", total);
        content.update(values, whereUpdate, new String[] {cartId});
    }

    private boolean isValidProductInCart(String cartId, String discriminator) {
        // the item's discriminator is a pipe-separated list of buyer types
        String[] list = discriminator.split("[|]");

        List<String> discriminators = Arrays.asList(list);

        StencilContentUri content = new StencilContentUri(getActivity());
        final String[] PROJECTION = {
                "carts.cart_id",
                "carts.buyerType"
        };

        Cursor cursor = getActivity().getContentResolver().query(content.getCartsUri(), PROJECTION,
                "cart_id=? ",
                new String[]{cartId}, null);

        String buyerTypeFromCart = null;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                // Index 1 is buyerType because of the projection order; no matching cart, or a
                // null column, makes the check fail.
                buyerTypeFromCart = cursor.getString(1);
            }
            cursor.close();
        }
        return buyerTypeFromCart != null && discriminators.contains(buyerTypeFromCart);
    }

    /**
     * Builds one ProductItem per row of the cart; the list is empty when the query returns no
     * cursor.
     */
    private List<ProductItem> getCartItems(String cartId) {
        StencilContentUri content = new StencilContentUri(getActivity());

        List<ProductItem> list = new ArrayList<>();

        String selection = "cart_id=?";

        Cursor cursor = getActivity().getContentResolver().query(content.getCartItemsUri(),
                CartItemsQuery.PROJECTION, selection,
                new String[] {cartId}, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                ProductItem item = ProductItem.initWithCursor(cursor);
                list.add(item);
            }
            cursor.close();
        }

        return list;
    }

    private String sum(String valueA, String valueB) {

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        // Forcing '.' as the decimal separator lets values such as "12.50" parse the same way in
        // every locale.
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("0.#", otherSymbols);

        double valueAd = 0.0;
        double valueBd = 0.0;

        // If valueA fails to parse, both values stay 0; if only valueB fails, valueA is still
        // counted.
        try {
            valueAd = df.parse(valueA).doubleValue();
            valueBd = df.parse(valueB).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Output uses the default locale, so in a locale with a comma decimal separator, 32.5 is
        // written as "32,50".
        return String.format(Locale.getDefault(),"%.2f", valueAd+valueBd);
    }

    public List<ProductItem> getListProducts(String cartId) {
        return this.mContentUriCarts.getCartItems(cartId);
    }

    public void updateExtraData(String cartId, String data) {
        this.mContentUriCarts.setExtraData(cartId, data);
    }

    public String getExtraData(String cartId) {
        return this.mContentUriCarts.getExtraData(cartId);
    }
}
