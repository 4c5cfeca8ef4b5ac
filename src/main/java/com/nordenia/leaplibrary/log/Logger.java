package com.nordenia.leaplibrary.log;

import android.util.Log;

import com.nordenia.leaplibrary.impl.dao.LogDAO;
import com.nordenia.leaplibrary.impl.dao.LogDAOImp;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

/**
 * The library's log. Every entry goes to the Android log; while LeapCentral
 * enables logging (flag of the device login) the entries are also kept in
 * the Logs table, which holds at most maxLogQueueSize of them.
 */
public class Logger {

	private static final String TAG = "LeapMobileLibrary";

	private static boolean logEnable = false;
	private static int maxLogQueueSize = 20;
	private static int maxLogBatchSize = 50;

	public static void setLogEnable(boolean enable) {
		logEnable = enable;
	}

	public static void setMaxLogQueveSize(int size) {
		maxLogQueueSize = size;
	}

	public static void setMaxLogBatchSize(int size) {
		maxLogBatchSize = size;
	}

	/**
	 * @param level 0 information, 1 error
	 * @param source the object (or name) that logs
	 * @param message the entry
	 */
	public static void log(int level, Object source, String message) {
		String origin = source == null ? "" : (source instanceof String ? (String) source
				: source.getClass().getName());
		log(level, origin + ": " + message);
	}

	public static void log(int level, String message) {
		if (level == 0) {
			Log.d(TAG, String.valueOf(message));
		} else {
			Log.e(TAG, String.valueOf(message));
		}
		if (logEnable) {
			store((level == 0 ? "I " : "E ") + System.currentTimeMillis() + " " + message);
		}
	}

	public static void log(Exception exception) {
		log(1, exception == null ? "null" : exception.toString());
	}

	private static synchronized void store(String detail) {
		try {
			if (DataBaseHelper.getInstance() == null) {
				return;
			}
			LogDAO logDAO = new LogDAOImp();
			logDAO.save(detail);
			int size = logDAO.getLogSize();
			if (maxLogQueueSize >= 0 && size > maxLogQueueSize) {
				logDAO.cleanLogs(size - maxLogQueueSize);
			}
		} catch (Exception e) {
			Log.w(TAG, "log not stored: " + e);
		}
	}
}
