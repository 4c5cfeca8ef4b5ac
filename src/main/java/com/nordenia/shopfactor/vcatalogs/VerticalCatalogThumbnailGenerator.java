/*
 * Builds thumbnail bitmaps for ThumbnailItem objects and provides their cache keys. Videos get a
 * frame taken by ThumbnailUtils, unless the path ends in "jpg.lf", in which case the file is
 * decoded as an image. Every other item is decoded straight from its image path. The decoded
 * bitmap is then copied onto a new ARGB_8888 bitmap whose height is limited relative to its width,
 * and the source bitmap is recycled.
 */
package com.nordenia.shopfactor.vcatalogs;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.ui.resource.ThumbnailItem;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ThumbnailGenerator;

public class VerticalCatalogThumbnailGenerator implements ThumbnailGenerator {
	
	private static final int BORDER_SIZE = 0;

	@Override
	public String getCacheKey(Object imgInfo) {
		// A ThumbnailItem always returns here; for any other type, the cast on the fallback line
		// throws ClassCastException.
		if (imgInfo instanceof ThumbnailItem) {
			return ((ThumbnailItem) imgInfo).toString();
		}
		return ((ThumbnailItem) imgInfo).toString2();
	}

	@Override
	public Bitmap getBitmap(android.content.res.Resources res, Object imgInfo) {
		ThumbnailItem info = (ThumbnailItem) imgInfo;
		String previewPath = info.imagePath;
		Bitmap bmp;
		
		if((info.getType() == Type.VIDEO) && previewPath.endsWith("jpg.lf") == false) {
			bmp = getVideoBitmap(res, imgInfo);
		} 
		else {
			bmp = BitmapFactory.decodeFile(previewPath);
		}

		// A failed decode is reported by throwing, with the file path in the message, rather than
		// by returning null.
		if (bmp == null) {
			throw new NullPointerException("Can't decode image file " + previewPath);
		}
		// Width stays the same because BORDER_SIZE is 0. Height is the full height for landscape
		// sources and width × 0.7647 otherwise. For example, 600×400 keeps 400, while 400×600
		// becomes (int)305.88 = 305.
		Bitmap bmpBorder = Bitmap.createBitmap(bmp.getWidth() + BORDER_SIZE, bmp.getWidth() > bmp.getHeight() ? bmp.getHeight() : (int)((double)bmp.getWidth() * 0.7647) + BORDER_SIZE, Bitmap.Config.ARGB_8888);
		
		// Draw the preview onto the cropped bitmap
		Canvas canvas = new Canvas(bmpBorder);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		// The source is drawn at the origin, so anything below the new height is cut off at the
		// bottom.
		canvas.drawBitmap(bmp, 0.0f, 0.0f, paint);

		// The source bitmap is recycled, so the caller only ever holds the new copy.
		bmp.recycle();
		bmp = bmpBorder;

		return bmp;
	}
	
	/**
	 * Takes a MINI_KIND frame from the video at imagePath and throws if no frame can be produced.
	 */
	public Bitmap getVideoBitmap(android.content.res.Resources res, Object imgInfo ) {
		ThumbnailItem info = (ThumbnailItem) imgInfo;
		
		Bitmap b= ThumbnailUtils.createVideoThumbnail(info.imagePath, MediaStore.Video.Thumbnails.MINI_KIND);

		if (b == null) {
			throw new NullPointerException("Can't decode image file " + info.imagePath);			
		}
		return b;
	}
	
}
