/*
 * Builds a thumbnail entry for a resource: the superclass gets a fixed false flag, an unread flag
 * that is the inverse of isReaded, the preview image path, the date and the type.
 */
package com.nordenia.stencil.lib.ui.videos;

import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.resource.ThumbnailItem;

public class VideoThumbnailItem extends ThumbnailItem{

	public VideoThumbnailItem(Resource resource) {
		super(false, !resource.isReaded(),
				resolveImagePath(resource), resource.getDate(), resource.getType());
	}

	private static String resolveImagePath(Resource resource)
	{
		if (resource == null)
		{
			return null;
		}

		final Type type = resource.getType();

		// Documents and videos both take the preview image path, and any other type throws, so a
		// new resource type needs its own branch here.
		if (type == Type.DOCUMENT)
		{
			return resource.getPreviewImagePath();
		}
		else if (type == Type.VIDEO)
		{
			return resource.getPreviewImagePath();
		}
		else
		{
			throw new RuntimeException(
				"Unknown type '"+type+"'");
		}
	}
}
