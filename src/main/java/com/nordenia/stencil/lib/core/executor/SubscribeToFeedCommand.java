/*
 * Subscribes to one feed through FeedServiceSync when execute() runs, passing flag 1 for feed type
 * "Table" and 0 for any other type. A LeapException is caught and not rethrown: codes 611 and 302
 * count as an existing registration and log at debug, and any other code logs as an error.
 */
package com.nordenia.stencil.lib.core.executor;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscribeToFeedCommand implements Command {

	private static final Logger LOG = LoggerFactory
			.getLogger(SubscribeToFeedCommand.class);

	private FeedServiceSync feedServiceSync;
	private String feedId;
	private String feedType;

	public SubscribeToFeedCommand(FeedServiceSync feedServiceSync,
			String feedId, String feedType) {
		this.feedServiceSync = feedServiceSync;
		this.feedId = feedId;
		this.feedType = feedType;
	}

	@Override
	public void execute() {
		try {
			// "Table".equals tolerates a null feedType, which simply yields flag 0.
			int flag = "Table".equals(feedType) ? 1
					: 0;
			feedServiceSync.subscribeToFeed(feedId, true, flag);
			LOG.debug("Subscription to feed '{}' successful", feedId);

		} catch (LeapException e) {
			int[] feedFlowControl = { 611, 302 }; // already registered
			boolean found = false;
			// Linear scan over the accepted codes; for example, code 302 matches the second entry,
			// sets found and stops.
			for (int i = 0; i < feedFlowControl.length; i++) {
				if (e.code == feedFlowControl[i]) {
					found = true;
					break;
				}
			}

			if (!found) {
				LOG.error("Subscription to feed '" + feedId + "' failed", e);
			} else {
				LOG.debug("Subscription to feed '{}' already registered", feedId);
			}

		}
	}
}
