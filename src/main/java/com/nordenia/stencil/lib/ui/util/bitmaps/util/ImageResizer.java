package com.nordenia.stencil.lib.ui.util.bitmaps.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images into ImageViews in the background. An image (here the image file at a path,
 * no larger than IMAGE_SIZE) is kept in a memory cache shared by all loaders and, when the
 * loader has a cache folder, in that folder too. Loading can be paused while a list flings.
 */
public class ImageResizer {

	private static final String TAG = "ImageResizer";
	private static final int IMAGE_SIZE = 512;

	private static final LruCache<String, BitmapDrawable> sMemoryCache = new LruCache<String, BitmapDrawable>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, BitmapDrawable drawable) {
			Bitmap bitmap = drawable.getBitmap();
			return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
		}
	};
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, TAG);
			thread.setDaemon(true);
			return thread;
		}
	});
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	protected final Resources mResources;
	private final File mDiskCacheDir;
	private final String mCacheName;
	private final Map<ImageView, String> mRequests = new WeakHashMap<ImageView, String>();
	private final Object mPauseWorkLock = new Object();
	private boolean mPauseWork;

	/**
	 * @param diskCacheDir folder where the images are kept too, or null
	 */
	public ImageResizer(Resources resources, File diskCacheDir) {
		mResources = resources;
		mDiskCacheDir = diskCacheDir;
		mCacheName = diskCacheDir == null ? "" : diskCacheDir.getName();
	}

	/**
	 * Shows the image of data in imageView, from the memory cache or else once it is loaded.
	 */
	public void loadImage(final Object data, final ImageView imageView) {
		if (data == null) {
			mRequests.remove(imageView);
			imageView.setImageDrawable(null);
			return;
		}
		final String key = mCacheName + "/" + getCacheKey(data);
		mRequests.put(imageView, key);
		BitmapDrawable cached = sMemoryCache.get(key);
		if (cached != null) {
			imageView.setImageDrawable(cached);
			return;
		}
		imageView.setImageDrawable(null);
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (mPauseWorkLock) {
					while (mPauseWork) {
						try {
							mPauseWorkLock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				final BitmapDrawable drawable = loadDrawable(data, key);
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						// the view may show another item by now
						if (drawable != null && key.equals(mRequests.get(imageView))) {
							imageView.setImageDrawable(drawable);
						}
					}
				});
			}
		});
	}

	/**
	 * The image of data, from the caches or else loaded now; null if it can't be loaded.
	 */
	public BitmapDrawable getImageFromCache(Object data) {
		return loadDrawable(data, mCacheName + "/" + getCacheKey(data));
	}

	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!pauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	protected String getCacheKey(Object data) {
		return String.valueOf(data);
	}

	/**
	 * Makes the image of data (on a background thread).
	 */
	protected Bitmap processBitmap(Object data) {
		return decodeSampledBitmapFromFile(String.valueOf(data), IMAGE_SIZE, IMAGE_SIZE);
	}

	private BitmapDrawable loadDrawable(Object data, String key) {
		BitmapDrawable drawable = sMemoryCache.get(key);
		if (drawable != null) {
			return drawable;
		}
		File file = mDiskCacheDir == null ? null : new File(mDiskCacheDir, md5(key));
		Bitmap bitmap = file != null && file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		if (bitmap == null) {
			try {
				bitmap = processBitmap(data);
			} catch (RuntimeException e) {
				Log.w(TAG, "no image for " + key, e);
			}
			if (bitmap != null && file != null) {
				writeToDisk(bitmap, file);
			}
		}
		if (bitmap == null) {
			return null;
		}
		drawable = new BitmapDrawable(mResources, bitmap);
		sMemoryCache.put(key, drawable);
		return drawable;
	}

	private static void writeToDisk(Bitmap bitmap, File file) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "can't write " + file, e);
		}
	}

	private static String md5(String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return new BigInteger(1, digest.digest(key.getBytes("UTF-8"))).toString(16);
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		} catch (IOException e) {
			return String.valueOf(key.hashCode());
		}
	}

	/**
	 * Decodes an image file, sampled down to no less than reqWidth x reqHeight; null if it
	 * can't be read.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
				&& options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}
}
