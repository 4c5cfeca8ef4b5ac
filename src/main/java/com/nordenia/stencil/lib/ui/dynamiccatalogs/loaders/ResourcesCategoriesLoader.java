/*
 * Loads, off the main thread, the sorted and distinct category names of resources whose SKU list
 * matches at least one product SKU returned by a product-price query. The constructors only build
 * that query's selection and arguments. loadInBackground reads the product SKUs through the
 * content resolver, checks each resource from ResourcesService against them, and collects the
 * categories. loadedData caches the last result: onStartLoading replays it and reloads when it is
 * missing or a content change is pending, and onReset clears it.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class ResourcesCategoriesLoader extends AsyncTaskLoader<List<String>> {

    private final ResourcesService service;

    private List<String> loadedData;

    private final String selection;
    private final String[] selectionArgs;

    /**
     * Selects both pages of a spread: an even page is paired with the next page and an odd page
     * with the previous one, so page 4 selects pages 4 and 5, and page 7 selects pages 7 and 6.
     */
    public ResourcesCategoriesLoader(Context context, ResourcesService service, String catalogId, int page) {
        this(context, service, "products.catalogId=? AND (products.catalogPage=? OR products.catalogPage=?)", new String[]{catalogId, String.valueOf(page), String.valueOf(page % 2 == 0 ? (page + 1) : (page - 1))});
    }

    public ResourcesCategoriesLoader(Context context, ResourcesService service, String catalogId, String sku) {
        this(context, service, "products.catalogId=? AND products.sku=?", new String[]{catalogId, sku});
    }

    /**
     * selection and selectionArgs go straight to ContentResolver.query, so each "?" in selection
     * needs one argument, in the same order.
     */
    public ResourcesCategoriesLoader(Context context, ResourcesService service, String selection, String[] selectionArgs) {
        super(context);

        this.service = service;
        this.selectionArgs = selectionArgs;
        this.selection = selection;

    }
    /**
     * No sort order is requested; the returned cursor may be null, and the caller must close it.
     */
    private Cursor createProductsCursor() {
        StencilContentUri contentUri = new StencilContentUri(getContext());
        return getContext().getContentResolver().query(contentUri.getProductPriceUri(),
                ProductsQuery.PROJECTION, selection, selectionArgs, null);
    }


    @Override
    public List<String> loadInBackground() {
        Cursor products = createProductsCursor();
        Vector<String> skuList = new Vector<>();
        if (products != null) {
            while (products.moveToNext()) {
                // SKUs are trimmed so they compare equal to the trimmed values taken from
                // resources.
                skuList.add(products.getString(ProductsQuery.SKU).trim());
            }
            products.close();
        }

        List<String> ret = new ArrayList<>();

        List<Resource> resources = new ArrayList<Resource>(service.getResources());
        for (Resource resource : resources) {
            try {
                // The first four characters of custom3 are skipped, and the rest holds either one
                // SKU or several separated by "|". A null content or custom3 throws
                // NullPointerException, which drops only that resource.
                String skuResource = resource.getContent().custom3.substring(4).trim();
                if ((skuResource.length() > 0) && skuResource.contains("|")) {
                    // The bar is written as a character class because split takes a regex. "A1 |
                    // B2" splits into "A1 " and " B2", each is trimmed before lookup, and the
                    // first match adds the category and stops the scan.
                    String[] skusArray = skuResource.split("[|]");
                    int i = 0;
                    while (i < skusArray.length) {
                        if (skuList.contains(skusArray[i].trim())) {
                            addResource(ret, resource);
                            break;
                        }
                        i++;
                    }
                } else if ((skuResource.length() > 0) && skuList.contains(skuResource)) {
                    addResource(ret, resource);
                }
            } catch (NullPointerException e) {
                //Don't add the resource in case of error.
            }
        }

        // The sort ignores case, so "brochures" comes before "Catalogs".
        Collections.sort(ret, String.CASE_INSENSITIVE_ORDER);
        return ret;
    }

    /**
     * Keeps the list distinct: a category is added only the first time one of its resources
     * matches.
     */
    private void addResource(List<String> ret, Resource resource){
        if( !ret.contains(resource.getCategoryName()) )
            ret.add(resource.getCategoryName());
    }

    @Override
    public void deliverResult(List<String> data) {
        if (isReset()) {
            // An asynchronous query came in while the loader is reset
            releaseResources(data);
            return;
        }
        List<String> oldData = loadedData;
        loadedData = data;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(data);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldData != null && oldData != data) {
            releaseResources(oldData);
        }
    }

    @Override
    protected void onStartLoading() {
        if (loadedData != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(loadedData);
        }


        if (takeContentChanged() || loadedData == null) {
            // If the content has changed since the last load (or if the current
            // data is null), we force a new load.
            forceLoad();
        }
    }


    @Override
    protected void onStopLoading() {

        // Cancelling leaves loadedData in place, so a later start replays it without reloading.
        cancelLoad();
    }


    @Override
    public void onCanceled(List<String> data) {
        super.onCanceled(data);

        releaseResources(data);
    }

    @Override
    protected void onReset() {
        // Any running load is cancelled before the cache is cleared, so the next start finds
        // loadedData null and forces a fresh load.
        onStopLoading();


        if (loadedData != null) {
            releaseResources(loadedData);
            loadedData = null;
        }


    }

    private void releaseResources(List<String> data) {

    }
}
