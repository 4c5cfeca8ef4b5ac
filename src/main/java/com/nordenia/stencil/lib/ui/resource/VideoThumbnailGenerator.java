/*
 * Produces video thumbnails for ThumbnailItem data and hands the drawing to
 * ThumbnailGeneratorUtils. The cache key is the item's toString, so any change in its flags,
 * timestamp, path or type gives a new cache entry.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.nordenia.stencil.lib.ui.util.bitmaps.util.ThumbnailGenerator;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ThumbnailGeneratorUtils;

public class VideoThumbnailGenerator implements ThumbnailGenerator
{

  @Override
  public String getCacheKey(Object data)
  {
    return String.valueOf(data);
  }

  @Override
  public Bitmap getBitmap(Resources res, Object data)
  {
    ThumbnailItem item = (ThumbnailItem) data;
    return ThumbnailGeneratorUtils.getVideoBitmap(res, item);
  }

}
