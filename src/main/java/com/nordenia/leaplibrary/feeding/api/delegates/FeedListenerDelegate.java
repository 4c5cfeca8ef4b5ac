/*
 * Receiver for feeding events: snapshots, on-demand content, entry and row-action changes,
 * download progress, cancellations and errors, reconciliation steps, clearance changes and the
 * synchronization lifecycle. Only confirmConciliationDownload returns a value, so its boolean is
 * the one answer an implementation hands back; every other method is a void notification. Several
 * events have a deprecated variant kept beside its replacement, and callers may invoke either
 * form.
 */
package com.nordenia.leaplibrary.feeding.api.delegates;

import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowActionVOList;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;

public interface FeedListenerDelegate {
    
    public void didReceiveSnapshot( FeedVO feed );    
    public void notifyDownloadSize( int liteContentDownloadSize, int assetsDownloadSize );
    public void didReceiveOnDemandContent( FeedVO feed );
    
    public void didReceiveChange( FeedEntryVO feedEntry, FeedVO feed);
    public void didReceiveRowActionChange( RowActionVOList rowActions);
    
    public void notifyReceiveFeedUpdate( StatusFeed feed );

    /**
     * Older progress form with a double percent and a content reference string; the float overload
     * below adds size in MB, asset and feed.
     */
    @Deprecated
    public void didDownloadProgress( final double percent, String contentRef );
    
    public void didDownloadProgress( float percent, int sizeInMB, AssetContentVO asset, FeedVO feed);
    
    /**
     * Current cancel notification taking AssetContentVO; the deprecated overload below takes
     * AssetInfoVO for the same event.
     */
    public void notifyCancelDownload( AssetContentVO asset, FeedVO feed);
    
    /**
     * Deprecated use notifyCancelDownload(AssetContentVO asset, FeedVO feed)
     * @param asset
     * @param feed
     */
    @Deprecated
    public void notifyCancelDownload( AssetInfoVO asset, FeedVO feed);
    
    /**
     * The boolean returned here is the implementation's answer for this asset and feed.
     */
    public boolean confirmConciliationDownload(final AssetContentVO asset, final FeedVO feed );

    public void notifyConciliationDetected( FeedEntryVO feedEntry, FeedVO feed );
    
    public void didDetectOnlyWiFiContent( LeapException ex );
    
    @Deprecated
    public void didDetectOnlyWiFiFeed( LeapException ex );
    
    public void notifyDownloaError( LeapException ex, FeedEntryVO feedEntry, FeedVO feed);

    @Deprecated
    public void didReceiveUnanagedChange( FeedEntryVO feedEntry, FeedVO feed );
    
    @Deprecated
    public void didReceiveManagedChange( FeedVO feed );
    
    public void notifyVTClean(String idFeed);
    
    /* RECONCILIATION FLOW */
    public void notifyReconcileStarted();
    public void notifyReconcileFinished();
    public void notifyDetectedClearanceChanges();
    /**
     * Overload of the no-argument form that also names the feed, its sequence number and the
     * clearance levels detected.
     */
    public void notifyDetectedClearanceChanges(String idFeed, String sequenceNumber, ClearanceLevelVOList clearances );
    @Deprecated
    public void liteContentMDidDownloadEndWithToken(String request, String completionToken);
    
    /* FeedingCallback */
    public void notifyFeedingFeedsAvailableForSync( int feedsCount );
    public void notifyFeedingFeedSyncStarted( String idFeed, boolean sync );
    public void notifyFeedingFeedSyncFinished( String idFeed, boolean success, LeapException ex );
    @Deprecated
    public void didReceiveOnlyWifiFeed(LeapException ex);
    public void feedingSynchronizationFinishedWithPendingNotification(int feedsCount );
    public void notifyFeedingSynchronizationFinish();
    /**
     * Receives both the total feed count and the count of updated feeds when synchronization
     * starts.
     */
    public void notifyFeedingSynchronizationStarted(int totalFeedsCount, int updatedFeedsQt );

}
