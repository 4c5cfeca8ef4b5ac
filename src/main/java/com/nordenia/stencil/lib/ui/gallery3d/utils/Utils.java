/*
 * Holds helpers for the catalog screens: a party-planning switch read from a boolean resource, and
 * the conversion of a downloaded catalog zip into numbered page and thumbnail files.
 * createCatalogPages filters the zip's image entries and sorts them by the number in their names.
 * It reads each entry fully into memory and hands the bytes to writeImage twice, once for each
 * target size.
 */
package com.nordenia.stencil.lib.ui.gallery3d.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nordenia.stencil.lib.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Utils {

	/**
	 * These are the longest side allowed for a page on a phone and on a tablet; thumbnails get
	 * 300.
	 */
	private static final int PAGE_SIZE_PHONE = 1280;
	private static final int PAGE_SIZE_TABLET = 2048;
	private static final int THUMBNAIL_SIZE = 300;

	/**
	 * Whether the app has party planning.
	 */
	public static boolean hasPP(Context context) {
		return context.getResources().getBoolean(R.bool.partyPlanning);
	}

	/**
	 * Writes the pages of a downloaded catalog zip into folder: the page images of the zip
	 * (jpg/png entries; a name ending in "T" is a thumbnail and is left out), in the order of the
	 * number in their names, become "1.jpglf", "2.jpglf"... (no larger than the device needs) with
	 * their thumbnails "1T.jpglf", "2T.jpglf"...
	 */
	public static void createCatalogPages(File folder, ZipFile zip, boolean isTablet, Context context)
			throws IOException {
		List<ZipEntry> pages = new ArrayList<ZipEntry>();
		for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
			ZipEntry entry = entries.nextElement();
			String name = baseName(entry);
			if (!entry.isDirectory() && !entry.getName().startsWith("__MACOSX") && !name.startsWith(".")
					&& name.toLowerCase().matches(".*\\.(jpg|jpeg|png)") && !name.matches(".*T\\.[A-Za-z]+")) {
				pages.add(entry);
			}
		}
		Collections.sort(pages, new Comparator<ZipEntry>() {
			@Override
			public int compare(ZipEntry lhs, ZipEntry rhs) {
				long left = pageNumber(lhs);
				long right = pageNumber(rhs);
				// Entries sort by page number, and by file name when the numbers tie. For example,
				// p2.jpg comes before p10.jpg, and names without digits go last.
				return left != right ? (left < right ? -1 : 1) : baseName(lhs).compareTo(baseName(rhs));
			}
		});

		int pageSize = isTablet ? PAGE_SIZE_TABLET : PAGE_SIZE_PHONE;
		for (int i = 0; i < pages.size(); i++) {
			byte[] data = read(zip, pages.get(i));
			writeImage(data, new File(folder, (i + 1) + ".jpglf"), pageSize);
			writeImage(data, new File(folder, (i + 1) + "T.jpglf"), THUMBNAIL_SIZE);
		}
	}

	private static String baseName(ZipEntry entry) {
		return new File(entry.getName()).getName();
	}

	private static long pageNumber(ZipEntry entry) {
		String digits = baseName(entry).replaceAll("\\D", "");
		// A name with no digits, or with more than 18 that could overflow a long, gets
		// Long.MAX_VALUE, so it sorts after every numbered page.
		return digits.length() == 0 || digits.length() > 18 ? Long.MAX_VALUE : Long.parseLong(digits);
	}

	private static byte[] read(ZipFile zip, ZipEntry entry) throws IOException {
		InputStream in = zip.getInputStream(entry);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the image as it is when it fits in maxSize, else scaled down to it (as JPEG).
	 */
	private static void writeImage(byte[] data, File file, int maxSize) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// This first decode reads only the size; a 3000 by 2000 page gives largest = 3000.
		int largest = Math.max(options.outWidth, options.outHeight);

		FileOutputStream out = new FileOutputStream(file);
		try {
			if (largest <= maxSize) {
				out.write(data);
				return;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			// The sample size doubles while the halved image still reaches maxSize. With 3000 and
			// a 1280 limit, 3000/2 = 1500 passes and 3000/4 = 750 fails, so the size stays 2 and
			// the page decodes to 1500 wide.
			while (largest / (options.inSampleSize * 2) >= maxSize) {
				options.inSampleSize *= 2;
			}
			Bitmap sampled = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			if (sampled == null) {
				out.write(data);
				return;
			}
			// The sampled bitmap is then scaled exactly. A factor of 1280/1500 ≈ 0.853 turns 1500
			// by 1000 into 1280 by 853, which is written as JPEG at quality 85.
			float scale = (float) maxSize / Math.max(sampled.getWidth(), sampled.getHeight());
			Bitmap scaled = scale < 1 ? Bitmap.createScaledBitmap(sampled, Math.max(1, Math.round(sampled.getWidth() * scale)),
					Math.max(1, Math.round(sampled.getHeight() * scale)), true) : sampled;
			scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
			if (scaled != sampled) {
				scaled.recycle();
			}
			sampled.recycle();
		} finally {
			out.close();
		}
	}
}
