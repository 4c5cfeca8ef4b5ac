package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Loader that will return a list of categories with the specified {@link Type}, sorted by name.<br/>
 * In case that {@code isRoot} is set, the categories are requested for the specified category.<br/>
 * Otherwise all categories will be returned.
 */
public class ResourceCategoryLoader extends AsyncTaskLoader<List<Category>> {

    /**
     * Core resource type. It selects the categories requested from the service and is the key the
     * observer is registered and unregistered under.
     */
    private final Type type;
    private final String mCategory;
    private final boolean isRootCategory;
    private final ResourcesService service;

    private List<Category> loadedData;
    private Observer observer;

    public ResourceCategoryLoader(Context context, ResourcesService service, Type type, String category, boolean isRoot) {
        super(context);
        this.service = service;
        this.type = type;
        mCategory = category;
        isRootCategory = isRoot;
    }

    /*
     * This method is called on a background thread and generates a
     * List of {@link Category} of the given type. Depending on the 'isRoot' value it
     * requests either the categories for the specified category or all categories.
     */
    @Override
    public List<Category> loadInBackground() {
        List<Category> categories;
        if (isRootCategory) {
            // Copied into a new list so the sort below reorders only this copy, never the list the
            // service returned.
            categories = new ArrayList<>(service.getCategories(type, mCategory));
        } else {
            // When isRoot is false, mCategory is ignored and every category of the type is loaded.
            categories = new ArrayList<>(service.getCategories(type));
        }

        // Sort by name
        Collections.sort(categories, new Comparator<Category>() {
            @Override
            public int compare(Category cat1, Category cat2) {
                // Case-insensitive, so "abc" and "ABC" compare equal and keep their service order.
                // Every category name must be non-null or the load fails here.
                return cat1.getName().compareToIgnoreCase(cat2.getName());
            }
        });

        return categories;
    }

    /**
     * Called when there is new data to deliver to the client.
     */
    @Override
    public void deliverResult(List<Category> data) {
        // Once reset, the result goes nowhere and is not stored in loadedData.
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (data != null) {
                releaseResources(data);
            }
        } else {
            // The previous list is held until the new one has been delivered, so the client never
            // sees released data.
            List<Category> oldData = loadedData;
            loadedData = data;

            if (isStarted()) {
                // If the Loader is currently started, we can immediately
                // deliver its results.
                super.deliverResult(data);
            }

            // At this point we can release the resources associated with
            // 'oldData' if needed; now that the new result is delivered we
            // know that it is no longer in use.
            if (oldData != null && oldData != data) {
                // The identity check matters because onStartLoading redelivers the same list;
                // without it, the data just handed out would be released.
                releaseResources(oldData);
            }
        }

    }

    /*
     * This handles a request to start the Loader.
     * Previously loaded data is delivered right away, the service is observed
     * for changes, and a new load is started if the content changed or nothing
     * has been loaded yet.
     */
    @Override
    protected void onStartLoading() {
        if (loadedData != null) {
            // A restart hands back the cached list at once, without waiting for a background load.
            deliverResult(loadedData);
        }

        // The observer is registered only once per loader lifetime. onReset unregisters it and
        // clears the field, so the next start registers again.
        if (observer == null) {
            observer = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    // If the loader is started, this forces a reload. If it is stopped, it only
                    // sets a flag that takeContentChanged picks up on the next start.
                    onContentChanged();
                }
            };
            service.registerObserver(type, observer);
        }

        // takeContentChanged also clears the flag, so a single change causes a single reload.
        if (takeContentChanged() || loadedData == null) {
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     * This handles requests to stop loading the data
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(List<Category> data) {
        super.onCanceled(data);

        // At this point we can release the resources associated with 'data'
        // if needed.
        releaseResources(data);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'loadedData'
        // if needed.
        if (loadedData != null) {
            releaseResources(loadedData);
            // Cleared so the next start performs a fresh load instead of redelivering.
            loadedData = null;
        }

        // The Loader is being reset, so we should stop monitoring for changes.
        if (observer != null) {
            service.unregisterObserver(type, observer);
            observer = null;
        }
    }

    /**
     * Holds nothing to free at present; every hand-off point above already calls it.
     */
    private void releaseResources(List<Category> data) {
    }
}
