package com.nordenia.stencil.lib.ui.resource;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;

import java.util.Locale;

/**
 * Shared set-up of the resource screens.
 */
public class Helper {

	private Helper() {
	}

	/**
	 * The thumbnail loader of the given resource type, made by the type's generator and kept in
	 * its own cache folder ("thumb.document", "thumb.video", "thumb.document_and_video").
	 */
	public static ImageFetcherUsingThumbnailGenerator createImageFetcher(FragmentActivity activity, FragmentManager fragmentManager,
			ResourceType resourceType) {
		return new ImageFetcherUsingThumbnailGenerator(activity, "thumb." + resourceType.name().toLowerCase(Locale.US),
				resourceType.getThumbnailGenerator());
	}
}
