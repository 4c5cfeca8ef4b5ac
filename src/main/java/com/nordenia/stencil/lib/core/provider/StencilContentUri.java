package com.nordenia.stencil.lib.core.provider;

import android.content.ContentUris;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.database.ReadedTableInfo;

/**
 * Metodos Helpers para obtener las referencias de los Uri
 *
 */
public class StencilContentUri {

    /**
     * Codes returned by the matcher, which the provider switches on, so each must stay distinct;
     * they are not ordered by declaration, e.g. PRODUCT_DISCRIMINATOR is 1600 though declared
     * between 600 and 700.
     */
    public static final int POLL = 100;
    public static final int POLLOPTION = 200;
    public static final int ASSET = 300;
    public static final int SETTING = 400;
    public static final int PRODUCT = 500;
    public static final int PRICE = 600;
    public static final int PRODUCT_DISCRIMINATOR = 1600;
    public static final int CATALOG_READED = 700;
    public static final int MESSAGE_READED = 800;
    public static final int POLL_READED = 900;
    public static final int DOCUMENT_READED = 1000;
    public static final int VIDEO_READED = 1100;
    public static final int CARTS = 1200;
    /**
     * CARTS_ID is the code for carts/<number>, matched through the # wildcard in PATH_CARTS_ID,
     * and reads the same carts table as CARTS.
     */
    public static final int CARTS_ID = 1300;
    public static final int CART_ITEMS = 1400;
    public static final int PRODUCT_PRICE = 1500;
    public static final int REPORTS = 2000;

    public static final int PAYMENTS = 3000;
    public static final int PAYMENTS_FOR_CARTS_ID = 3100;

    public static final int PARTIES = 1700;

    /**
     * RAW_QUERY tells the provider to run the caller's selection string as a whole SQL statement.
     */
    public static final int RAW_QUERY = 10000;

    private static final String CONTENT = "content://";
    private static final String PATH_POLLS = "polls";
    private static final String PATH_POLLS_OPTION = "polls_options";
    private static final String PATH_ASSET = "assets";
    private static final String PATH_SETTING = "settings";
    private static final String PATH_PRODUCT = "products";
    /**
     * The segment is this literal text, not the value of a constant; the getter and the matcher
     * both use it, so they agree with each other.
     */
    private static final String PATH_PRODUCT_DISCRIMINATOR = "ProductTableInfo.PRODUCT_DISCRIMINATOR";
    private static final String PATH_PRICE = "prices_lists";
    /**
     * These five paths come from table names held by ReadedTableInfo, so renaming a table there
     * also changes these URI paths and matcher entries.
     */
    private static final String PATH_CATALOG_READED = ReadedTableInfo.CATALOG.getTableName();
    private static final String PATH_MESSAGE_READED = ReadedTableInfo.MESSAGE.getTableName();
    private static final String PATH_POLL_READED = ReadedTableInfo.POLL.getTableName();
    private static final String PATH_DOCUMENT_READED = ReadedTableInfo.DOCUMENT.getTableName();
    private static final String PATH_VIDEO_READED = ReadedTableInfo.VIDEO.getTableName();
    private static final String PATH_PARTIES = "parties";
    private static final String PATH_CARTS = "carts";
    /**
     * The # is a UriMatcher wildcard for one segment of digits, so carts/42 matches CARTS_ID while
     * a bare carts matches CARTS; getCartsUri(long) builds the numbered form from PATH_CARTS
     * instead of this string.
     */
    private static final String PATH_CARTS_ID = "carts/#";
    private static final String PATH_CART_ITEMS = "cart_items";
    /**
     * The text contains spaces and only serves as a path key for PRODUCT_PRICE; the provider
     * writes its own join clause and does not read this string.
     */
    private static final String PATH_PRODUCT_PRICE = PATH_PRODUCT + " INNER JOIN " + PATH_PRICE;
    private static final String PATH_REPORTS = "reports";

    private static final String PATH_PAYMENTS = "payments";

    private static final String PATH_PAYMENTS_FOR_CARTS_ID = "payments/#";

    private static final String PATH_RAW_QUERY = "raw_query";

    /**
     * Set once in the constructor and reused by every URI and by the matcher; a URI with any other
     * authority gets no match.
     */
    private String authority;

    public StencilContentUri(Context context) {
        // The resource must equal the authority the provider is registered under, or URIs built
        // here will not be routed to it.
        this.authority = context.getString(R.string.PROVIDER_AUTORITY);
    }

    public String getAuthority() {
        return authority;
    }

    private Uri getUri(String basePath) {
        return Uri.parse(CONTENT + authority + "/" + basePath);
    }

    private Uri getUri(String basePath, long id) {
        Uri uri = getUri(basePath);
        return ContentUris.withAppendedId(uri, id);
    }

    public Uri getPollsUri() {
        return getUri(PATH_POLLS);
    }

    public Uri getPollsIdUri(long id) {
        return getUri(PATH_POLLS, id);
    }

    public Uri getPollsOptionUri() {
        return getUri(PATH_POLLS_OPTION);
    }

    public Uri getPollsOptionIdUri(long id) {
        return getUri(PATH_POLLS_OPTION, id);
    }

    public Uri getAssetUri() {
        return getUri(PATH_ASSET);
    }

    public Uri getAssetIdUri(long id) {
        return getUri(PATH_ASSET, id);
    }

    public Uri getSettingUri() {
        return getUri(PATH_SETTING);
    }

    public Uri getSettingIdUri(long id) {
        return getUri(PATH_SETTING, id);
    }

    public Uri getProductUri() {
        return getUri(PATH_PRODUCT);
    }

    public Uri getProductDiscriminatorUri() {
        return getUri(PATH_PRODUCT_DISCRIMINATOR);
    }

    public Uri getProductIdUri(long id) {
        return getUri(PATH_PRODUCT, id);
    }

    public Uri getPriceUri() {
        return getUri(PATH_PRICE);
    }

    public Uri getPriceIdUri(long id) {
        return getUri(PATH_PRICE, id);
    }

    public Uri getProductPriceUri() {
        return getUri(PATH_PRODUCT_PRICE);
    }

    public Uri getCatalogReadedUri() {
        return getUri(PATH_CATALOG_READED);
    }

    public Uri getCatalogReadedIdUri(long id) {
        return getUri(PATH_CATALOG_READED, id);
    }

    public Uri getMessageUri() {
        return getUri(PATH_MESSAGE_READED);
    }

    public Uri getMessageIdUri(long id) {
        return getUri(PATH_MESSAGE_READED, id);
    }

    public Uri getPollReadedUri() {
        return getUri(PATH_POLL_READED);
    }

    public Uri getPollReadeIdUri(long id) {
        return getUri(PATH_POLL_READED, id);
    }

    public Uri getDocumentUri() {
        return getUri(PATH_DOCUMENT_READED);
    }

    public Uri getDocumentIdUri(long id) {
        return getUri(PATH_DOCUMENT_READED, id);
    }

    public Uri getVideoUri() {
        return getUri(PATH_VIDEO_READED);
    }

    public Uri getPartiesUri() {
        return getUri(PATH_PARTIES);
    }

    public Uri getCartsUri() {
        return getUri(PATH_CARTS);
    }

    /**
     * Builds carts/<id>, which the matcher maps to CARTS_ID rather than CARTS; the provider's
     * insert returns this form for new carts.
     */
    public Uri getCartsUri(long id) {
        return getUri(PATH_CARTS, id);
    }

    public Uri getPartiesUri(long id) {
        return getUri(PATH_PARTIES, id);
    }

    public Uri getCartItemsUri() {
        return getUri(PATH_CART_ITEMS);
    }

    public Uri getCartItemsUri(long id) {
        return getUri(PATH_CART_ITEMS, id);
    }

    public Uri getReportsUri() {
        return getUri(PATH_REPORTS);
    }

    public Uri getReportsIdUri(long id) {
        return getUri(PATH_REPORTS, id);
    }

    public Uri getPaymentsUri() {
        return getUri(PATH_PAYMENTS);
    }

    public Uri getPaymentsIdUri(long id) {
        return getUri(PATH_PAYMENTS_FOR_CARTS_ID, id);
    }

    public Uri getRawQueryUri() {
        return getUri(PATH_RAW_QUERY);
    }

    /**
     * Builds a new matcher on every call; the provider calls it once in onCreate and keeps it, and
     * URIs that fit no entry return UriMatcher.NO_MATCH (-1), which lands in the provider's
     * default cases.
     */
    public UriMatcher getUriMatcher() {
        //Creamos el UriMatcher para todos los Uris soportados
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Each path is registered under this instance's authority, so the getters above and these
        // entries must keep using the same constants.
        matcher.addURI(authority, PATH_POLLS, POLL);
        matcher.addURI(authority, PATH_POLLS_OPTION, POLLOPTION);
        matcher.addURI(authority, PATH_ASSET, ASSET);
        matcher.addURI(authority, PATH_SETTING, SETTING);
        matcher.addURI(authority, PATH_PRODUCT, PRODUCT);
        matcher.addURI(authority, PATH_PRICE, PRICE);
        matcher.addURI(authority, PATH_PRODUCT_DISCRIMINATOR, PRODUCT_DISCRIMINATOR);
        matcher.addURI(authority, PATH_CATALOG_READED, CATALOG_READED);
        matcher.addURI(authority, PATH_MESSAGE_READED, MESSAGE_READED);
        matcher.addURI(authority, PATH_POLL_READED, POLL_READED);
        matcher.addURI(authority, PATH_DOCUMENT_READED, DOCUMENT_READED);
        matcher.addURI(authority, PATH_VIDEO_READED, VIDEO_READED);

        matcher.addURI(authority, PATH_PARTIES, PARTIES);

        matcher.addURI(authority, PATH_CARTS, CARTS);
        // Registered beside the plain carts path; # does not match an empty segment, so the two
        // entries never overlap.
        matcher.addURI(authority, PATH_CARTS_ID, CARTS_ID);
        matcher.addURI(authority, PATH_CART_ITEMS, CART_ITEMS);

        matcher.addURI(authority, PATH_PRODUCT_PRICE, PRODUCT_PRICE);

        matcher.addURI(authority, PATH_REPORTS, REPORTS);
        matcher.addURI(authority, PATH_PAYMENTS, PAYMENTS);
        matcher.addURI(authority, PATH_PAYMENTS_FOR_CARTS_ID, PAYMENTS_FOR_CARTS_ID);

        matcher.addURI(authority, PATH_RAW_QUERY, RAW_QUERY);

        return matcher;
    }

}
