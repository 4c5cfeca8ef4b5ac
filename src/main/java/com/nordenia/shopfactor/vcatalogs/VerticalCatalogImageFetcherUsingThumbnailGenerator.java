package com.nordenia.shopfactor.vcatalogs;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;

/**
 * Loads the thumbnails of the vertical catalogs and videos (VerticalCatalogThumbnailGenerator).
 */
public class VerticalCatalogImageFetcherUsingThumbnailGenerator extends ImageFetcherUsingThumbnailGenerator {

	private VerticalCatalogImageFetcherUsingThumbnailGenerator(Context context, String cacheDir) {
		super(context, cacheDir, new VerticalCatalogThumbnailGenerator());
	}

	/**
	 * The memory cache is shared by all loaders, so it outlives the fragment of fragmentManager.
	 */
	public static VerticalCatalogImageFetcherUsingThumbnailGenerator createGenerator(Context context,
			FragmentManager fragmentManager, String cacheDir) {
		return new VerticalCatalogImageFetcherUsingThumbnailGenerator(context, cacheDir);
	}
}
