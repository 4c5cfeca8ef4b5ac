package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Loader that returns the children (sub-categories and resources) of the category with the given
 * hierarchy, from the {@link ResourcesService}. It reloads when the service's content changes.
 */
public class CategoryTreeLoader extends AsyncTaskLoader<List<ResourceTreeItem>> {

    private final ResourcesService service;
    private final Type type;
    private final String hierarchy;

    private List<ResourceTreeItem> loadedData;
    private Observer observer;

    public CategoryTreeLoader(Context context, ResourcesService service, Type type, String hierarchy) {
        super(context);
        this.service = service;
        this.type = type;
        this.hierarchy = hierarchy;
    }

    @Override
    public List<ResourceTreeItem> loadInBackground() {
        Category category = service.getCategoryByHierarchy(type, hierarchy);
        if (category == null) {
            // not a stored category (e.g. "root"): the service looks its node up by hierarchy
            category = Category.create(hierarchy, hierarchy, hierarchy);
        }
        return service.getChildren(type, category);
    }

    @Override
    public void deliverResult(List<ResourceTreeItem> data) {
        if (!isReset()) {
            loadedData = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }
    }

    /*
     * Delivers the data already loaded, observes the service for changes, and loads again if the
     * content changed or nothing was loaded yet.
     */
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
            service.registerObserver(type, observer);
        }
        if (takeContentChanged() || loadedData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        loadedData = null;
        if (observer != null) {
            service.unregisterObserver(type, observer);
            observer = null;
        }
    }
}
