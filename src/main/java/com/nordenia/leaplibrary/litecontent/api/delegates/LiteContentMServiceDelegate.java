/*
 * Callbacks for the asynchronous LiteContentMService calls that take a delegate. Each operation
 * has a success method and a failure method, and failures carry a LeapError.
 */
package com.nordenia.leaplibrary.litecontent.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;

public interface LiteContentMServiceDelegate {

	public void retrieveSubscribedAssetsFeedsSuccessful(FeedVOList subscribedAssetFeeds);
    public void retrieveSubscribedAssetsFeedsFailed(LeapError e);
    
    public void retrieveAvailableAssetsFeedsSuccessful(FeedVOList availableAssetFeeds);
    public void retrieveAvailableAssetsFeedsFailed(LeapError e);

    public void retrieveSubscribedOnDemandAssetsFeedsSuccessful(FeedVOList subscribedOnDemandAssetFeeds);
    public void retrieveSubscribedOnDemandAssetsFeedsFailed(LeapError e);

    /**
     * Deprecated form with no argument; the overload below also receives the subscribed FeedVO.
     */
    @Deprecated
    public void subscribeToAssetsFeedSuccessful();
    public void subscribeToAssetsFeedSuccessful(FeedVO feed);
    public void subscribeToAssetsFeedFailed(LeapError e);

    /**
     * Cancellation success carries no data, unlike the other success callbacks.
     */
    public void cancelAssetsFeedSubscriptionSuccessful();
    public void cancelAssetsFeedSubscriptionFailed(LeapError e);
}
