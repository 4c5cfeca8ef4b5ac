/*
 * Holds a fixed snapshot of resource notification state: an item count, an unread flag, and
 * whether a download is running, with its name, percentage and type. Every value is set once in
 * the constructor and then read back through the ResourcesService.Notification getters. The class
 * is Serializable so the snapshot can be passed around whole.
 */
package com.nordenia.stencil.lib.core.resources;

import java.io.Serializable;

public class ResourcesNotification implements ResourcesService.Notification, Serializable {

    private int count;
    private boolean unread;
    private boolean downloading;
    private String downloadingName;
    private float downloadingPercentage;
    private String type;

    /**
     * Values are stored exactly as given, with no checks, so a name and percentage are kept even
     * when downloading is false.
     */
    public ResourcesNotification(int count, boolean unread, boolean downloading, String downloadingName, float downloadingPercentage, String type) {
        this.count = count;
        this.unread = unread;
        this.downloading = downloading;
        this.downloadingName = downloadingName;
        this.downloadingPercentage = downloadingPercentage;
        this.type = type;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean hasUnread() {
        return unread;
    }

    @Override
    public boolean isDownloading() {
        return downloading;
    }

    @Override
    public String getDownloadingName() {
        return downloadingName;
    }

    @Override
    public float getDownloadingPercentage() {
        return downloadingPercentage;
    }

    @Override
    public String getType() {
        return type;
    }
}
