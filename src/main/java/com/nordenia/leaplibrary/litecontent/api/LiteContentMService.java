package com.nordenia.leaplibrary.litecontent.api;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVOList;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVOList;
import com.nordenia.leaplibrary.feeding.api.vo.AssetVOList;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.litecontent.api.delegates.LiteContentMListenerDelegate;
import com.nordenia.leaplibrary.litecontent.api.delegates.LiteContentMServiceDelegate;

/**
 * Most operations come in two forms: one reports through a LiteContentMServiceDelegate, the other
 * returns or throws LeapException.
 */
public interface LiteContentMService {

    /**
     * Retrieve the list of all the subscribed AssetFeeds for the current Athlete, either through the
     * delegate or as the returned list.
     * 
     * @throws LeapException
     */

    public void retrieveSubscribedAssetsFeeds(LiteContentMServiceDelegate delegate);
    /**
     * Blocking form: returns the list or throws, instead of calling a delegate.
     */
    public FeedVOList retrieveSubscribedAssetsFeeds() throws LeapException;

    /**
     * Retrieve the list of all the available AssetFeeds for the current Athlete. This list will contain both
     * subscribed and unsubscribed feeds. The result is delivered to the delegate.
     */
    public void retrieveAvailableAssetsFeeds(LiteContentMServiceDelegate delegate);

    /**
     * Retieve the assets feeds where the athlete will receive content only when he requests it
     * 
     * @throws LeapException 
     */
    
    public void retrieveOnDemandSubscribedAssetsFeeds(LiteContentMServiceDelegate delegate);
    /**
     * Blocking form of the on-demand lookup above.
     */
    public FeedVOList retrieveOnDemandSubscribedAssetsFeeds() throws LeapException;
    
    /**
     * Makes the current athlete accept on demand assets automatically, instead of accepting each
     * on demand asset when he wants to download it.
     */
    public void acceptAutomaticallyOnDemandAssets() throws LeapException;

    /**
     * Query that pairs with acceptAutomaticallyOnDemandAssets.
     */
    public boolean onDemandAssetsAceptedAutomatically() throws LeapException;
    
    /**
     * Takes a feed id. The returned asset ids have the form that downloadPendingOnDemandAssets
     * accepts.
     */
    public String[] pendingOnDemandAssetsId(String assetFeedId);
    public String[] getPendingOnDemandDownloads();
    public void downloadPendingOnDemandAssets( String assetFeedId, String[] assetIds)throws LeapException;
    
    public void downloadOnDemandSubscribedAssetFeed( String assetFeedId )throws LeapException;

	/**
	 * Takes no feed or entry. The per-entry signal is notifyConciliationDetected.
	 */
	public void notifyReconcileStarted();

	public void notifyConciliationDetected( FeedEntryVO feedEntry, FeedVO feed);

	public void resetIgnoredDownloads();
	
	public AssetContentVOList getUnobservedAssetsList(String feedId) throws LeapException;
	
	/**
	 * Deprecated in favour of getUnobservedAssetsList, which returns AssetContentVOList.
	 */
	@Deprecated	
	public AssetInfoVOList getUnobservedAssetsInfo(String feedId) throws LeapException;
	
	/**
	 * The result goes to the delegate. The overload that also takes notifyAsIncidence is
	 * deprecated.
	 */
	public void subscribeToAssetsFeed(String feedId, LiteContentMServiceDelegate delegate);
	
	@Deprecated
	public void subscribeToAssetsFeed(String feedId, boolean notifyAsIncidence, LiteContentMServiceDelegate delegate);
	
	public void cancelAssetsFeedSubscription(String feedId, LiteContentMServiceDelegate delegate);
	
	public AssetContentVO getAsset(String feedId, String assetContentId) throws LeapException;
    
	/**
	 * Listeners added here should be taken out with removeLiteContentMListener.
	 */
	public void registerLiteContentMListener(LiteContentMListenerDelegate listener);
	
	public void removeLiteContentMListener(LiteContentMListenerDelegate listener);
		
	/**
	 * Pause and resume act on all downloads, with no feed or token argument.
	 */
	public void pauseDownloads();
	
	public void resumeDownloads();
	
	/**
	 * The token-based download control below is deprecated.
	 */
	@Deprecated
	public void startDownloadAllWithToken(LiteContentMListenerDelegate listener);
	
	@Deprecated
	public void stopAllDownloads(LiteContentMListenerDelegate listener);
	
	@Deprecated	
	public void startDownloadWithToken(String feedId, LiteContentMListenerDelegate listener);
	
	@Deprecated
	public void stopDownloadWithToken(String token, LiteContentMListenerDelegate listener);
	
	@Deprecated
	public void cancelDownloadWithToken(String token, LiteContentMListenerDelegate listener);
	
	@Deprecated
	public void liteContentMDidDownloadEndWithToken(String uuid, String token);
	
	@Deprecated
	public void didDownloadProgress(double value, String token);

	public void reconcileSubscribedFeeds() throws LeapException;

	/**
	 * Deprecated getAssetsInfo returns AssetInfoVOList instead of this list.
	 */
	public AssetContentVOList getAssetsList(String feedId)  throws LeapException;

	@Deprecated
	public AssetInfoVOList getAssetsInfo(String feedId)  throws LeapException;

	@Deprecated
	public AssetVOList getUnobservedAssets(String feedId)  throws LeapException;
		
}
