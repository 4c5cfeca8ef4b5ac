/*
 * Loads, off the main thread, the resources whose SKU list matches a product SKU from a
 * product-price query, optionally limited to one category and sorted by display name.
 * loadInBackground first collects the trimmed SKUs from the cursor, then filters a copy of the
 * service's resources, then sorts them. The first onStartLoading registers an observer with
 * ResourcesService for Type.DOCUMENT_AND_VIDEO. Each update from that observer calls
 * onContentChanged, which triggers a reload. onReset unregisters the observer and clears the
 * cached list, so a later start registers again and reloads.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public class ResourcesLoader extends AsyncTaskLoader<List<Resource>> {

    private final ResourcesService service;

    private final String selection;
    private final String[] selectionArgs;
    /**
     * A null category accepts resources of any category; otherwise the category name must equal it
     * exactly.
     */
    private final String category;

    private List<Resource> loadedData;

    private Observer observer;

    public ResourcesLoader(Context context, String category, ResourcesService service, String catalogId, int page) {
        // Pairs the page with its spread partner: even page 2 also selects page 3, and odd page 3
        // also selects page 2.
        this(context, category, service, "products.catalogId=? AND (products.catalogPage=? OR products.catalogPage=?)", new String[]{catalogId, String.valueOf(page), String.valueOf(page % 2 == 0 ? (page + 1) : (page - 1))});
    }

    public ResourcesLoader(
            Context context,
            String category,
            ResourcesService service,
            String selection,
            String[] selectionArgs) {
        super(context);

        this.service = service;
        this.selectionArgs = selectionArgs;
        this.selection = selection;
        this.category = category;
    }

    private Cursor createProductsCursor() {
        StencilContentUri contentUri = new StencilContentUri(getContext());
        return getContext().getContentResolver().query(contentUri.getProductPriceUri(),
                ProductsQuery.PROJECTION, selection, selectionArgs, null);
    }

    @Override
    public List<Resource> loadInBackground() {
        Cursor products = createProductsCursor();

        Vector<String> skuList = new Vector<>();
        // The finally block closes the cursor even if reading a row throws.
        if( products != null ) {
            try {
                while (products.moveToNext()) {
                    skuList.add(products.getString(ProductsQuery.SKU).trim());
                }
            } finally {
                products.close();
            }
        }

        List<Resource> ret = new ArrayList<>();

        //Filter according to skuList
        List<Resource> resources = new ArrayList<Resource>(service.getResources());
        for (Resource resource : resources) {
            try {
                // The first four characters of custom3 are dropped; the rest is one SKU or a
                // "|"-separated list. A null content, null custom3 or null category name (when a
                // category is set) throws NullPointerException, which skips only that resource.
                String skuResource = resource.getContent().custom3.substring(4).trim();
                if ((skuResource.length() > 0) && skuResource.contains("|")) {
                    String[] skusArray = skuResource.split("[|]");
                    int i = 0;
                    while (i < skusArray.length) {
                        // A resource is added once, at its first SKU that is both in skuList and
                        // in the requested category. The category test sits inside the loop, so a
                        // resource in the wrong category is checked against every SKU and never
                        // added.
                        if (skuList.contains(skusArray[i].trim()) && (category == null || resource.getCategoryName().equals(category))) {
                            ret.add(resource);
                            break;
                        }
                        i++;
                    }
                } else if ((skuResource.length() > 0) && skuList.contains(skuResource)
                        && (category == null || resource.getCategoryName().equals(category))) {
                    ret.add(resource);
                }
            } catch (NullPointerException e) {
                //Don't add the resource in case of error
            }
        }		//Sort all objects according to custom1 field (name)
        // Only the first "Name:" is removed before a case-insensitive comparison, so "Name:apron"
        // sorts before "Name:Brochure".
        Collections.sort(ret, new Comparator<Resource>() {
            @Override
            public int compare(Resource rsc1, Resource rsc2) {
                String resourceName1 = rsc1.getContent().custom1.replaceFirst("Name:", "");
                String resourceName2 = rsc2.getContent().custom1.replaceFirst("Name:", "");
                return resourceName1.compareToIgnoreCase(resourceName2);
            }
        });
        return ret;
    }
    @Override
    public void deliverResult(List<Resource> data) {
        if (isReset()) {
            // An asynchronous query came in while the loader is reset
            releaseResources(data);
            return;
        }
        // The old list is kept until the new one has been stored and delivered, and it is released
        // only when it is a different list.
        List<Resource> oldData = loadedData;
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

        // The observer is created and registered only once per loader lifetime, which stops
        // repeated starts from adding duplicate registrations to the service.
        if (observer == null) {
            observer = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    onContentChanged();
                }
            };
            service.registerObserver(
                    Type.DOCUMENT_AND_VIDEO,
                    observer);
        }

        if (takeContentChanged() || loadedData == null) {
            // When the observer detects a change, it should call onContentChanged()
            // on the Loader, which will cause the next call to takeContentChanged()
            // to return true. If this is ever the case (or if the current data is
            // null), we force a new load.
            forceLoad();
        }
    }


    @Override
    protected void onStopLoading() {

        // Cancelling keeps the observer and loadedData, so changes reported while stopped are
        // still marked for the next start.
        cancelLoad();
    }


    @Override
    public void onCanceled(List<Resource> data) {
        super.onCanceled(data);

        releaseResources(data);
    }

    @Override
    protected void onReset() {
        onStopLoading();


        if (loadedData != null) {
            releaseResources(loadedData);
            loadedData = null;
        }

        // Unregistering with the same Type and instance detaches the loader from the service.
        // Setting the field to null lets onStartLoading register a fresh observer after a reset.
        if (observer != null) {
            service.unregisterObserver(Type.DOCUMENT_AND_VIDEO, observer);
            observer = null;
        }
    }

    private void releaseResources(List<Resource> data) {

    }
}
