/*
 * Snapshot of the catalogs state that can only be made through the three newInstance factories and
 * has no setters. The count-only factory sets downloading false, no name and 0 percent. The
 * download factory sets downloading true with a name and percentage. The speed factory sets count
 * -1 and downloading true, leaving unread false, the name null and the percentage 0, so a negative
 * count marks a speed-only update.
 */
package com.nordenia.stencil.lib.core.catalogs;

public class CatalogsNotification implements CatalogsService.Notification {

    private int count = 0;
    private boolean unread = false;
    private boolean downloading = false;
    private String downloadingName;
    private float downloadingPercentage;
    private int speed;

    private CatalogsNotification(final int count, final boolean unread, final boolean downloading,
            final String downloadingName, final float downloadingPercentage) {
        this.count = count;
        this.unread = unread;
        this.downloading = downloading;
        this.downloadingName = downloadingName;
        this.downloadingPercentage = downloadingPercentage;
    }

    /**
     * Example: newInstance(512) gives count -1, downloading true and speed 512, with every other
     * field at its default.
     */
    private CatalogsNotification(final int speed) {
        this.speed = speed;
        this.count = -1;
        this.downloading = true;
    }

    public static CatalogsNotification newInstance(final int count, final boolean unread) {
        return new CatalogsNotification(count, unread, false, null, 0);
    }

    public static CatalogsNotification newInstance(final int count, final boolean unread,
            final String downloadingName, final float downloadingPercentage) {
        return new CatalogsNotification(count, unread, true, downloadingName,
                downloadingPercentage);
    }

    public static CatalogsNotification newInstance(final int speed) {
        return new CatalogsNotification(speed);
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public boolean hasUnread() {
        return this.unread;
    }

    @Override
    public boolean isDownloading() {
        return this.downloading;
    }

    @Override
    public String getDownloadingName() {
        return this.downloadingName;
    }

    @Override
    public float getDownloadingPercentage() {
        return this.downloadingPercentage;
    }

    /**
     * Not part of the Notification interface, so callers need this concrete type to read it; it is
     * 0 unless the speed factory was used.
     */
    public int getSpeed() {
        return this.speed;
    }
}
