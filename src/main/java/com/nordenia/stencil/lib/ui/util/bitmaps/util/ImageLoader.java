package com.nordenia.stencil.lib.ui.util.bitmaps.util;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Loads image files (product pictures) into ImageViews in the background.
 */
public class ImageLoader {

	private static ImageResizer sImageResizer;

	public static void loadBitmap(Resources res, String path, ImageView imageView) {
		if (sImageResizer == null) {
			sImageResizer = new ImageResizer(res, null);
		}
		sImageResizer.loadImage(path, imageView);
	}
}
