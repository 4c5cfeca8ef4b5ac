/*
 * Deprecated single-method callback that returns a yes-or-no answer for one asset within a feed.
 */
package com.nordenia.leaplibrary.feeding.api.delegates;

import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;

@Deprecated
public interface ConfirmDownloadListener {
    
    public boolean doConfirmToDownload( AssetInfoVO asset, FeedVO feed );

}
