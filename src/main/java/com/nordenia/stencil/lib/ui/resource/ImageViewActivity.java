/*
 * Opens the image file whose path comes in the intent, decoding it at a power-of-two reduction
 * that still covers the screen, and shows it centered in a plain ImageView; a file that can't be
 * decoded gives a short message and closes the activity.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.Toast;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

/**
 * Shows the image file given in the extra "path", scaled down to the screen.
 */
public class ImageViewActivity extends BaseFragmentActivity {

	public static final String EXTRA_PATH = "path";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra(EXTRA_PATH);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int sampleSize = 1;
		// Doubles the sample size while halving once more would still leave a side at least
		// screen-sized: a 4000x3000 image on a 1080x1920 screen stops at 2 and decodes at
		// 2000x1500.
		while (options.outWidth / (sampleSize * 2) >= metrics.widthPixels
				|| options.outHeight / (sampleSize * 2) >= metrics.heightPixels) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			Toast.makeText(this, R.string.stencil__resource_cannot_open, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageBitmap(bitmap);
		setContentView(imageView);
	}
}
