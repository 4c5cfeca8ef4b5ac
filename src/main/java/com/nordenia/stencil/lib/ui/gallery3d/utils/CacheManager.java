package com.nordenia.stencil.lib.ui.gallery3d.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Folders of cached thumbnails under the app's cache folder. At each start the app sets the
 * remove-old-files flag; a folder opened after that first drops its files older than MAX_AGE.
 */
public class CacheManager {

	private static final String PREFS = "cache-manager";
	private static final String KEY_FLAG = "remove-old-files";
	private static final String KEY_CLEANED = "cleaned-";
	private static final long MAX_AGE = 7L * 24 * 60 * 60 * 1000;

	public static void setRemoveOldFilesFlag(Context context) {
		prefs(context).edit().putLong(KEY_FLAG, System.currentTimeMillis()).commit();
	}

	public static File getCacheDir(Context context, String name) {
		File dir = new File(context.getCacheDir(), name);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		SharedPreferences prefs = prefs(context);
		long flag = prefs.getLong(KEY_FLAG, 0);
		if (prefs.getLong(KEY_CLEANED + name, 0) < flag) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.lastModified() < flag - MAX_AGE) {
						file.delete();
					}
				}
			}
			prefs.edit().putLong(KEY_CLEANED + name, System.currentTimeMillis()).commit();
		}
		return dir;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
