/*
 * Single callback that reports progress, as a float percent, for one asset within a feed.
 */
package com.nordenia.leaplibrary.feeding.api.delegates;

import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;

public interface DownloadFeedListenerDelegate {

    public void downloadProgress(float percent, AssetInfoVO asset, FeedVO feed);

}
