/*
 * Builds thumbnail bitmaps for catalog resources and supplies cache keys for them. Documents are
 * decoded straight from their image path. Videos first try a stored thumbnail file beside the
 * video; when none decodes, a frame from the video and a centred play icon are drawn onto a
 * background drawable. A null result from either path is raised as a NullPointerException.
 */
package com.nordenia.stencil.lib.ui.catalogs;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore.Video.Thumbnails;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.ui.resource.ThumbnailItem;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ThumbnailGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CatalogThumbnailGenerator implements ThumbnailGenerator {
	private static final int BORDER_SIZE = 10;

	@Override
	public String getCacheKey(Object data) {
		// The cache key is the item's toString2 value, so items that give the same string share
		// one cached bitmap.
		return ((ThumbnailItem) data).toString2();
	}

	@Override
	public Bitmap getBitmap(Resources res, Object data) {

        String path = null;

		Bitmap bitmap;
		if(((ThumbnailItem)data).getType() == Type.DOCUMENT) {

            path = ((ThumbnailItem)data).imagePath;
            bitmap = BitmapFactory.decodeFile(path);

		} else {
			bitmap = getVideoBitmap(res, data);
		}
		if (bitmap == null) {
			throw new NullPointerException("Can't decode image file " + path);
		}

		return bitmap;
	}

	public Bitmap getVideoBitmap(Resources res, Object data) {
		int resource = R.drawable.ic_video_bg_simple;
		ThumbnailItem resourceItem = (ThumbnailItem) data;

		String imageFileName = resourceItem.imagePath.substring(
				0,
				resourceItem.imagePath.lastIndexOf('/'));

		// The thumbnail name adds "--T--" and swaps ".mp4lf" for ".jpglf", so "/d/clip.mp4lf" maps
		// to "/d/--T--clip.jpglf".
		String videoFileName = "--T--"
				+ resourceItem.imagePath.substring(
						resourceItem.imagePath.lastIndexOf('/') + 1)
						.replace(".mp4lf", ".jpglf");

		// A name that already has the prefix would gain it twice; "--T--clip" first becomes
		// "--T----T--clip" and then collapses back to "--T--clip".
		if (videoFileName.contains("--T----T--")) {
			videoFileName = videoFileName.replace("--T----T--", "--T--");
		}

		String videoWithThumbPath = imageFileName + "/" + videoFileName;
		Bitmap bitmap = decodeBitmap(videoWithThumbPath);

		if (bitmap == null) {
			Bitmap playBitmap;

			// The video frame is scaled into this fixed box on the background, from (10,14) to
			// (289,225).
			Rect rect = new Rect(10, 14, 289, 225);

			// Canvas needs a mutable bitmap. API 11 and later decode one directly with inMutable,
			// and older versions copy the decoded bitmap to a mutable ARGB_8888 one.
			if (Build.VERSION.SDK_INT >= 11) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inMutable = true;
				bitmap = BitmapFactory.decodeResource(res, resource, options);

			} else {
				Bitmap temp = BitmapFactory.decodeResource(res, resource);
				bitmap = temp.copy(Bitmap.Config.ARGB_8888, true);
				temp.recycle();
			}

			Canvas canvas = new Canvas(bitmap);

			String imagePath = resourceItem.imagePath;
			Bitmap thumbBitmap = ThumbnailUtils.createVideoThumbnail(imagePath,
					Thumbnails.MINI_KIND);
			if (thumbBitmap == null) {
				throw new NullPointerException("Can't decode image file "
						+ imagePath);
			}
			canvas.drawBitmap(thumbBitmap, null, rect, null);
			thumbBitmap.recycle();

			playBitmap = BitmapFactory.decodeResource(res,
					R.drawable.ic_video_play);

			// Centres the play icon; a 300-pixel-wide background with a 60-pixel icon gives left =
			// 120.
			int left = (bitmap.getWidth() - playBitmap.getWidth()) / 2;
			int top = (bitmap.getHeight() - playBitmap.getHeight()) / 2;

			canvas.drawBitmap(playBitmap, left, top, null);

			playBitmap.recycle();

		}

		return bitmap;
	}

	public static Bitmap decodeBitmap(String path) {
		Bitmap bm = null;
		try {
			File f = new File(path);
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the image size, so the full image is not loaded into
			// memory.
			o.inJustDecodeBounds = true;
			try (FileInputStream in = new FileInputStream(f)) {
				BitmapFactory.decodeStream(in, null, o);
			}

			final int REQUIRED_SIZE = 300;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			// The sample size doubles while both dimensions halved again stay at 300 or more. For
			// 2000x1500 the scale goes 1, 2, 4, then stops because 2000/4/2 = 250, so the image
			// decodes near 500x375.
			while (true) {
				if ((width_tmp / scale / 2 < REQUIRED_SIZE)
						|| (height_tmp / scale / 2 < REQUIRED_SIZE)) {
					break;
				}
				scale *= 2;
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			try (FileInputStream in = new FileInputStream(f)) {
				bm = BitmapFactory.decodeStream(in, null, o2);
			}

		} catch (IOException e) {
			// A missing file ends here and returns null, which makes getVideoBitmap fall back to
			// drawing the thumbnail.
			e.printStackTrace();
		}
		return bm;
	}



}
