/*
 * Opens the file named by the path extra in a PdfRenderer and lists its pages in a grey ListView,
 * drawing each page into a new bitmap whenever the list asks for its row. The renderer is shared
 * by the adapter and the activity and is closed when the activity is destroyed. When the system is
 * older than Lollipop or the file cannot be opened, a short message shows and the activity
 * finishes without a list.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

import java.io.File;
import java.io.IOException;

/**
 * Shows the PDF file given in the extra "path", its pages one under the other, each rendered to
 * the screen's width when it scrolls into view.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PDFViewActivity extends BaseFragmentActivity {

	public static final String EXTRA_PATH = "path";

	private PdfRenderer renderer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// An older system is sent down the same path as a file that fails to open.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				throw new IOException("PDF rendering needs Android 5");
			}
			File file = new File(getIntent().getStringExtra(EXTRA_PATH));
			renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
		} catch (IOException e) {
			Toast.makeText(this, R.string.stencil__resource_cannot_open, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		ListView pages = new ListView(this);
		pages.setBackgroundColor(Color.GRAY);
		pages.setAdapter(new PagesAdapter());
		setContentView(pages);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (renderer != null) {
			renderer.close();
		}
	}

	private class PagesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return renderer.getPageCount();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(PDFViewActivity.this);
				imageView.setAdjustViewBounds(true);
				imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			PdfRenderer.Page page = renderer.openPage(position);
			// Before the list has been laid out its width is zero, so the screen width is used.
			int width = parent.getWidth() > 0 ? parent.getWidth() : getResources().getDisplayMetrics().widthPixels;
			// The height keeps the page's proportions: a 612 by 792 page at width 1080 gives 1080
			// * 792 / 612 = 1397 px in integer division.
			Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
			// Filled white first, as rendering only draws the page's content onto the bitmap.
			bitmap.eraseColor(Color.WHITE);
			page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			// PdfRenderer allows one open page at a time, so the page is closed before the next
			// row opens its own.
			page.close();
			imageView.setImageBitmap(bitmap);
			return imageView;
		}
	}
}
