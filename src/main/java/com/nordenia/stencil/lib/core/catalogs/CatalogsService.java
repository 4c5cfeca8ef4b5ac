/*
 * Contract for the catalogs service. Callers register java.util.Observer instances for feed
 * changes or for general changes, or Android ResultReceivers, and remove them with the matching
 * unregister call. They read catalogs as a list or by position, set a clearance filter, and track
 * unread state by feed id. Notification describes a snapshot of the count, the unread flag and
 * download progress.
 */
package com.nordenia.stencil.lib.core.catalogs;

import android.os.ResultReceiver;

import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;

import java.util.List;
import java.util.Observer;

public interface CatalogsService {

    /**
     * Notifies that a new download progress has been made.
     */
    int UPDATE_PROGRESS = 8344;

    void registerFeedsObserver(final Observer anObserver);

    void unregisterFeedsObserver(final Observer anObserver);

    void registerObserver(final Observer anObserver);

    void unregisterObserver(final Observer anObserver);

    void registerResultReceiver(ResultReceiver receiver);

    void unRegisterResultReceiver(ResultReceiver receiver);

    List<Catalog> getCatalogs();

    void setClearanceFilter(String filter);

    Catalog getCatalog(final int position);

    String getDonationsCatalogId();

    int countCatalogs();

    boolean hasUnreadedCatalog();

    void setAsReaded(String feedId);

    interface Notification {

        int getCount();

        boolean hasUnread();

        boolean isDownloading();

        String getDownloadingName();

        float getDownloadingPercentage();

    }

}
