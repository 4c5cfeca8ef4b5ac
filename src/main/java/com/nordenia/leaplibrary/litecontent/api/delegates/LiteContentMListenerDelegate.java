package com.nordenia.leaplibrary.litecontent.api.delegates;

import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.impl.Downloader;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;

/**
 * An interface with no default methods, so every implementer must supply every callback,
 * deprecated ones included.
 */
public interface LiteContentMListenerDelegate {

	@Deprecated
	public void liteContentMDidReceiveManagedChange(FeedVO feed);
	
	/**
	* Notify the user of On Demand Content Synchronization Done. At this point, you may ask the current athlete
	* if he wants to download some pending contents or not.
	* @param feedId
	*/
	@Deprecated
	public void liteContentMDidReceiveOnDemandContent(String feedId);
	
	/**
	 * Replaces the deprecated overload that passes only the feed id.
	 */
	public void liteContentMDidReceiveOnDemandContent(FeedVO feed);
	
    @Deprecated
	public void liteContentMDidReceiveUnmanagedChange(FeedEntryLiteContentMVO feedEntry, FeedVO feed);
    
    /**
     * Takes the entry alone, unlike the deprecated unmanaged-change callback, which also passes
     * the feed.
     */
    public void liteContentMDidReceiveChange(FeedEntryLiteContentMVO feedEntry);

    @Deprecated
	public void liteContentMDidDetectedDownloadError(LeapException e);

	/**
	* Notify the user of a download error, with the asset and feed that caused the error.
	*/
    @Deprecated
	public void liteContentMDidDetectedDownloadError(LeapException e, AssetInfoVO assetInfoVO, FeedVO feed);

	@Deprecated
	public void didDownloadStartWithToken(String token);
	
	@Deprecated
	public void didDownloadErrorWithToken(String token, LeapError error);

	/**
	* Notify the user that a specific conciliation was detected
	*/
	public void notifyConciliationDetected(FeedEntryLiteContentMVO feedEntry);
	
	/**
	* Notify the user that a reconciliation process has finished.
	*/
	public void notifyReconcileFinished();
	
	/**
	* Notify de user that a reconciliation process has started.
	*/
	public void notifyReconcileStarted();

	/**
	* Notify main app of the feed entry update.
	*/
	public void notifyReceiveFeedUpdate(StatusFeed stFeed);

	/**
	* Notify main app of the download size and total size to download.
	*/
	public void notifyDownloadSize(int size, int totalSize);
	
	/**
	* Notify main app of an error so it can be propagated over main activity.
	*/
	public void liteContentMDidDetectedFeedSynchronizationError(LeapException e);	

	/**
	 * Reports progress as a float percentage plus an int index, for an AssetContentVO in a FeedVO.
	 */
	public void liteContentMDidReceiveDownloadProgress(float percentage,
			int index, AssetContentVO asset, FeedVO feed);
	
	/**
	 * Replaces the deprecated download-error callbacks that take AssetInfoVO or no asset at all.
	 */
	public void liteContentMDidDetectDownloadError(LeapException e, AssetContentVO asset, FeedVO f);

	/**
	 * The boolean the implementer returns is its answer on whether to download this asset.
	 */
	boolean doConfirmToDownload(AssetInfoVO assetInfoVO, FeedVO feed);

	/**
	* Notify the user that clearance changes were detected.
	*/
	public void liteContentMDidDetectClearanceChanges();

	/**
	 * Notify the user of clearance changes when performing reconciliation
	 * 
	 * @param feedId the id of the feed with changes
	 * @param userId the id of the user with clearance level changes
	 * @param clv the clearance levels the user now has
	 */
	public void liteContentMDidDetectClearanceChanges(String feedId, String userId, ClearanceLevelVOList clv);
	
	/**
	 * Receives the number of registered feeds as a count.
	 */
	public void liteContentMFeedingFeedsAvailableForSync(int registeredFeedsQuantity);
	
	/**
	 * Occurs when feeding is syncing multiple feeds.
	 * 
	 * @param feedId			Id of the feed beeing synced. 
	 * @param cancelable		If the process can be cenceled.
	 */
	public void liteContentMDidFeedingFeedSyncStart(String feedId, boolean cancelable);

	/**
	 * Occurs after sync a feed or when a sync error occurs.
	 * 
	 * @param feedId 		Id of the feed that is beeing synced.
	 * @param successful 	If the sync is successful.
	 * @param exception 	Exception if successful is false. 
	 */
	public void liteContentMDidFeedingFeedSyncFinish(String feedId, boolean successful, LeapException exception);

	public void liteContentMDidFeedingSynchronizationFinish();
	/**
	 * The feed position is given as actualFeed out of totalFeeds.
	 */
	public void liteContentMDidFeedingSynchronizationStart(int actualFeed, int totalFeeds);
	
	/**
	 * Both Wi-Fi callbacks pass a LeapException: one concerns a feed, the other content.
	 */
	public void liteContentMDidDetectOnlyWiFiFeed( LeapException e );
	public void liteContentMDidDetectOnlyWiFiContent( LeapException e );
	/**
	 * Replaces the deprecated overload below that takes AssetInfoVO.
	 */
	public void liteContentMDidCancelDownload(AssetContentVO asset, FeedVO feed);

	/**
	 * Called when the state of a download changes.
	 * 
	 * @param downloader	The downloader which states changed.
	 * @param token			The token of the download which state changed.
	 */
	@Deprecated
	public void didDownloadProgress(Downloader downloader, String token);

	@Deprecated
	public void liteContentMDidCancelDownload(AssetInfoVO asset, FeedVO feed);
	
	@Deprecated
	void didDownloadEndWithToken(String uuid, String token);
	
	/**
	 * Passes the count of pending notifications left when synchronization finished.
	 */
	public void feedingSynchronizationFinishedWithPendingNotification(int pending);

	/**
	 * The boolean the implementer returns is its answer on whether to download during
	 * conciliation.
	 */
	public boolean confirmConciliationDownload(AssetContentVO assetInfo, FeedVO feed);
	
}
