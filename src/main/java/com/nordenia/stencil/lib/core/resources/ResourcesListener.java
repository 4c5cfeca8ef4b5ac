/*
 * Turns the feeding library's lite-content and virtual-table callbacks into calls on one
 * ResourcesServiceImpl, which is handed in at construction. Only a few callbacks forward anything:
 * table changes, on-demand content from either source, asset changes, download progress, feed
 * status updates and the end of reconciliation. Every other callback, including the error, Wi-Fi,
 * clearance and sync-progress ones, has an empty body. Both confirmation hooks answer false. The
 * listener keeps no state beyond the module reference, so each event reaches the module as a
 * single direct call on whatever thread the library uses to deliver it.
 */
package com.nordenia.stencil.lib.core.resources;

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

public class ResourcesListener implements LiteContentMListenerDelegate, VirtualTablesListenerDelegate {

    /**
     * The module every forwarded callback goes to; it is assigned only in the constructor.
     */
    private ResourcesServiceImpl resourceModule;

    /**
     * Nothing checks for null here, so a null module surfaces later as a NullPointerException on
     * the first callback that forwards.
     */
    public ResourcesListener(ResourcesServiceImpl resourceModule){
        super();
        this.resourceModule = resourceModule;
    }

    @Override
    public void virtualTablesDidReceiveChange(FeedEntryVTablesVO feedEntryVTablesVO, FeedVO feedVO) {
        // The changed table entry goes on together with the feed it belongs to, so the module can
        // tell which feed the change came from.
        resourceModule.receiveChangeTable(feedEntryVTablesVO, feedVO);
    }

    @Override
    public void virtualTablesDidReceiveOnDemandContent(FeedVO feedVO) {
        // The lite-content on-demand callback below calls this same module method, so the module
        // cannot tell which of the two sources delivered the feed.
        resourceModule.receiveOnDemandContent(feedVO);
    }

    @Override
    public void virtualTablesDidReceiveSnapshot(FeedVO feedVO) {

    }

    @Override
    public void liteContentMDidReceiveChange(FeedEntryLiteContentMVO feedEntry) {
        // Unlike the table change above, no feed is passed here; only the entry itself reaches the
        // module.
        resourceModule.receiveChangeAsset(feedEntry);
    }

    @Override
    public void liteContentMDidReceiveDownloadProgress(float downloadProgress, int speed, AssetContentVO assetVO, FeedVO feedVO) {
        // The arguments are reordered for the module: speed moves from second to last place, and
        // the progress value is passed through unchanged.
        resourceModule.receiveDownload(downloadProgress, assetVO, feedVO, speed);
    }

    @Override
    public void liteContentMDidDetectDownloadError(LeapException leapException, AssetContentVO assetInfoVO, FeedVO feedVO) {

    }

    @Override
    public void liteContentMDidCancelDownload(AssetContentVO assetVO, FeedVO feedVO) {

    }

    @Override
    public void liteContentMDidReceiveOnDemandContent(FeedVO feedVO) {
        // The same module method as the virtual-table on-demand callback above, so both sources
        // are handled alike.
        resourceModule.receiveOnDemandContent(feedVO);
    }

    @Override
    public boolean confirmConciliationDownload(AssetContentVO assetVO, FeedVO feedVO) {
        // Answers false for every asset and feed offered, without asking the module.
        return false;
    }

    @Override
    public void liteContentMDidDetectOnlyWiFiContent(LeapException leapException) {

    }

    @Override
    public void virtualTablesDidDetectedFeedSynchronizationError(LeapException leapException) {

    }

    @Override
    public void virtualTablesDidDetectOnlyWiFiContent(LeapException leapException) {

    }

    @Override
    public void liteContentMDidDetectedFeedSynchronizationError(LeapException leapException) {

    }

    @Override
    public void liteContentMDidDetectClearanceChanges(String feedId, String subscriberId, ClearanceLevelVOList clearanceLevelVOList) {

    }

    @Override
    public void liteContentMDidDetectClearanceChanges() {

    }

    @Override
    public void virtualTablesDidReceiveVTClean(String feedId) {

    }

    @Override
    public void notifyDownloadSize(int count, int size) {

    }

    @Override
    public void notifyConciliationDetected(FeedEntryLiteContentMVO feedEntryLiteContentMVO) {

    }

    @Override
    @Deprecated
    public void virtualTablesDidReceiveUnmanagedChange(FeedEntryVTablesVO feedEntryVTablesVO, FeedVO feedVO) {
        // DEPRECATED
    }

    @Override
    @Deprecated
    public void virtualTablesDidReceiveManagedChange(FeedVO feedVO) {
        // DEPRECATED
    }

    @Override
    @Deprecated
    public void liteContentMDidReceiveUnmanagedChange(FeedEntryLiteContentMVO feedEntry, FeedVO feedVO) {
        // DEPRECATED
    }

    @Override
    @Deprecated
    public void liteContentMDidReceiveManagedChange(FeedVO feedVO) {
        // DEPRECATED
    }

    @Override
    @Deprecated
    public void liteContentMDidReceiveOnDemandContent(String feedId) {

    }

    @Override
    public boolean doConfirmToDownload(AssetInfoVO assetInfoVO, FeedVO feedVO) {

        // Answers false here as well, whatever asset or feed is passed in.
        return false;
    }

    @Override
    @Deprecated
    public void liteContentMDidDetectedDownloadError(LeapException leapException) {

    }

    @Override
    @Deprecated
    public void liteContentMDidDetectedDownloadError(LeapException leapException, AssetInfoVO mAssetInfoVO, FeedVO mFeedVO) {

    }

    @Override
    @Deprecated
    public void liteContentMDidCancelDownload(AssetInfoVO mAssetInfoVO, FeedVO mFeedVO) {

    }

    @Override
    public void liteContentMDidFeedingFeedSyncFinish(String feedId, boolean success, LeapException leapException) {

    }

    @Override
    public void liteContentMDidFeedingFeedSyncStart(String feedId, boolean started) {

    }

    @Override
    public void liteContentMDidFeedingSynchronizationFinish() {

    }

    @Override
    public void liteContentMDidFeedingSynchronizationStart(int current, int total) {

    }

    @Override
    public void liteContentMFeedingFeedsAvailableForSync(int count) {

    }

    @Override
    @Deprecated
    public void didDownloadStartWithToken(String token) {
        // DEPRECATED
    }

    @Override
    @Deprecated
    public void didDownloadProgress(Downloader downloader, String token) {
        // DEPRECATED
    }

    @Override
    @Deprecated
    public void didDownloadEndWithToken(String token, String path) {
        // DEPRECATED
    }

    @Override
    @Deprecated
    public void didDownloadErrorWithToken(String token, LeapError leapError) {
        // DEPRECATED
    }

    @Override
    public void virtualTablesDidFeedingFeedSyncFinish(String feedId, boolean success, LeapException leapException) {

    }

    @Override
    public void virtualTablesDidFeedingFeedSyncStart(String feedId, boolean started) {

    }

    @Override
    public void virtualTablesDidFeedingSynchronizationFinish() {

    }

    @Override
    public void virtualTablesDidFeedingSynchronizationStart(int current, int total) {

    }

    @Override
    public void virtualTablesFeedingFeedsAvailableForSync(int count) {

    }

    @Override
    public void liteContentMDidDetectOnlyWiFiFeed(LeapException leapException) {

    }

    @Override
    public void notifyReceiveFeedUpdate(StatusFeed statusFeed) {
        // The library's StatusFeed entity is passed through as it is, with no conversion.
        resourceModule.receiveFeedUpdate(statusFeed);
    }

    @Override
    public void notifyReconcileStarted() {

    }

    @Override
    public void notifyReconcileFinished() {
        // Only the end of reconciliation is forwarded; the start callback above has an empty body,
        // so the module hears nothing until reconciliation finishes.
        resourceModule.notifyReconcileFinished();
    }

    @Override
    public void feedingSynchronizationFinishedWithPendingNotification(int pending) {

    }
}
