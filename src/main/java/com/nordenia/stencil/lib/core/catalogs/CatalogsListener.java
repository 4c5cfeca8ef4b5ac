/*
 * Adapts feeding-library events for lite content and virtual tables to the catalogs service by
 * implementing both listener interfaces. It passes on only content changes, download progress,
 * on-demand content, feed-sync results, reconcile completion and pending-notification counts, all
 * to the CatalogsServiceImpl given at construction. Every other callback has an empty body, so
 * those events stop here. Download errors and cancellations reach the service as progress -1 with
 * speed 0, so they take the same path as progress updates. Both download confirmation queries
 * answer false.
 */
package com.nordenia.stencil.lib.core.catalogs;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogsListener implements LiteContentMListenerDelegate, VirtualTablesListenerDelegate {

    private static final Logger LOG = LoggerFactory.getLogger(CatalogsListener.class);
    /**
     * Receiver of every forwarded event; it is assigned only in the constructor.
     */
    private CatalogsServiceImpl catalogsModule;
    
    public CatalogsListener(final CatalogsServiceImpl catalogsModule){
        this.catalogsModule = catalogsModule;
    }
    
    /**
     * The token-based download callbacks have empty bodies; the service gets progress only from
     * liteContentMDidReceiveDownloadProgress.
     */
    @Override
	public void didDownloadEndWithToken(String path, String token) {
		
	}
    
    @Override
	public void didDownloadErrorWithToken(String path, LeapError error) {
		
	}
    
    @Override
	public void didDownloadProgress(Downloader downloader, String token) {
		
	}
    
    @Override
	public void didDownloadStartWithToken(String token) {
		
	}
    
    /**
     * Returning false answers the library's download confirmation with no; what the library then
     * does is decided inside the library.
     */
    @Override
	public boolean doConfirmToDownload(AssetInfoVO assetInfoVO, FeedVO feedVO) {
		return false;
	}

	@Override
    public void liteContentMDidReceiveManagedChange(FeedVO feedVO) {
    }

    @Override
    public void liteContentMDidReceiveUnmanagedChange(FeedEntryLiteContentMVO feedEntryLiteContentMVO,
            FeedVO feedVO) {
    }

    /**
     * Lite-content entry changes use the service's one-argument receiveChange, while virtual-table
     * changes further down use the overload that also takes the feed.
     */
    @Override
    public void liteContentMDidReceiveChange(FeedEntryLiteContentMVO feedEntryLiteContentMVO) {
        this.catalogsModule.receiveChange(feedEntryLiteContentMVO);
    }

    /**
     * Passes progress, speed, asset and feed through unchanged, so the service sees the library's
     * own values.
     */
    @Override
    public void liteContentMDidReceiveDownloadProgress(final float aDownloadProgress, final int speed,
            final AssetContentVO assetVO, final FeedVO feedVO) {
        this.catalogsModule.receiveDownload(aDownloadProgress, speed, assetVO, feedVO);
    }

    /**
     * Logs the exception with its description, then reports progress -1 and speed 0 for the same
     * asset and feed; the service receives the sentinel progress, not the exception.
     */
    @Override
    public void liteContentMDidDetectDownloadError(final LeapException leapException, final AssetContentVO assetInfoVO, final FeedVO aFeedVO) {
        LOG.error(leapException.description, leapException);
        this.catalogsModule.receiveDownload(-1, 0, assetInfoVO, aFeedVO);
    }

    /**
     * The deprecated overloads have empty bodies, so download errors reach the service only
     * through the AssetContentVO overload above.
     */
    @Override
    @Deprecated
    public void liteContentMDidDetectedDownloadError(final LeapException leapException) {
    }

    @Override
    @Deprecated
    public void liteContentMDidDetectedDownloadError(final LeapException leapException,
            final AssetInfoVO assetInfoVO, final FeedVO feedVO) {
        
    }

    /**
     * A cancellation is reported exactly like an error, progress -1 and speed 0, so the service
     * cannot tell the two apart from this call.
     */
    @Override
    public void liteContentMDidCancelDownload(final AssetContentVO assetVO, final FeedVO feedVO) {
        this.catalogsModule.receiveDownload(-1, 0, assetVO, feedVO);
    }

    @Override
    @Deprecated
    public void liteContentMDidCancelDownload(final AssetInfoVO assetInfoVO, final FeedVO feedVO) {
    }

    /**
     * On-demand content from lite content and from virtual tables both arrives at the same
     * receiveOnDemandContent with its feed.
     */
    @Override
    public void liteContentMDidReceiveOnDemandContent(final FeedVO feedVO) {
        this.catalogsModule.receiveOnDemandContent(feedVO);
    }

    @Override
    @Deprecated
    public void liteContentMDidReceiveOnDemandContent(final String feedId) {
    }

    /**
     * Sync errors, Wi-Fi-only restrictions and clearance changes are not passed to the service
     * here.
     */
    @Override
    public void liteContentMDidDetectedFeedSynchronizationError(final LeapException leapException) {
    }

    @Override
    public void liteContentMDidDetectOnlyWiFiContent(final LeapException leapException) {
    }

    @Override
    public void liteContentMDidDetectOnlyWiFiFeed(final LeapException leapException) {
    }

    @Override
    public void liteContentMDidDetectClearanceChanges() {
    }

    @Override
    public void liteContentMDidDetectClearanceChanges(final String feedId, final String subscriberId,
            final ClearanceLevelVOList clearanceLevel) {
    }

    /**
     * Conciliation downloads are also answered with false.
     */
    @Override
    public boolean confirmConciliationDownload(final AssetContentVO assetVO, final FeedVO feedVO) {
        return false;
    }

    @Override
    public void notifyDownloadSize(int count, int size) {

    }

    /**
     * Builds a StatusFeed holding only the feed id and conciliation flag, the same kind of update
     * that notifyReceiveFeedUpdate forwards; the exception argument is not included in it.
     */
    @Override
    public void liteContentMDidFeedingFeedSyncFinish(String aFeedId, boolean aConciliationMode, LeapException leapException) {
        StatusFeed sf = new StatusFeed();
        sf.idFeed = aFeedId;
        sf.conciliate = aConciliationMode;
        this.catalogsModule.receiveFeedUpdate(sf);
    }

    /**
     * Start and finish events for the whole lite-content synchronization are not forwarded; only
     * the per-feed finish above is.
     */
    @Override
    public void liteContentMDidFeedingFeedSyncStart(String aFeedId, boolean aConciliationMode) {
    }

    @Override
    public void liteContentMDidFeedingSynchronizationFinish() {
    }

    @Override
    public void liteContentMDidFeedingSynchronizationStart(int aCtrl, int anotherCtrl) {
    }

    @Override
    public void liteContentMFeedingFeedsAvailableForSync(int aFeedsNumber) {
    }

    /**
     * Of the virtual-table events, only on-demand content and entry changes reach the service;
     * snapshot, clean and sync-progress events end here.
     */
    @Override
    public void virtualTablesDidReceiveUnmanagedChange(FeedEntryVTablesVO feedEntryVT, FeedVO anotherFeedVO) {
    }

    @Override
    public void virtualTablesDidReceiveManagedChange(FeedVO aFeedVO) {
    }

    @Override
    public void virtualTablesDidReceiveSnapshot(FeedVO aFeedVO) {
    }

    @Override
    public void virtualTablesDidDetectedFeedSynchronizationError(LeapException leapException) {
    }

    @Override
    public void virtualTablesDidDetectOnlyWiFiContent(LeapException leapException) {
    }

    @Override
    public void virtualTablesDidReceiveOnDemandContent(FeedVO aFeedVO) {
        this.catalogsModule.receiveOnDemandContent(aFeedVO);
    }
    
    @Override
    public void virtualTablesDidReceiveVTClean(String feedId) {    	
    }

    /**
     * Forwards the virtual-table entry together with its feed to the two-argument receiveChange.
     */
    @Override
    public void virtualTablesDidReceiveChange(FeedEntryVTablesVO feedEntryVT, FeedVO aFeedVO) {
        this.catalogsModule.receiveChange(feedEntryVT, aFeedVO);
    }
    
    @Override
    public void virtualTablesDidFeedingSynchronizationStart(int feeds2process, int reconcilableFeeds) {
    }

    @Override
    public void virtualTablesDidFeedingFeedSyncStart(String feedId, boolean reconcile) {
    }

    @Override
    public void virtualTablesDidFeedingFeedSyncFinish(String feedId, boolean reconcile, LeapException exception) {
    }

    @Override
    public void virtualTablesFeedingFeedsAvailableForSync(final int feedsInSync) {
    }

    @Override
    public void virtualTablesDidFeedingSynchronizationFinish() {
    }

    @Override
    public void notifyConciliationDetected(FeedEntryLiteContentMVO feedEntryLiteContentMVO) {
    }

    /**
     * Forwards the library's StatusFeed unchanged to the same receiveFeedUpdate used by the
     * lite-content per-feed sync finish.
     */
    @Override
    public void notifyReceiveFeedUpdate(StatusFeed statusFeed) {
        this.catalogsModule.receiveFeedUpdate(statusFeed);
    }

    /**
     * Only the end of reconciliation reaches the service; notifyReconcileStarted below has an
     * empty body.
     */
    @Override
    public void notifyReconcileFinished() {
        this.catalogsModule.notifyReconcileFinished();
    }

    @Override
    public void notifyReconcileStarted() {
    }
    
    /**
     * Passes the count of notifications still pending after synchronization to the service.
     */
    @Override
	public void feedingSynchronizationFinishedWithPendingNotification(int pendingNotification) {
		this.catalogsModule.notifyFeedsSyncWithPending(pendingNotification);
	}
}
