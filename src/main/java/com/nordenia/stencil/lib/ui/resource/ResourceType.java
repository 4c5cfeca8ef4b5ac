/*
 * Binds each core resource type to the UI resources used for it: a menu title string, an
 * empty-list string, and default thumbnails for one item and for many items. It also binds each
 * type to the thumbnail generator class that draws its previews. getThumbnailGenerator builds a
 * new generator instance on each call, by reflection.
 */
package com.nordenia.stencil.lib.ui.resource;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.ui.catalogs.CatalogThumbnailGenerator;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ThumbnailGenerator;

public enum ResourceType
{
  DOCUMENT(Type.DOCUMENT, 
      R.string.stencil__resource_document_category_title, 
      R.string.stencil__resource_document_application_available, 
      R.drawable.stencil__document_bg_simple, 
      R.drawable.stencil__document_bg_multi, 
      CatalogThumbnailGenerator.class), 
  VIDEO(Type.VIDEO, 
      R.string.stencil__resource_video_category_title,
      R.string.stencil__resource_video_application_available,
      R.drawable.ic_video_bg_simple, 
      R.drawable.ic_video_bg_multi,
      VideoThumbnailGenerator.class),
  /**
   * Reuses the video background drawables but pairs them with the catalog generator that documents
   * use.
   */
  DOCUMENT_AND_VIDEO(Type.DOCUMENT_AND_VIDEO, 
      R.string.stencil__resource_document_video_category_title,
      R.string.stencil__resource_document_video_application_available,
      R.drawable.ic_video_bg_simple, 
      R.drawable.ic_video_bg_multi, 
      CatalogThumbnailGenerator.class);

  public final Type type;
  public final int rStringMenu;
  public final int rStringEmpty;
  public final int rDrawableDefaultThumbnailOne;
  public final int rDrawableDefaultThumbnailMany;
  private final Class<?> cls;

  private ResourceType(Type type, int rStringMenu, int rStringEmtpy, int rDrawableDefaultThumbnailOne, int rDrawableDefaultThumbnailMany, Class<?> cls)
  {
    this.type = type;
    this.rStringMenu = rStringMenu;
    this.rStringEmpty = rStringEmtpy;
    this.rDrawableDefaultThumbnailOne = rDrawableDefaultThumbnailOne;
    this.rDrawableDefaultThumbnailMany = rDrawableDefaultThumbnailMany;
    this.cls = cls;
  }

  public ThumbnailGenerator getThumbnailGenerator()
  {
    try
    {
      // The generator class needs an accessible no-argument constructor, and a new instance is
      // created on every call.
      return (ThumbnailGenerator) cls.newInstance();
    }
    catch (InstantiationException e)
    {
      e.printStackTrace();
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
    }
    
    // Reached only when reflection fails; the caller then gets null after the stack trace is
    // printed.
    return null;
  }

}
