/*
 * Polls, on a background thread, how many asset downloads the logged-in subscriber has and their
 * summed size, and passes both to FeedServiceSync. getInstance hands out one shared instance. Once
 * started, run reads the polling interval from the feeding module, then alternates
 * notifyDownloadSize with a timed wait on the thread's own monitor, with no exit from the loop.
 */
package com.nordenia.leaplibrary.feeding.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;

/**
 * This class runs in background and notifies to the Application the current
 * downloads status
 */
public class NotificationManager extends Thread {
	private static NotificationManager instance;
	private static final long DEFAUTL_SLEEP_TIME = 30000L; // 30 seg
	
	public static NotificationManager getInstance() {
		if (instance == null)
			instance = new NotificationManager();

		return instance;
	}

	private NotificationManager() {
		super("NotificationManager");
	}

	@Override
	public synchronized void run() {
		FeedingModuleManager feedingModuleManager = FeedingModuleFactory.getInstance();

		// The configured value must parse as a long; -1 means unset and selects the 30 second
		// default.
		long sleepTime = Long.parseLong(feedingModuleManager.getSleepTimeForSizeNotifications());

		if (sleepTime == -1)
			sleepTime = DEFAUTL_SLEEP_TIME;

		while (true) {
			try {
				notifyDownloadSize();
				// wait releases this object's monitor, which is held because run is synchronized,
				// for up to sleepTime milliseconds before the next check.
				this.wait(sleepTime);
			} catch (InterruptedException e) {
				// An interrupt is only printed, so the loop keeps running.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Check if exist content to download
	 */
	private synchronized void notifyDownloadSize() {
		MobileLibraryManager mobileLibraryFactory = MobileLibraryFactory
				.getInstance();
		Context context = mobileLibraryFactory.getContext();
		SharedPreferences session = context.getSharedPreferences("Session", 0);
		String isLogged = session.getString("isLogged", null);
		// parseBoolean returns false for a missing key (null), so nothing is counted until the
		// session stores "true".
		if (Boolean.parseBoolean(isLogged)) {
			try {
				String subscriberId = session
						.getString("currentSubscriber", null);
				AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
				int downloadTotalCount = assetDownloadDAO
						.countAssets(subscriberId);
				long downloadTotalSize = assetDownloadDAO
						.sumAssetsSize(subscriberId);

				// Integer division truncates: a sum of 3000000 becomes 2929, and any sum below
				// 1024 becomes 0.
				downloadTotalSize = downloadTotalSize / 1024;

				if (downloadTotalCount > 0 || downloadTotalSize > 0) {
					FeedServiceSync feedServiceSync = FeedServiceSync
							.getInstance();
					feedServiceSync.notifyDownloadSize(downloadTotalCount,
							(int) downloadTotalSize);
				}
			} catch (DataAccessException dataAccessException) {
				dataAccessException.printStackTrace();
			}
		}
	}

}
