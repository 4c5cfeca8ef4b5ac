/*
 * Acts as the lite content library's callback receiver for polls and forwards two events to
 * PollsServiceImpl: on-demand content arriving as a FeedVO, and a changed feed entry. Every other
 * callback has an empty body, so download progress, errors, cancellation, sync and clearance
 * events are dropped here. The two confirmation callbacks both return false. The listener keeps no
 * state beyond the service reference passed to its constructor.
 */
package com.nordenia.stencil.lib.core.polls;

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

public class PollsListener implements LiteContentMListenerDelegate {

    /**
     * Held as the concrete implementation because receiveOnDemandContent and receiveChange are
     * called on it, and PollsService declares neither.
     */
    private PollsServiceImpl pollsModule;

    public PollsListener(PollsServiceImpl pollsModule) {
        this.pollsModule = pollsModule;
    }    

    @Override
    public void didDownloadEndWithToken(String token, String fileName) {

    }

    @Override
    public void didDownloadStartWithToken(String token) {

    }

    @Override
    public void didDownloadErrorWithToken(String token, LeapError error) {

    }

    @Override
    public void didDownloadProgress(Downloader downloader, String assetId) {

    }

    @Override
    public void feedingSynchronizationFinishedWithPendingNotification(int pendingSynchronization) {

    }

    @Override
    public void notifyDownloadSize(int downloadSize, int downloadError) {

    }

    @Override
    public void notifyReceiveFeedUpdate(StatusFeed statusFeed) {

    }

    @Override
    public void notifyReconcileStarted() {

    }

    @Override
    public void notifyReconcileFinished() {

    }

    @Override
    public void notifyConciliationDetected(FeedEntryLiteContentMVO feedEntryVO) {

    }

    @Override
    public void liteContentMDidDetectClearanceChanges() {

    }

    @Override
    public void liteContentMDidDetectClearanceChanges(String feedId, String managedCategoryId, ClearanceLevelVOList clearance) {

    }

    @Override
    public void liteContentMDidDetectOnlyWiFiContent(LeapException exception) {

    }

    @Override
    public void liteContentMDidDetectOnlyWiFiFeed(LeapException exception) {

    }

    @Override
    public void liteContentMFeedingFeedsAvailableForSync(int feedsAvailable) {

    }

    @Override
    public void liteContentMDidFeedingSynchronizationStart(int feedsToSync, int feedsUpdatable) {

    }

    @Override
    public void liteContentMDidFeedingFeedSyncStart(String Id, boolean isNewFeed) {

    }

    @Override
    public void liteContentMDidFeedingFeedSyncFinish(String Id, boolean isDownloadComplete, LeapException exception) {

    }

    @Override
    public void liteContentMDidFeedingSynchronizationFinish() {

    }

    /**
     * Cancellation is ignored for both asset types, AssetContentVO here and AssetInfoVO below;
     * nothing here tracks downloads.
     */
    @Override
    public void liteContentMDidCancelDownload(AssetContentVO asset, FeedVO feed) {

    }

    @Override
    public void liteContentMDidReceiveDownloadProgress(float progress, int status, AssetContentVO asset, FeedVO feed) {

    }

    @Override
    public void liteContentMDidDetectDownloadError(LeapException exception, AssetContentVO asset, FeedVO feed) {

    }

    @Override
    public boolean confirmConciliationDownload(AssetContentVO assetContentVO, FeedVO feedVO) {
        // Answers false whatever asset and feed are passed, without consulting the service.
        return false;
    }

    /**
     * The id-only overload is left empty; only the FeedVO overload below forwards to the service.
     */
    @Override
    public void liteContentMDidReceiveOnDemandContent(String Id) {

    }

    @Override
    public void liteContentMDidReceiveOnDemandContent(FeedVO feedVO) {
        // Hands the feed to the service as received, synchronously on the thread that delivered
        // the callback.
        pollsModule.receiveOnDemandContent(feedVO);
    }

    @Override
    public void liteContentMDidReceiveChange(FeedEntryLiteContentMVO feedEntry) {
        // No filtering happens here; every changed entry reaches receiveChange.
        pollsModule.receiveChange(feedEntry);
    }

    /**
     * Unmanaged and managed change callbacks are not forwarded, so for entry changes only
     * liteContentMDidReceiveChange reaches the service.
     */
    @Override
    public void liteContentMDidReceiveUnmanagedChange(FeedEntryLiteContentMVO feedEntry, FeedVO feedVO) {

    }

    @Override
    public void liteContentMDidReceiveManagedChange(FeedVO feedVO) {

    }

    @Override
    public void liteContentMDidCancelDownload(AssetInfoVO asset, FeedVO feed) {

    }

    @Override
    public void liteContentMDidDetectedDownloadError(LeapException exception) {

    }

    @Override
    public void liteContentMDidDetectedDownloadError(LeapException exception, AssetInfoVO asset, FeedVO feed) {

    }

    @Override
    public void liteContentMDidDetectedFeedSynchronizationError(LeapException exception) {

    }

    @Override
    public boolean doConfirmToDownload(AssetInfoVO assetContentVO, FeedVO feedVO) {
        // Like confirmConciliationDownload, returns false for every asset and feed.
        return false;
    }
}
