/*
 * Holds one catalog product for display and for passing between Android components. Two factories
 * read the current row of a products cursor using the ProductsQuery indices. The overload that
 * takes a Cart also copies that cart's id, party id and total into the item; the other leaves
 * those fields null. Parcel support writes and reads eleven string fields in one fixed order, so
 * the Parcel constructor depends on the sequence used by writeToParcel.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.entity;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.nordenia.stencil.lib.ui.dynamiccatalogs.Cart;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;

public class ItemCatalog implements Parcelable {
    /**
     * Every field is a string, including the price and the cart total, so numbers are stored as
     * text already formatted.
     */
    String nameItem;
    String detailItem;
    String skuItem;
    String pathImageItem;
    String priceItem;
    String discItem;

    /**
     * These fields tie the item to a cart; only the Cart factory fills them.
     */
    String cartId;
    String partyId;
    String catalogId;
    String catalogPage;

    String totalCart;

    /**
     * assetName is set only through its setter and is not part of the parcel, so it is null in any
     * copy rebuilt from a Parcel.
     */
    String assetName;



    /**
     * The cursor must sit on a row of a query using ProductsQuery.PROJECTION or PROJECTION_SEARCH,
     * since the two share indices 0 to 9.
     */
    public static ItemCatalog initWithAttributesByCursor(Cursor cursor, Cart cart) {
        ItemCatalog itemCatalog = new ItemCatalog();
        String nameItem = cursor.getString(ProductsQuery.NAME);
        String skuItem = cursor.getString(ProductsQuery.SKU);
        // The price column is read as a double and turned into text; for example, 12.5 gives
        // "12.5" and 12 gives "12.0".
        String priceItem = String.valueOf(cursor.getDouble(ProductsQuery.PRICE));

        String pathImageItem = cursor.getString(ProductsQuery.CONTENTPATH);

        String detailItem = cursor.getString(ProductsQuery.DESCRIPTION);

        String discItem = cursor.getString(ProductsQuery.DESCRIMINATOR);
        String catalogId =cursor.getString(ProductsQuery.CATALOGID);
        String catalogPage =cursor.getString(ProductsQuery.CATALOGPAGE);
        // A missing image path becomes an empty string, so readers of the item get a string
        // instead of null.
        if(pathImageItem==null) pathImageItem="";
        itemCatalog.setNameItem(nameItem);
        itemCatalog.setSkuItem(skuItem);
        itemCatalog.setPriceItem(priceItem);
        itemCatalog.setPathImageItem(pathImageItem);
        itemCatalog.setDetailItem(detailItem);
        itemCatalog.setDiscItem(discItem);
        // These values come from the cart passed in, so it must not be null.
        itemCatalog.setCartId(cart.getCartId());
        itemCatalog.setPartyId(cart.getPartyId());
        itemCatalog.setCatalogId(catalogId);
        itemCatalog.setCatalogPage(catalogPage);
        itemCatalog.setTotalCart(cart.getCartTotalAmount());
        return itemCatalog;
    }

    /**
     * Uses the same row mapping as the Cart overload but leaves cart id, party id and cart total
     * null.
     */
    public static ItemCatalog initWithAttributesByCursor(Cursor cursor) {
        ItemCatalog itemCatalog = new ItemCatalog();
        String nameItem = cursor.getString(ProductsQuery.NAME);
        String skuItem = cursor.getString(ProductsQuery.SKU);
        String priceItem = String.valueOf(cursor.getDouble(ProductsQuery.PRICE));

        String pathImageItem = cursor.getString(ProductsQuery.CONTENTPATH);

        String detailItem = cursor.getString(ProductsQuery.DESCRIPTION);

        String discItem = cursor.getString(ProductsQuery.DESCRIMINATOR);

        String catalogId =cursor.getString(ProductsQuery.CATALOGID);
        String catalogPage =cursor.getString(ProductsQuery.CATALOGPAGE);
        if(pathImageItem==null) pathImageItem="";
        itemCatalog.setNameItem(nameItem);
        itemCatalog.setSkuItem(skuItem);
        itemCatalog.setPriceItem(priceItem);
        itemCatalog.setPathImageItem(pathImageItem);
        itemCatalog.setDetailItem(detailItem);
        itemCatalog.setDiscItem(discItem);
        itemCatalog.setCatalogId(catalogId);
        itemCatalog.setCatalogPage(catalogPage);
        return itemCatalog;
    }


    public String getNameItem() {
        return nameItem;
    }

    public void setNameItem(String nameItem) {
        this.nameItem = nameItem;
    }

    public String getSkuItem() {
        return skuItem;
    }

    public void setSkuItem(String skuItem) {
        this.skuItem = skuItem;
    }

    public String getPriceItem() {
        return priceItem;
    }

    public void setPriceItem(String priceItem) {
        this.priceItem = priceItem;
    }

    public String getDiscItem() {
        return discItem;
    }

    public void setDiscItem(String discItem) {
        this.discItem = discItem;
    }

    public String getPathImageItem() {
        return pathImageItem;
    }

    public void setPathImageItem(String pathImageItem) {
        this.pathImageItem = pathImageItem;
    }

    public String getDetailItem() {
        return detailItem;
    }

    public void setDetailItem(String detailItem) {
        this.detailItem = detailItem;
    }

    public String getCartId() {
        return cartId;
    }

    public void setCartId(String cartId) {
        this.cartId = cartId;
    }

    public String getPartyId() {
        return partyId;
    }

    public void setPartyId(String partyId) {
        this.partyId = partyId;
    }

    public String getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(String catalogId) {
        this.catalogId = catalogId;
    }

    public String getCatalogPage() {
        return catalogPage;
    }

    public void setCatalogPage(String catalogPage) {
        this.catalogPage = catalogPage;
    }

    public String getTotalCart() {
        return totalCart;
    }

    public void setTotalCart(String totalCart) {
        this.totalCart = totalCart;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later field.
     */
    protected ItemCatalog(Parcel in) {
        nameItem = in.readString();
        skuItem = in.readString();
        priceItem = in.readString();
        discItem = in.readString();
        pathImageItem = in.readString();
        detailItem = in.readString();
        cartId = in.readString();
        partyId = in.readString();
        catalogId = in.readString();
        catalogPage = in.readString();
        totalCart = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nameItem);
        dest.writeString(skuItem);
        dest.writeString(priceItem);
        dest.writeString(discItem);
        dest.writeString(pathImageItem);
        dest.writeString(detailItem);
        dest.writeString(cartId);
        dest.writeString(partyId);
        dest.writeString(catalogId);
        dest.writeString(catalogPage);
        dest.writeString(totalCart);
    }

    /**
     * Lets Parcel rebuild ItemCatalog instances and arrays of them; Android looks this field up by
     * the name CREATOR.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ItemCatalog> CREATOR = new Parcelable.Creator<ItemCatalog>() {
        @Override
        public ItemCatalog createFromParcel(Parcel in) {
            return new ItemCatalog(in);
        }

        @Override
        public ItemCatalog[] newArray(int size) {
            return new ItemCatalog[size];
        }
    };

    /**
     * Empty constructor used by both factories, which then fill fields through setters.
     */
    public ItemCatalog(){

    }
}
