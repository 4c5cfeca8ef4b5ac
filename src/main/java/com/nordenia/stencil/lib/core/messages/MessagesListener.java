/*
 * Receives callbacks from the lite-content feeding library and forwards three of them to
 * MessagesServiceImpl: received change entries, feed status updates, and on-demand content that
 * arrives as a FeedVO. Every other callback has an empty body, and both confirmation callbacks
 * return false. The listener keeps no state beyond the service reference given at construction, so
 * all lasting effects happen in that service.
 */
package com.nordenia.stencil.lib.core.messages;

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

public class MessagesListener implements LiteContentMListenerDelegate {

	/**
	 * Set once in the constructor and never reassigned; a null here fails only when one of the
	 * three forwarding callbacks fires.
	 */
	private MessagesServiceImpl messagesModule;

	public MessagesListener(MessagesServiceImpl messagesModule) {
		this.messagesModule = messagesModule;
	}

	@Override
	public void notifyReconcileStarted() {

	}
	
	@Override
	public void didDownloadEndWithToken(String arg0, String arg1) {
		
	}

	@Override
	public void didDownloadErrorWithToken(String arg0, LeapError arg1) {
		
	}

	@Override
	public void didDownloadProgress(Downloader arg0, String arg1) {
		
	}

	@Override
	public void didDownloadStartWithToken(String arg0) {
		
	}

	/**
	 * Answers false for every asset and feed, whatever the arguments.
	 */
	@Override
	public boolean doConfirmToDownload(AssetInfoVO arg0, FeedVO arg1) {
		return false;
	}

	@Override
	public void notifyReconcileFinished() {

	}

	@Override
	public void feedingSynchronizationFinishedWithPendingNotification(int arg0) {

	}

	@Override
	public void notifyDownloadSize(int current, int total) {

	}

	@Override
	public void liteContentMFeedingFeedsAvailableForSync(int arg0) {

	}

	@Override
	public void liteContentMDidFeedingSynchronizationFinish() {

	}

	@Override
	public void liteContentMDidFeedingSynchronizationStart(int arg0, int arg1) {

	}

	@Override
	public void liteContentMDidFeedingFeedSyncStart(String arg0, boolean arg1) {

	}

	@Override
	public void liteContentMDidFeedingFeedSyncFinish(String arg0, boolean arg1,
			LeapException arg2) {

	}

	/**
	 * Synchronization and download errors reported through this and the following callbacks are
	 * dropped, with nothing logged or forwarded.
	 */
	@Override
	public void liteContentMDidDetectedFeedSynchronizationError(
			LeapException arg0) {
	}

	@Override
	public void liteContentMDidDetectedDownloadError(LeapException arg0) {

	}

	@Override
	public void liteContentMDidDetectedDownloadError(LeapException arg0, AssetInfoVO arg1, FeedVO arg2) {
		
	}

	@Override
	public void liteContentMDidDetectOnlyWiFiContent(LeapException arg0) {
		
	}

	@Override
	public void liteContentMDidDetectOnlyWiFiFeed(LeapException arg0) {
		
	}

	@Override
	public void liteContentMDidCancelDownload(AssetContentVO arg0, FeedVO arg1) {
		
	}

	@Override
	public void liteContentMDidReceiveDownloadProgress(float arg0, int arg1,
			AssetContentVO arg2, FeedVO arg3) {
		
	}

	@Override
	public void liteContentMDidDetectDownloadError(LeapException arg0, AssetContentVO arg1, FeedVO arg2) {
		
	}

	/**
	 * Clearance changes, with or without details, are ignored here.
	 */
	@Override
	public void liteContentMDidDetectClearanceChanges(String feedId, String arg1, ClearanceLevelVOList arg2) {
		
	}

	@Override
	public void liteContentMDidDetectClearanceChanges() {
		
	}
	
	/**
	 * Forwards each change entry unchanged; this is the only callback here that calls
	 * receiveChange.
	 */
	public void liteContentMDidReceiveChange(
			FeedEntryLiteContentMVO feedEntryLiteContentMVO) {
		messagesModule.receiveChange(feedEntryLiteContentMVO);
	}

	/**
	 * Unmanaged changes are received but not forwarded, so this listener passes on only the
	 * changes that arrive through liteContentMDidReceiveChange.
	 */
	public void liteContentMDidReceiveUnmanagedChange(
			FeedEntryLiteContentMVO feedEntryLiteContentMVO, FeedVO arg1) {

	}

	/**
	 * Managed changes carry only a FeedVO and are dropped without effect.
	 */
	public void liteContentMDidReceiveManagedChange(FeedVO arg0) {

	}

	@Override
	public void notifyReceiveFeedUpdate(StatusFeed arg0) {
		// Passes the StatusFeed straight to receiveFeedUpdate. It runs on whichever thread invokes
		// this callback, since nothing here hands the work to another thread.
		messagesModule.receiveFeedUpdate(arg0);
		
	}

	@Override
	public void notifyConciliationDetected(
			FeedEntryLiteContentMVO arg0) {
		
	}

	/**
	 * Like doConfirmToDownload, this answers false for every asset and feed.
	 */
	@Override
	public boolean confirmConciliationDownload(AssetContentVO arg0, FeedVO arg1) {
		return false;
	}
	

	@Override
	public void liteContentMDidCancelDownload(AssetInfoVO assetInfoVO, FeedVO feedVO) {

	}

	/**
	 * Of the two overloads, only this FeedVO form reaches the service; the feedId-only form below
	 * does nothing.
	 */
	@Override
	public void liteContentMDidReceiveOnDemandContent(FeedVO arg0) {
		messagesModule.receiveOnDemandContent(arg0);
	}
	
	@Override
	public void liteContentMDidReceiveOnDemandContent(String feedId) {
	}

}
