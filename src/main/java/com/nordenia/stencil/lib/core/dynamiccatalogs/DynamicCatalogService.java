/*
 * Declares the catalog cart operations: sending a list of carts together with mail data, deleting
 * or updating a cart line identified by cart id and sku, and storing a cart total that is either
 * given or derived from a product list.
 */
package com.nordenia.stencil.lib.core.dynamiccatalogs;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.EMail;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;

import java.util.List;

import org.json.JSONException;

public interface DynamicCatalogService {

    /**
     * fromCatalogs only selects which usage action gets logged; the declared exceptions come from
     * building and sending the JSON message.
     */
    void sendCartInfo(List<Cart> cart, EMail eMailData, boolean fromCatalogs) throws JSONException, LeapException;

    String deleteCartItem(String cart_id, String sku, String price, String qty, String total, List<ProductItem> productslist);

    String updateCartItem(String cart_id, String sku, String price, String qty, String total, List<ProductItem> productslist);

    String deleteProductItem(String cart_id, String sku, String price, String qty, String total, List<CartItem> productslist);

    String updateProductItem(String cart_id, String sku, String price, String qty, String total, List<CartItem> productslist);

    void updateTotalCarts(String cartId, List<ProductItem> productslist);

    void updateTotalCarts(String cartId, String total);

    void updateCartItem(String cart_id, String sku, String price, String qty);
}
