package com.nordenia.stencil.lib.ui.gallery3d.utils;

import android.graphics.Bitmap;

import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheService;

/**
 * Loads the image file at a path as a thumbnail (the default image if it can't be read).
 */
public class ImageCacheRequest implements ThreadPool.Job<Bitmap> {

	private final ImageCacheService mCacheService;
	private final String mPath;

	public ImageCacheRequest(ImageCacheService cacheService, String path) {
		mCacheService = cacheService;
		mPath = path;
	}

	/**
	 * The image if it is already in memory, else null.
	 */
	public Bitmap getCache() {
		return mCacheService.getImage(mPath);
	}

	@Override
	public Bitmap run() {
		Bitmap bitmap = mCacheService.decodeFile(mPath);
		if (bitmap == null) {
			return mCacheService.getDefaultImage();
		}
		mCacheService.putImage(mPath, bitmap);
		return bitmap;
	}
}
