package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Loader that will return the list of resources of a category from the {@link ResourcesService}.<br/>
 */
public class ResourceItemLoader extends AsyncTaskLoader<List<Resource>> {

    /**
     * Core resource type. It is passed to getCategory and is the key the observer is registered
     * and unregistered under.
     */
    private final Type type;
    private final String categoryId;
    private final ResourcesService service;

    private List<Resource> loadedData;
    private Observer observer;

    public ResourceItemLoader(Context context, ResourcesService service, Type type, String categoryId) {
        super(context);
        this.service = service;
        this.type = type;
        this.categoryId = categoryId;
    }

    /*
     * This method is called on a background thread and generates a List of {@link Resource} of the given category.
     */
    @Override
    public List<Resource> loadInBackground() {
        Category category = service.getCategory(type, categoryId);
        // A missing category yields an empty list rather than null. That shows the empty message
        // and counts as loaded, so a restart does not reload it. When the category exists, its own
        // list is returned uncopied; the adapter copies it in swap.
        return category != null ? category.getResources() : new ArrayList<Resource>();
    }

    /**
     * Called when there is new data to deliver to the client.
     */
    @Override
    public void deliverResult(List<Resource> data) {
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
            List<Resource> oldData = loadedData;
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
    public void onCanceled(List<Resource> data) {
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
    private void releaseResources(List<Resource> data) {
    }
}
