/*
 * An immutable description of one thumbnail to draw, built from a single resource or from a
 * category's preview resource. The constructors normalise the image path and pick the type,
 * falling back to the category's own type when it has no preview resource. toString flattens the
 * fields into one string, which VideoThumbnailGenerator uses as its cache key.
 */
package com.nordenia.stencil.lib.ui.resource;

import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.Resource;

import java.io.File;

public class ThumbnailItem
{
	public final boolean hasMultipleItems;
	public final boolean hasUnreadedItems;
	public final boolean hasPlayImage;
	public final String imagePath;
	public final long timestamp;
	public final Type type;
	
	public ThumbnailItem(boolean hasMultipleItems, boolean hasUnreadedItems, String imagePath, long timestamp, Type type)
	{
		this.hasMultipleItems = hasMultipleItems;
		this.hasUnreadedItems = hasUnreadedItems;
		this.hasPlayImage = hasUnreadedItems;
		// A non-null path always ends with "lf" afterwards. The suffix is added only when missing,
		// so "a/b.png" becomes "a/b.pnglf" and a path that already ends with it is left as is.
		if(null != imagePath) {
			if(imagePath.endsWith("lf")) {
				this.imagePath = imagePath;
			} else {
				this.imagePath = imagePath + "lf";
			}
		} else {
			this.imagePath = null; 
		}
		this.timestamp = timestamp;
		this.type = type;		
	}
	
	public ThumbnailItem(boolean hasPlayImage, String imagePath, long timestamp, Type type)
	{
		this.hasMultipleItems = false;
		this.hasUnreadedItems = false;
		this.hasPlayImage = hasPlayImage;
    if(null != imagePath) {
      if(imagePath.endsWith("lf")) {
        this.imagePath = imagePath;
      } else {
        this.imagePath = imagePath + "lf";
      }
    } else {
      this.imagePath = null; 
    }		
		this.timestamp = timestamp;
		this.type = type;
	}
	
	public ThumbnailItem(Category category)
	{
		// Categories get timestamp 0 and always count as having multiple items.
		this(true, !category.isReaded(), resolveImagePath(category.getPreviewResource()), 0, category.getPreviewResource() == null ? category.type : category.getPreviewResource().getType());
	}
	
	public ThumbnailItem(Category category, boolean hasPlayImage)
	{
		this(hasPlayImage, resolveImagePath(category.getPreviewResource()), 0, category.getPreviewResource() == null ? category.type : category.getPreviewResource().getType());
	}
	
	public ThumbnailItem(Resource resource)
	{
		// Resources use their date as the timestamp and never count as having multiple items.
		this(false, !resource.isReaded(), resolveImagePath(resource), resource.getDate(), resource.getType());
	}
	
	private static String resolveImagePath(Resource resource)
	{
	  String path = null;
		if(null == resource)
		{
			path = null;
		}
		else
		{
			Type type = resource.getType();
			if(type == Type.DOCUMENT)
			{
				path = resource.getPreviewImagePath();
			}
			else if(type == Type.VIDEO)
			{
				// A video falls back to its media file when its preview path is null or the file
				// is not on disk.
				path = (resource.getPreviewImagePath() == null || !new File(resource.getPreviewImagePath()).exists()) ? resource.getFilePath() : resource.getPreviewImagePath();
			}
			else
			{
			  // Any type other than document or video, including the combined type, throws here,
			  // so only document or video resources may reach this method.
			  throw new RuntimeException("Unknown type '" + type + "'");
			}
		}
		
		return path;
	}

  @Override	
	public String toString()
	{
		return String.format("%s#%s#%s#%s%s", hasMultipleItems, hasUnreadedItems, timestamp, imagePath, type);
	}
	
	public String toString2()
	{
		return String.format("%s#%s", timestamp, imagePath);
	}
  
	public Type getType() {
		return type;
	}
	
}
