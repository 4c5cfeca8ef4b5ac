/*
 * Runs one thumbnail load as a ThreadPool job. The constructor wraps a category or resource tree
 * item in a ThumbnailItem and builds a memory-cache key. getCache looks that key up without
 * decoding, so a caller can submit the job only on a miss; run builds the bitmap on a worker
 * thread and stores it under the same key.
 */
package com.nordenia.stencil.lib.ui.gallery3d.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import com.nordenia.stencil.lib.core.resources.ItemType;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;
import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheService;
import com.nordenia.stencil.lib.ui.resource.ThumbnailItem;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ThumbnailGeneratorUtils;

/**
 * Loads the thumbnail of a category (its preview resource) or of a resource. A video without
 * a preview image gets a frame of the video, framed with a play sign when hasPlayImage.
 */
public class ImageResourceCacheRequest implements ThreadPool.Job<Bitmap> {

	private final Context mContext;
	private final ImageCacheService mCacheService;
	private final ThumbnailItem mThumbnail;
	private final boolean mHasPlayImage;
	private final String mKey;

	public ImageResourceCacheRequest(Context context, ImageCacheService cacheService, ResourceTreeItem item) {
		this(context, cacheService, item, true);
	}

	public ImageResourceCacheRequest(Context context, ImageCacheService cacheService, ResourceTreeItem item,
			boolean hasPlayImage) {
		mContext = context;
		mCacheService = cacheService;
		mHasPlayImage = hasPlayImage;
		mThumbnail = item.type == ItemType.ITEM_CATEGORY ? new ThumbnailItem(item.category, hasPlayImage)
				: new ThumbnailItem(item.resource);
		// The key starts with the play-sign flag, so one item loaded with and without the play
		// sign gets two separate entries, "true#..." and "false#...".
		mKey = hasPlayImage + "#" + mThumbnail;
	}

	/**
	 * The thumbnail if it is already in memory, else null.
	 */
	public Bitmap getCache() {
		return mCacheService.getImage(mKey);
	}

	@Override
	public Bitmap run() {
		String path = mThumbnail.imagePath;
		Bitmap bitmap = null;
		try {
			// A video frame is grabbed only for a video whose path isn't already a .jpglf image.
			// Those paths, a null path and every other type go to decodeFile.
			if (path != null && mThumbnail.getType() == Type.VIDEO && !path.endsWith(".jpglf")) {
				bitmap = mHasPlayImage ? ThumbnailGeneratorUtils.getVideoBitmap(mContext.getResources(), mThumbnail)
						: ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
			} else {
				bitmap = mCacheService.decodeFile(path);
			}
		} catch (RuntimeException e) {
			// A failing decode or frame grab is logged and falls through to the default image
			// instead of failing the job.
			Log.w("ImageResourceCacheRequest", "no thumbnail for " + path, e);
		}
		// The default image is never put in the cache, so a later request for the same key tries
		// the load again.
		if (bitmap == null) {
			return mCacheService.getDefaultImage();
		}
		mCacheService.putImage(mKey, bitmap);
		return bitmap;
	}
}
