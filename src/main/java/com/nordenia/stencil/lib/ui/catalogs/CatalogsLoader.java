package com.nordenia.stencil.lib.ui.catalogs;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Loads catalogs from CatalogsService off the main thread and keeps the last list. It reloads when
 * the service notifies its observer.
 */
public class CatalogsLoader extends AsyncTaskLoader<List<Catalog>> {

    private List<Catalog> catalogs;
    private Observer observer;
    private CatalogsService service;

    public CatalogsLoader(Context context, CatalogsService service) {
        super(context);
        this.service = service;
    }

    @Override
    public List<Catalog> loadInBackground() {

        return service.getCatalogs();
    }

    /**
     * Called when there is new data to deliver to the client. The super class
     * will take care of delivering it; the implementation here just adds a
     * little more logic.
     */
    @Override
    public void deliverResult(List<Catalog> data) {

        // Data that arrives after a reset is not kept or delivered.
        if (isReset()) {

            releaseResources(data);

        } else {

            // The cache is updated even while stopped, so the next onStartLoading can deliver it
            // without reloading.
            List<Catalog> oldData = catalogs;
            catalogs = data;

            // Delivery to the client happens only while the loader is started.
            if (isStarted()) {

                // If the Loader is in a started state, have the superclass
                // deliver the
                // results to the client
                super.deliverResult(data);
            }

            // If the catalogs were re-queried there might be still an
            // "old" dataset
            // hanging around that we should release and prepare for GC
            if (oldData != null && oldData != data) {

                releaseResources(oldData);
            }
        }
    }

    /**
     * Handles a request to start the Loader. Registers the data observer and
     * calls forceLoad() if the data was not created yet or if a change just
     * occurred
     */
    @Override
    protected void onStartLoading() {

        if (catalogs != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(catalogs);
        }

        if (observer == null) {
            // Start listening the observers
            observer = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    // Reloads at once if started. Otherwise the change is flagged for
                    // takeContentChanged at the next start.
                    onContentChanged();
                }
            };
            // Registered once per loader lifetime. onReset unregisters it, so a later start
            // registers a new one.
            service.registerObserver(observer);

        }

        // takeContentChanged is evaluated first, so the change flag is cleared even when the list
        // is null.
        if (takeContentChanged() || catalogs == null) {
            // If data has changed (i.e recently we know that new data has
            // arrived) or the list is not yet created build it

            forceLoad(); // force a new load
        }
    }

    /**
     * Force stopping the loader
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Called if the task was canceled before it was completed
     */
    @Override
    public void onCanceled(List<Catalog> data) {
        // The canceled result is dropped and never cached.
        super.onCanceled(data);

        // release resources of the canceled load
        releaseResources(data);
    }

    /**
     * Called when the loader is reset.
     */
    @Override
    protected void onReset() {
        // Ensures the loader is stopped
        onStopLoading();

        // Clearing the cache makes the next start run a fresh load.
        if (catalogs != null) {
            releaseResources(catalogs);
            catalogs = null;
        }

        if (observer != null) {
            // Remove listener of data changing
            service.unregisterObserver(observer);
            observer = null;
        }
    }

    /**
     * Helper method to take care of releasing resources
     */
    private void releaseResources(List<Catalog> data) {
        // For a simple List, there is nothing to do.

    }

}
