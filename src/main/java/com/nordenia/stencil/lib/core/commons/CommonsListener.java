/*
 * Adapts feed-library callbacks to the commons module. It implements both the lite-content and the
 * virtual-tables listener contracts but acts on only a few events and leaves the rest as empty
 * bodies. Table changes, asset changes, on-demand content, feed status updates, reconcile start
 * and finish, and the pending-notification count after a sync are each passed straight to the
 * CommonsServiceImpl given at construction. Nothing is buffered, filtered or reordered here, so
 * each forward runs inside the library's callback call and in the order the library raises events.
 */
package com.nordenia.stencil.lib.core.commons;

import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.impl.Downloader;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.litecontent.api.delegates.LiteContentMListenerDelegate;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;
import com.nordenia.leaplibrary.virtualtables.api.delegates.VirtualTablesListenerDelegate;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;

public class CommonsListener implements LiteContentMListenerDelegate,
        VirtualTablesListenerDelegate {

    /**
     * Single target of every forwarding callback. It is assigned once in the constructor and never
     * checked, so a null module makes the first forwarded event throw NullPointerException.
     */
    private CommonsServiceImpl commonsModule;

    public CommonsListener(CommonsServiceImpl aCommons) {
        this.commonsModule = aCommons;
    }

    @Deprecated
    @Override
    public void virtualTablesDidReceiveUnmanagedChange(
            FeedEntryVTablesVO feedEntryVTablesVO, FeedVO feed) {
    }

    @Deprecated
    @Override
    public void virtualTablesDidReceiveManagedChange(FeedVO feed) {
    }

    /**
     * Snapshots are ignored. Only per-entry changes arriving through virtualTablesDidReceiveChange
     * reach the module.
     */
    @Override
    public void virtualTablesDidReceiveSnapshot(FeedVO feed) {
    }

    @Override
    public void virtualTablesDidDetectedFeedSynchronizationError(LeapException leapException) {

    }

    @Override
    public void virtualTablesDidDetectOnlyWiFiContent(LeapException leapException) {

    }

    @Override
    public void virtualTablesDidReceiveVTClean(String aTableName) {
    }

    @Override
    public void virtualTablesDidReceiveChange(
            FeedEntryVTablesVO aVirtualTableToken, FeedVO feed) {
        // The entry and its feed go to the module unchanged. Any exception from receiveChangeTable
        // propagates back into the library's callback.
        this.commonsModule.receiveChangeTable(aVirtualTableToken, feed);
    }

    @Override
    public void liteContentMDidReceiveChange(FeedEntryLiteContentMVO feedEntry) {
        // Only the entry is forwarded. This callback carries no FeedVO, unlike the table path.
        this.commonsModule.receiveChangeAsset(feedEntry);
    }

    /**
     * Always returns false, without looking at the asset or the feed.
     */
    @Override
    public boolean doConfirmToDownload(AssetInfoVO assetInfoVO, FeedVO feedVO) {
        return false;
    }

    @Override
    public void notifyDownloadSize(final int availableAssetsSize, final int needToDownloadSize) {

    }

    @Override
    public void liteContentMDidReceiveDownloadProgress(
            float aDownloadProgress, int aProgressEta,
            AssetContentVO aAssetContent, FeedVO aFeed) {
    }

    @Deprecated
    @Override
    public void liteContentMDidReceiveUnmanagedChange(FeedEntryLiteContentMVO feed, FeedVO feedVO) {

    }

    @Deprecated
    @Override
    public void liteContentMDidReceiveManagedChange(FeedVO feedVO) {

    }

    @Override
    public void liteContentMDidDetectClearanceChanges(String s, String s1, ClearanceLevelVOList clearanceLevelVOList) {

    }

    @Deprecated
    @Override
    public void liteContentMDidDetectedDownloadError(LeapException leapException) {
    }

    @Override
    public void liteContentMDidDetectedFeedSynchronizationError(LeapException leapException) {

    }

    @Override
    public void liteContentMDidDetectOnlyWiFiFeed(LeapException leapException) {

    }

    @Override
    public void liteContentMDidDetectClearanceChanges() {

    }

    @Override
    public void liteContentMDidFeedingSynchronizationStart(final int feedCount, final int entryCount) {

    }

    @Override
    public void liteContentMDidFeedingSynchronizationFinish() {

    }

    @Override
    public void liteContentMFeedingFeedsAvailableForSync(final int feedsToSync) {

    }

    @Override
    public void liteContentMDidFeedingFeedSyncStart(final String feedId, final boolean onDemand) {

    }

    @Override
    public void liteContentMDidFeedingFeedSyncFinish(String feedId, final boolean updated, final LeapException error) {

    }

    @Deprecated
    @Override
    public void liteContentMDidDetectedDownloadError(LeapException error, AssetInfoVO asset, FeedVO feed) {

    }

    @Override
    public void liteContentMDidDetectDownloadError(LeapException leapException, AssetContentVO asset, FeedVO feed) {
    }

    /**
     * Like doConfirmToDownload, this returns a constant false, independent of the asset and feed
     * it is asked about.
     */
    @Override
    public boolean confirmConciliationDownload(AssetContentVO aAsset, FeedVO aFeed) {
        return false;
    }

    @Deprecated
    @Override
    public void liteContentMDidReceiveOnDemandContent(String feedId) {

    }

    @Override
    public void liteContentMDidDetectOnlyWiFiContent(LeapException leapException) {

    }

    @Deprecated
    @Override
    public void liteContentMDidCancelDownload(AssetInfoVO asset, FeedVO feed) {

    }

    @Override
    public void liteContentMDidCancelDownload(AssetContentVO aAsset, FeedVO aFeed) {
    }

    /**
     * This FeedVO overload is the only on-demand variant that reaches the module. The deprecated
     * String-feedId form is a no-op.
     */
    @Override
    public void liteContentMDidReceiveOnDemandContent(FeedVO feedVO) {
        this.commonsModule.receiveOnDemandContent(feedVO);
    }

    @Deprecated
    @Override
    public void didDownloadStartWithToken(String dwToken) {
    }

    @Deprecated
    @Override
    public void didDownloadProgress(Downloader dw, String dwToken) {
    }

    @Deprecated
    @Override
    public void didDownloadEndWithToken(String dwToken, String fileName) {
    }

    @Deprecated
    @Override
    public void didDownloadErrorWithToken(String dwToken, LeapError error) {
    }


    @Override
    public void virtualTablesDidFeedingFeedSyncFinish(final String feedId, final boolean success, final LeapException exception) {

    }

    @Override
    public void virtualTablesDidFeedingFeedSyncStart(final String feedId, final boolean status) {

    }

    @Override
    public void virtualTablesDidFeedingSynchronizationFinish() {

    }

    @Override
    public void virtualTablesDidFeedingSynchronizationStart(final int feedCount, final int entryCount) {

    }

    /**
     * Uses the same module method as the lite-content on-demand callback, so the module cannot
     * tell which side raised the event.
     */
    @Override
    public void virtualTablesDidReceiveOnDemandContent(FeedVO feedVO) {
        this.commonsModule.receiveOnDemandContent(feedVO);
    }

    @Override
    public void virtualTablesFeedingFeedsAvailableForSync(final int feedsToSync) {

    }

    @Override
    public void notifyConciliationDetected(FeedEntryLiteContentMVO asset) {
    }

    @Override
    public void notifyReceiveFeedUpdate(StatusFeed feed) {
        // The raw StatusFeed is handed over as is, with no filtering by feed or status.
        this.commonsModule.receiveFeedUpdate(feed);
    }

    @Override
    public void notifyReconcileFinished() {
        // Start and finish are forwarded independently with no pairing check, so a finish without
        // a preceding start still reaches the module.
        this.commonsModule.notifyReconcileFinished();
    }

    @Override
    public void notifyReconcileStarted() {
        this.commonsModule.notifyReconcileStarted();
    }

    @Override
    public void feedingSynchronizationFinishedWithPendingNotification(int pendingNotification) {
        // The count is passed through as received, including zero.
        this.commonsModule.notifyFeedsSyncWithPending(pendingNotification);
    }
}
