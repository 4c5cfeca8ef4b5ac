/*
 * Adapts the virtual-tables listener callbacks to TimeZonesImpl. Only the table-change callback
 * does any work: it forwards the changed entry and its feed to receiveChangeTable, which decides
 * whether the change belongs to the time zones feed. Every other callback has an empty body, so
 * synchronization progress, errors, snapshots and similar notifications have no effect on the time
 * zone list.
 */
package com.nordenia.networkbuilder.core.timezones;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.virtualtables.api.delegates.VirtualTablesListenerDelegate;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;

/**
 * VirtualTables feed table change listener
 * that is required to detect changes in timezones feed
 */
public class TimeZonesFeedListener implements VirtualTablesListenerDelegate {
    /**
     * Module that receives forwarded changes; it is set once in the constructor and never
     * replaced.
     */
    private TimeZonesImpl mTimeZonesImpl;

    public TimeZonesFeedListener(TimeZonesImpl context) {
        this.mTimeZonesImpl = context;
    }

    @Override
    public void virtualTablesDidReceiveChange(FeedEntryVTablesVO feedEntryVTablesVO, FeedVO feedVO) {
        // No feed filtering happens here, so a change from any feed reaches this call;
        // receiveChangeTable compares the feed id and ignores other feeds.
        mTimeZonesImpl.receiveChangeTable(feedEntryVTablesVO, feedVO);
    }

    /**
     * The callbacks from here on are left empty, so the list is rebuilt only through table changes
     * and at login.
     */
    @Override
    public void virtualTablesDidFeedingSynchronizationStart(int feedsNumber, int feedsToReconcile) {

    }

    @Override
    public void virtualTablesDidFeedingFeedSyncStart(String feedId, boolean isReconcile) {

    }

    @Override
    public void virtualTablesDidFeedingFeedSyncFinish(String feedId, boolean isReconcile, LeapException error) {

    }

    @Override
    public void virtualTablesFeedingFeedsAvailableForSync(int number) {

    }

    @Override
    public void virtualTablesDidFeedingSynchronizationFinish() {

    }
    
    @Override
    public void virtualTablesDidReceiveVTClean(String feedId) {
    	
    }

	@Override
	public void virtualTablesDidReceiveSnapshot(FeedVO feed) {
		
	}

	@Override
	public void virtualTablesDidReceiveUnmanagedChange(
			FeedEntryVTablesVO feedEntryVTablesVO, FeedVO feed) {
		
	}

	@Override
	public void virtualTablesDidReceiveManagedChange(FeedVO feed) {
		
	}

	@Override
	public void virtualTablesDidReceiveOnDemandContent(
			FeedVO feed) {
		
	}

	@Override
	public void virtualTablesDidDetectedFeedSynchronizationError(
			LeapException leapException) {
		
	}

	@Override
	public void virtualTablesDidDetectOnlyWiFiContent(
			LeapException leapException) {
		
	}

	@Override
	public void notifyReceiveFeedUpdate(StatusFeed statusFeed) {
		
	}
}
