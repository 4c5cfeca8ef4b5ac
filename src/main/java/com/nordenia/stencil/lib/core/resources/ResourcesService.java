/*
 * Defines how callers query and watch categorized resources, with most calls scoped by a Type and
 * optionally by a hierarchy string. It covers marking items as read, counts and unread checks,
 * category lookups by id or hierarchy, tree children of a category, and the full resource list.
 * Changes reach callers through java.util.Observer registrations for each type, for feeds and for
 * downloads, and through Android ResultReceivers. Notification describes the counters and download
 * progress an observer can be shown.
 */
package com.nordenia.stencil.lib.core.resources;

import android.os.ResultReceiver;

import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;

import java.util.List;
import java.util.Observer;

public interface ResourcesService {

    interface Notification {

        int getCount();

        boolean hasUnread();

        boolean isDownloading();

        String getDownloadingName();

        float getDownloadingPercentage();
        String getType();
    }

    int UPDATE_PROGRESS = 8345;

    void setAsReaded(Type type, String elementHierarchyToBeLabeledAsReaded);

    /**
     * Each register method here has a matching unregister method that takes the same kind of
     * argument.
     */
    void registerObserver(Type type, Observer o);

    void unregisterObserver(Type type, Observer o);

    int count(Type type);

    int count(Type type, String hierarchy);

    int countAll(Type type, String hierarchy);

    boolean hasUnreaded(Type type);

    boolean hasUnreaded(Type type, String hierarchy);

    Category getCategoryByHierarchy(Type type, String hierarchy);

    Category getCategory(Type type, String id);

    List<Category> getCategories(Type type);

    List<Category> getCategories(Type type, String hierarchy);

    String getCategoryNameByHierarchy(Type type, String hierarchy);

    List<ResourceTreeItem> getChildren(Type type, Category category);

    void registerFeedsObserver(Observer observer);

    void unregisterFeedsObserver(Observer observer);

    void notifyReconcileFinished();

    void registerResultReceiver(ResultReceiver updateReceiver);

    void unRegisterResultReceiver(ResultReceiver updateReceiver);

    void registerDownloadsObserver(Observer observer);

    void unregisterDownloadsObserver(Observer observer);

    List<Resource> getResources();
}
