package com.nordenia.testing;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part of Android's PdfRenderer, which Robolectric leaves undone (its native PDF engine is not
 * there): a document is opened from its file descriptor (not a PDF: IOException, as Android answers), its
 * pages are its page objects with their MediaBox sizes in points, and rendering draws nothing. Used with
 * @Config(shadows = {HostPdfRenderer.class, HostPdfRenderer.HostPage.class}).
 */
@Implements(PdfRenderer.class)
public class HostPdfRenderer {

	/**
	 * Matches a /Type /Page object (the lookahead skips /Pages) whose own MediaBox follows it with
	 * no '>' between. Groups 1 to 4 are llx, lly, urx and ury. A page that inherits its MediaBox,
	 * or names it first, is not counted.
	 */
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])[^>]*?/MediaBox\\s*\\[\\s*([\\d.]+)\\s+([\\d.]+)\\s+([\\d.]+)\\s+([\\d.]+)");

	/**
	 * One {width, height} per matched page, in file order; the list index is the page index.
	 */
	private final List<int[]> sizes = new ArrayList<int[]>();
	@RealObject
	private PdfRenderer renderer;

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		// The stream is left open, because closing it would close the descriptor, which stays the
		// caller's.
		InputStream in = new FileInputStream(input.getFileDescriptor());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		// ISO-8859-1 maps every byte to one char, so binary streams cannot fail the decoding.
		String text = new String(out.toByteArray(), "ISO-8859-1");
		if (!text.startsWith("%PDF-")) {
			throw new IOException("not a PDF document");
		}
		for (Matcher m = PAGE.matcher(text); m.find();) {
			// For example, MediaBox [0 0 612 792] gives 612 x 792. The int cast truncates, so [0 0
			// 595.28 841.89] gives 595 x 841.
			sizes.add(new int[] { (int) (Double.parseDouble(m.group(3)) - Double.parseDouble(m.group(1))),
					(int) (Double.parseDouble(m.group(4)) - Double.parseDouble(m.group(2))) });
		}
	}

	@Implementation
	protected int getPageCount() {
		return sizes.size();
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		// This check guards HostPage's constructor, which reads sizes.get(index) unchecked.
		if (index < 0 || index >= sizes.size()) {
			throw new IllegalArgumentException("Invalid page index");
		}
		// Goes through Page's own constructor so that HostPage.__constructor__ runs and takes its
		// size from this renderer's shadow.
		return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, renderer),
				ClassParameter.from(int.class, index));
	}

	@Implementation
	protected void close() {
	}

	/** A page of the document: its size; rendering draws nothing */
	@Implements(PdfRenderer.Page.class)
	public static class HostPage {
		private int[] size;
		private int index;

		@Implementation
		protected void __constructor__(PdfRenderer document, int index) {
			HostPdfRenderer host = Shadow.extract(document);
			this.size = host.sizes.get(index);
			this.index = index;
		}

		@Implementation
		protected int getIndex() {
			return index;
		}

		@Implementation
		protected int getWidth() {
			return size[0];
		}

		@Implementation
		protected int getHeight() {
			return size[1];
		}

		@Implementation
		protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
		}

		@Implementation
		protected void close() {
		}
	}
}
