/*
 * Cancels one feed subscription through FeedServiceSync when execute() runs, with flag 1 for feed
 * type "Table" and 0 for any other or null type. A LeapException is caught and not rethrown. Only
 * code 611 is treated as benign and logged at debug, unlike the subscribe command, which also
 * accepts 302. Every other code logs as an error.
 */
package com.nordenia.stencil.lib.core.executor;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnsubscribeToFeedCommand implements Command {

	private static final Logger LOG = LoggerFactory
			.getLogger(UnsubscribeToFeedCommand.class);

	private FeedServiceSync feedServiceSync;
	private String feedId;
	private String feedType;

	public UnsubscribeToFeedCommand(FeedServiceSync feedServiceSync,
			String feedId, String feedType) {

		this.feedServiceSync = feedServiceSync;
		this.feedId = feedId;
		this.feedType = feedType;

	}

	@Override
	public void execute() {
		try {
			int flag = "Table".equals(feedType) ? 1
					: 0;
			feedServiceSync.cancelSubscription(feedId, flag);
			LOG.debug("Unsubscription to feed '{}' successful", feedId);

		} catch (LeapException e) {

			if (e.code == 611) { // already registered
				LOG.debug("Unsubscription to feed '{}' already registered",
						feedId);
			} else {
				LOG.error("Unsubscription to feed '" + feedId + "' failed", e);
			}

		}
	}
}
