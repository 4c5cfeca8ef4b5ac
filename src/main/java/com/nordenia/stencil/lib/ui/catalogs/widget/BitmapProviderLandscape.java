package com.nordenia.stencil.lib.ui.catalogs.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileFilter;

/**
 * Pages of a downloaded catalog for the {@link CurlView}: the folder made by
 * gallery3d.utils.Utils.createCatalogPages holds page n (from 1) as "n.jpglf".
 * Index 0 is the first page.
 */
public class BitmapProviderLandscape {

	private final Resources mResources;
	private final File mFolder;

	public BitmapProviderLandscape(Resources resources, String contentPath) {
		mResources = resources;
		mFolder = new File(contentPath);
	}

	public int getPageCount() {
		// counted each time: the pages may still be being written
		File[] pages = mFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.getName().matches("\\d+\\.jpglf");
			}
		});
		return pages == null ? 0 : pages.length;
	}

	/**
	 * The page at index, decoded no larger than needed for width x height (and the screen),
	 * or null if it can't be read.
	 */
	public Bitmap getBitmap(int width, int height, int index) {
		String path = new File(mFolder, (index + 1) + ".jpglf").getAbsolutePath();
		DisplayMetrics metrics = mResources.getDisplayMetrics();
		int reqWidth = Math.max(1, Math.min(width, metrics.widthPixels));
		int reqHeight = Math.max(1, Math.min(height, metrics.heightPixels));

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
				&& options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
