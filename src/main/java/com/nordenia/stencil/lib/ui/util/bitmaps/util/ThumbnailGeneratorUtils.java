package com.nordenia.stencil.lib.ui.util.bitmaps.util;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.nordenia.stencil.lib.ui.catalogs.CatalogThumbnailGenerator;
import com.nordenia.stencil.lib.ui.resource.ThumbnailItem;

public class ThumbnailGeneratorUtils {

	/**
	 * Thumbnail of a video: its preview image if there is one, else a frame of the video
	 * with a play sign.
	 */
	public static Bitmap getVideoBitmap(Resources res, ThumbnailItem item) {
		return new CatalogThumbnailGenerator().getVideoBitmap(res, item);
	}
}
