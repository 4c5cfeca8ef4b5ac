package com.nordenia.stencil.lib.ui.util.bitmaps.util;

import android.content.res.Resources;
import android.graphics.Bitmap;

/**
 * Makes the thumbnail of an item for an {@link ImageFetcherUsingThumbnailGenerator}.
 */
public interface ThumbnailGenerator {

	/**
	 * Key of the item's thumbnail in the caches.
	 */
	String getCacheKey(Object data);

	/**
	 * The item's thumbnail; may throw when it can't be made.
	 */
	Bitmap getBitmap(Resources res, Object data);
}
