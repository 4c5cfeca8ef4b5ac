/*
 * Fills the screen with an ImageView on black and decodes the file named by the image_path extra
 * through an ImageCacheService. The image is scaled to fit the screen and keeps its proportions.
 */
package com.nordenia.stencil.lib.ui.gallery3d;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

/**
 * Shows one image file (extra "image_path") on the whole screen.
 */
public class SingleImageActivity extends BaseFragmentActivity {

	public static final String EXTRA_IMAGE_PATH = "image_path";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageView image = new ImageView(this);
		image.setBackgroundColor(Color.BLACK);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setContentView(image);

		ImageCacheService decoder = new ImageCacheService(this, android.R.drawable.ic_menu_report_image);
		Bitmap bitmap = decoder.decodeFile(getIntent().getStringExtra(EXTRA_IMAGE_PATH));
		// When decodeFile gives null, the service's default image is shown instead of an empty
		// screen.
		image.setImageBitmap(bitmap != null ? bitmap : decoder.getDefaultImage());
	}
}
