/*
 * Routes both ImageResizer hooks to the generator: its key names the cached entry, and its bitmap
 * is built on a loader thread when neither the memory cache nor the folder CacheManager returns
 * for cacheDir holds it.
 */
package com.nordenia.stencil.lib.ui.util.bitmaps.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.nordenia.stencil.lib.ui.gallery3d.utils.CacheManager;

/**
 * Loads thumbnails made by a {@link ThumbnailGenerator}, kept in the app's cache folder cacheDir.
 */
public class ImageFetcherUsingThumbnailGenerator extends ImageResizer {

	private final ThumbnailGenerator mGenerator;

	public ImageFetcherUsingThumbnailGenerator(Context context, String cacheDir, ThumbnailGenerator generator) {
		super(context.getResources(), CacheManager.getCacheDir(context, cacheDir));
		mGenerator = generator;
	}

	@Override
	protected String getCacheKey(Object data) {
		return mGenerator.getCacheKey(data);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		// mResources lets the generator read app resources while drawing the thumbnail.
		return mGenerator.getBitmap(mResources, data);
	}
}
