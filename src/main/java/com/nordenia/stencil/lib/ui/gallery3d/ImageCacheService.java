/*
 * Keeps decoded thumbnails in one static LRU memory cache that every instance shares, and supplies
 * a fallback image. Callers decode a file with decodeFile, store it with putImage and read it back
 * with getImage.
 */
package com.nordenia.stencil.lib.ui.gallery3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.LruCache;

/**
 * Thumbnails decoded for the lists, kept in memory (shared by all services) by key,
 * and the default image shown while one loads or when it can't be read.
 */
public class ImageCacheService {

	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Counts each bitmap's pixel bytes in kilobytes, at least 1.
			return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
		}
	};

	private final Context mContext;
	private final int mDefaultDrawable;
	private final int mMaxSize;
	private Bitmap mDefaultImage;

	public ImageCacheService(Context context, int defaultDrawable) {
		mContext = context;
		mDefaultDrawable = defaultDrawable;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The screen's short side, such as 1080 on a 1080x1920 screen, is the size decodeFile aims
		// for.
		mMaxSize = Math.max(1, Math.min(metrics.widthPixels, metrics.heightPixels));
	}

	public Bitmap getDefaultImage() {
		// Built again if the bitmap was recycled.
		if (mDefaultImage == null || mDefaultImage.isRecycled()) {
			Drawable drawable = mContext.getResources().getDrawable(mDefaultDrawable);
			if (drawable instanceof BitmapDrawable) {
				mDefaultImage = ((BitmapDrawable) drawable).getBitmap();
			} else if (drawable != null) {
				int width = Math.max(1, drawable.getIntrinsicWidth());
				int height = Math.max(1, drawable.getIntrinsicHeight());
				mDefaultImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				drawable.setBounds(0, 0, width, height);
				drawable.draw(new Canvas(mDefaultImage));
			}
		}
		return mDefaultImage;
	}

	public Bitmap getImage(String key) {
		Bitmap bitmap = key == null ? null : sCache.get(key);
		// A recycled bitmap may still be in the cache, so it counts as a miss.
		return bitmap == null || bitmap.isRecycled() ? null : bitmap;
	}

	public void putImage(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			sCache.put(key, bitmap);
		}
	}

	/**
	 * Decodes an image file no larger than the screen's short side, or null.
	 */
	public Bitmap decodeFile(String path) {
		if (path == null || path.length() == 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass reads only the size, which is zero or less when the file can't be
		// decoded.
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = 1;
		// With a 4000-pixel long side and mMaxSize 1080, 2000 passes but 1000 does not, so the
		// sample size stays at 2.
		while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= mMaxSize) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
