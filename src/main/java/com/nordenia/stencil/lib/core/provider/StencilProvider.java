/*
 * Serves the app's SQLite tables through Android's ContentProvider interface. onCreate builds the
 * URIs and matcher from StencilContentUri and creates the database helper. query, insert, update
 * and delete each match the incoming URI to an integer code, switch on it to pick a table, then
 * hand the caller's arguments to SQLiteDatabase. A few codes change the arguments first: id URIs
 * replace the selection, the product-price code swaps in a join, and two codes in query run raw
 * SQL. applyBatch wraps a list of operations in one transaction, each operation calling back into
 * these methods, and a URI without a case in a method throws UnsupportedOperationException.
 */
package com.nordenia.stencil.lib.core.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

public class StencilProvider extends ContentProvider {

    /**
     * Created in onCreate; every data method opens its database through this helper.
     */
    private DatabaseOpenHelper openHelper;
    private StencilContentUri contentUri;
    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        // The matcher comes from the same StencilContentUri that insert uses to build its returned
        // URIs, so returned URIs match on later calls.
        contentUri = new StencilContentUri(getContext());
        uriMatcher = contentUri.getUriMatcher();
        openHelper = new DatabaseOpenHelper(getContext());
        return openHelper != null;
    }

    public DatabaseOpenHelper getOpenHelper() {
        return openHelper;
    }

    @Override
    public String getType(Uri uri) {
        // Returning null means ContentResolver.getType reports no MIME type for any URI of this
        // provider.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        String table;
        // Unregistered URIs give NO_MATCH and fall to default; registered codes with no case here,
        // such as the *_READED ones, throw the same way.
        switch (uriMatcher.match(uri)) {
            case StencilContentUri.POLL:
                table = "polls";
                break;
            case StencilContentUri.POLLOPTION:
                table = "polls_options";
                break;
            case StencilContentUri.ASSET:
                table = "assets";
                break;
            case StencilContentUri.SETTING:
                table = "settings";
                break;
            case StencilContentUri.PRODUCT:
                table = "products";
                break;
            case StencilContentUri.PRICE:
                table = "prices_lists";
                break;
            case StencilContentUri.CARTS:
                table = "carts";
                break;
            case StencilContentUri.CARTS_ID:
                // The caller's selection is replaced, not combined, so only the id filter applies;
                // the # in the matched path means the segment is digits, e.g. carts/42 becomes
                // _id=42.
                selection = "_id=" + uri.getLastPathSegment();
                table = "carts";
                break;
            case StencilContentUri.CART_ITEMS:
                table = "cart_items";
                break;
            // The table argument becomes the FROM clause, so a join string works here; a product
            // with no matching price or asset still yields one row with nulls in those columns,
            // and a product with two matching prices yields two rows.
            case StencilContentUri.PRODUCT_PRICE:
                //Utilizamos LEFT JOIN dado que las lista de precio se manejan casi siempre como opcional,
                // y llegar a devolver 0 registros puede ser algo confuso para el usuario
                //Por ultimo cabe señalar que con los assets sucede el mismo con los LEFT JOIN
                table = "products LEFT OUTER JOIN prices_lists ON (" +
                        "products.sku = prices_lists.sku AND " +
                        "products.catalogId = prices_lists.catalogId" +
                        ") LEFT OUTER JOIN assets ON (" +
                        "products.sku = assets.assetid)";
                break;
            case StencilContentUri.REPORTS:
                table = "reports";
                break;
            case StencilContentUri.PAYMENTS:
                table = "payments";
                break;
            case StencilContentUri.PAYMENTS_FOR_CARTS_ID:
                table = "payments";
                // Only the cart id from the path filters payments and any caller selection is
                // dropped, so payments/12 becomes cart_id=12.
                selection = StencilContract.PaymentsTableInfo.CARTID + "=" + uri.getLastPathSegment();
                break;
            case StencilContentUri.PRODUCT_DISCRIMINATOR:
                // Returns one row per distinct discriminator value in products; projection,
                // selection and sortOrder are not used.
                String sql = "SELECT DISTINCT " + StencilContract.ProductTableInfo.DISCRIMINATOR + " FROM products";
                return db.rawQuery(sql, selectionArgs);
            case StencilContentUri.PARTIES:
                table = "parties";
                break;
            case StencilContentUri.RAW_QUERY:
                //Se supone que si queremos llegar a esta opcion, el selection debería
                //ser una raw_query, y los argumentos lo que le corresponde del
                //selection
                return db.rawQuery(selection, selectionArgs);
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Reached only by the cases that set table, since the two raw cases return earlier;
        // groupBy and having are always null.
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Uri result;
        long regId;
        // Each case writes one row and returns a URI with the new row id appended;
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so the returned URI
        // then ends in -1.
        switch (uriMatcher.match(uri)) {
            case StencilContentUri.POLL:
                regId = db.insert("polls", null, contentValues);
                result = contentUri.getPollsIdUri(regId);
                break;
            case StencilContentUri.POLLOPTION:
                regId = db.insert("polls_options", null, contentValues);
                result = contentUri.getPollsOptionIdUri(regId);
                break;
            case StencilContentUri.ASSET:
                // CONFLICT_IGNORE leaves the existing asset untouched when the new row breaks a
                // constraint, and the returned id may then be -1.
                regId = db.insertWithOnConflict("assets", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                result = contentUri.getAssetIdUri(regId);
                break;
            case StencilContentUri.SETTING:
                regId = db.insert("settings", null, contentValues);
                result = contentUri.getSettingIdUri(regId);
                break;
            case StencilContentUri.PRODUCT:
                // replace removes any row that conflicts on a unique constraint and inserts the
                // new one, so where such a constraint exists a repeated product overwrites the old
                // row instead of failing.
                regId = db.replace("products", null, contentValues);
                result = contentUri.getProductIdUri(regId);
                break;
            case StencilContentUri.PRICE:
                regId = db.replace("prices_lists", null, contentValues);
                result = contentUri.getPriceIdUri(regId);
                break;
            case StencilContentUri.PRODUCT_DISCRIMINATOR:
                // The discriminator URI writes to products exactly like PRODUCT.
                regId = db.replace("products", null, contentValues);
                result = contentUri.getProductIdUri(regId);
                break;
            case StencilContentUri.CARTS:
                regId = db.insert("carts", null, contentValues);
                // The returned URI has the carts/<id> form, which the matcher maps to CARTS_ID, so
                // it can be passed back to query, update or delete.
                result = contentUri.getCartsUri(regId);
                break;
            case StencilContentUri.CART_ITEMS:
                regId = db.insert("cart_items", null, contentValues);
                result = contentUri.getCartItemsUri(regId);
                break;
            case StencilContentUri.REPORTS:
                regId = db.insert("reports", null, contentValues);
                result = contentUri.getReportsIdUri(regId);
                break;
            case StencilContentUri.PAYMENTS:
                regId = db.insert("payments", null, contentValues);
                result = contentUri.getCartsUri(regId);
                break;
            case StencilContentUri.PARTIES:
                regId = db.insert("parties", null, contentValues);
                result = contentUri.getPartiesUri(regId);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        int rows;
        // Cases mirror query; CARTS_ID again replaces the selection with _id=<segment>, while
        // PAYMENTS_FOR_CARTS_ID, PRODUCT_PRICE and RAW_QUERY have no case here and throw.
        switch (uriMatcher.match(uri)) {
            case StencilContentUri.POLL:
                // Returns the number of rows changed; a null selection updates every row of the
                // table.
                rows = db.update("polls", contentValues, selection, selectionArgs);
                break;
            case StencilContentUri.POLLOPTION:
                rows = db.update("polls_options", contentValues, selection, selectionArgs);
                break;
            case StencilContentUri.ASSET:
                rows = db.update("assets", contentValues, selection, selectionArgs);
                break;
            case StencilContentUri.SETTING:
                rows = db.update("settings", contentValues, selection, selectionArgs);
                break;
            case StencilContentUri.PRODUCT:
                rows = db.update("products", contentValues, selection, selectionArgs);
                break;
            case StencilContentUri.PRICE:
                rows = db.update("prices_lists", contentValues, selection, selectionArgs);
                break;
            case StencilContentUri.CARTS:
                rows = db.update("carts", contentValues, selection, selectionArgs);
                break;
            case StencilContentUri.CARTS_ID:
                selection = "_id=" + uri.getLastPathSegment();
                rows = db.update("carts", contentValues, selection, selectionArgs);
                break;
            case StencilContentUri.CART_ITEMS:
                rows = db.update("cart_items", contentValues, selection, selectionArgs);
                break;
            case StencilContentUri.REPORTS:
                rows = db.update("reports", contentValues, selection, selectionArgs);
                break;
            case StencilContentUri.PAYMENTS:
                rows = db.update("payments", contentValues, selection, selectionArgs);
                break;
            case StencilContentUri.PARTIES:
                rows = db.update("parties", contentValues, selection, selectionArgs);
                break;
            case StencilContentUri.PRODUCT_DISCRIMINATOR:
                rows = db.update("products", contentValues, selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        int rows;
        // With a null selection SQLiteDatabase.delete removes every row but reports 0; passing "1"
        // as the selection removes all rows and returns the real count.
        switch (uriMatcher.match(uri)) {
            case StencilContentUri.POLL:
                rows = db.delete("polls", selection, selectionArgs);
                break;
            case StencilContentUri.POLLOPTION:
                rows = db.delete("polls_options", selection, selectionArgs);
                break;
            case StencilContentUri.ASSET:
                rows = db.delete("assets", selection, selectionArgs);
                break;
            case StencilContentUri.SETTING:
                rows = db.delete("settings", selection, selectionArgs);
                break;
            case StencilContentUri.PRODUCT:
                rows = db.delete("products", selection, selectionArgs);
                break;
            case StencilContentUri.PRICE:
                rows = db.delete("prices_lists", selection, selectionArgs);
                break;
            case StencilContentUri.PRODUCT_DISCRIMINATOR:
                // PRODUCT_DISCRIMINATOR deletes from products with the caller's selection, like
                // PRODUCT.
                rows = db.delete("products", selection, selectionArgs);
                break;
            case StencilContentUri.CARTS:
                rows = db.delete("carts", selection, selectionArgs);
                break;
            case StencilContentUri.CARTS_ID:
                // As in query and update, carts/<id> drops the caller's selection and deletes only
                // that id.
                selection = "_id=" + uri.getLastPathSegment();
                rows = db.delete("carts", selection, selectionArgs);
                break;
            case StencilContentUri.CART_ITEMS:
                rows = db.delete("cart_items", selection, selectionArgs);
                break;
            case StencilContentUri.REPORTS:
                rows = db.delete("reports", selection, selectionArgs);
                break;
            case StencilContentUri.PAYMENTS:
                rows = db.delete("payments", selection, selectionArgs);
                break;
            case StencilContentUri.PARTIES:
                rows = db.delete("parties", selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return rows;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        // One transaction covers the whole batch; setTransactionSuccessful is reached only if
        // every operation applies without throwing, otherwise endTransaction rolls all of them
        // back.
        db.beginTransaction();

        try {
            ContentProviderResult[] results = new ContentProviderResult[operations.size()];
            final int len = operations.size();

            for (int i = 0; i < len; i++) {
                // Each operation calls back into this provider's insert, update, delete or query;
                // passing results and i lets an operation read values produced by earlier ones
                // through back-references.
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            // Runs on success and on exception, so the transaction is always closed; a thrown
            // exception still propagates to the caller after the rollback.
            db.endTransaction();
        }
    }
}
