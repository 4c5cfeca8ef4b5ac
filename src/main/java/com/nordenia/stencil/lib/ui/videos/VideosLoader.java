/*
 * Loads every video resource from all video categories as one sorted list, following the usual
 * AsyncTaskLoader caching pattern. The last result is cached, delivered again on each start, and
 * reloaded only when a content change is flagged or nothing is cached yet. On first start an
 * Observer is registered with the service so that its video notifications call onContentChanged,
 * and reset unregisters it and drops the cache.
 */
package com.nordenia.stencil.lib.ui.videos;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.core.resources.entity.ResourceComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class VideosLoader extends AsyncTaskLoader<List<Resource>> {
    private final ResourcesService service;
    private List<Resource> loadedData;
    private Observer observer;

    public VideosLoader(Context context, ResourcesService resourceService) {
        super(context);
        this.service = resourceService;
    }

    @Override
    public List<Resource> loadInBackground() {
        List<Category> categories = service.getCategories(Type.VIDEO);
        List<Resource> resoucers = new ArrayList<>();
        for (Category category : categories) {
            resoucers.addAll(category.getResources());
        }

        // Resources from all categories are merged first and then sorted once with the shared
        // comparator.
        Collections.sort(resoucers, ResourceComparator.comparator);

        return resoucers;
    }

    @Override
    public void deliverResult(List<Resource> data) {
        // A result arriving after reset is discarded instead of being cached or delivered.
        if (isReset()) {
            releaseResources(data);
        } else {
            List<Resource> oldData = loadedData;
            loadedData = data;

            if (isStarted()) {
                super.deliverResult(data);
            }

            // The previous list is released only after the new one is stored and delivered, and
            // never when the same list is delivered again.
            if (oldData != null && oldData != data) {
                releaseResources(oldData);
            }
        }
    }

    @Override
    protected void onStartLoading() {
        if (loadedData != null) {
            deliverResult(loadedData);
        }

        if (observer == null) {
            observer = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    onContentChanged();
                }
            };
            service.registerObserver(Type.VIDEO, observer);
        }

        // takeContentChanged also clears the change flag, so one notification triggers only one
        // reload.
        if (takeContentChanged() || loadedData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels a load in progress but keeps the cached list for the next start.
        cancelLoad();
    }

    @Override
    public void onCanceled(List<Resource> data) {
        super.onCanceled(data);

        releaseResources(data);
    }

    @Override
    protected void onReset() {
        // Cancels any running load before dropping the cache and unregistering the observer, so no
        // new result is stored after the reset.
        onStopLoading();

        if (loadedData != null) {
            releaseResources(loadedData);
            loadedData = null;
        }

        if(observer != null){
            service.unregisterObserver(Type.VIDEO, observer);
            observer = null;
        }
    }

    private void releaseResources(List<Resource> data) {

    }


}
