package com.nordenia.leaplibrary.virtualtables.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;

/**
 * This interface must be implemented to receive callbacks from VirtualTables module.
 */
public interface VirtualTablesListenerDelegate {

	/**
	 * Called when a snapshot of a feed was received.
	 *
	 * @param feedVO a feedVO object identifying a feed associated with a snapshot update.
	 */
	void virtualTablesDidReceiveSnapshot(FeedVO feedVO);

	/**
	 * Called when the synchronization of a feed finishes.
	 *
	 * @param feedId unique id that identifies the synchronized feed.
	 * @param generatedSnapshot whether a snapshot was generated.
	 * @param error reports a problem during the synchronization.
	 */
	void virtualTablesDidFeedingFeedSyncFinish(String feedId, boolean generatedSnapshot, LeapException error);

	/**
	 * Called when the synchronization of a feed starts.
	 *
	 * @param isWifiOnlyDownload if is in the process of synchronize feeds marked to download over WiFi.
	 */
	void virtualTablesDidFeedingFeedSyncStart(String feedId, boolean isWifiOnlyDownload);

	/**
	 * Called when a change for a feed is received.
	 *
	 * @param feedVO a feed object identifying a feed associated with a feed update.
	 */
	void virtualTablesDidReceiveChange(FeedEntryVTablesVO entry, FeedVO feedVO);

	/**
	 * Called when a feed synchronization error is detected.
	 */
	void virtualTablesDidDetectedFeedSynchronizationError(LeapException error);

	/**
	 * Called when the virtual table of the given feed is cleaned.
	 */
	void virtualTablesDidReceiveVTClean(String feedId);

	/**
	 * Indicates the number of feeds that can be synchronized.
	 *
	 * @param feedsForUpdateCount
	 */
	void virtualTablesFeedingFeedsAvailableForSync(int feedsForUpdateCount);

	/**
	 * Start of synchronization, notifying the "n of m" status of current synchronization.
	 *
	 * @param syncedFeedsCount
	 * @param feedsForUpdateCount
	 */
	void virtualTablesDidFeedingSynchronizationStart(int syncedFeedsCount, int feedsForUpdateCount);

	/**
	 * Notification of synchronization end.
	 */
	void virtualTablesDidFeedingSynchronizationFinish();

	/**
	 * Called when only WiFi content is detected.
	 */
	void virtualTablesDidDetectOnlyWiFiContent(LeapException error);

	/**
	 * Called when a request was made to download the latest snapshot of table content for OnDemand feed.
	 *
	 * @param feedVO a feed object identifying a feed associated with the OnDemand table content received.
	 */
	void virtualTablesDidReceiveOnDemandContent(FeedVO feedVO);
	
	/**
	 * Receives a status feed update.
	 *
	 * @param feed
	 */
	public void notifyReceiveFeedUpdate(StatusFeed feed);
	
	/**
	 * Deprecated, yet implementers must still define it, because the interface declares it with no
	 * default body. It receives only the feed, not an entry.
	 */
	@Deprecated
	public void virtualTablesDidReceiveManagedChange(FeedVO feedVO);
	
	/**
	 * Deprecated, yet it must still be implemented. It takes the same entry and feed arguments as
	 * virtualTablesDidReceiveChange.
	 */
	@Deprecated
	public void virtualTablesDidReceiveUnmanagedChange(FeedEntryVTablesVO entry, FeedVO feedVO);

}
