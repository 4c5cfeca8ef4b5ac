package com.nordenia.stencil.lib.ui.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * MIME types of the files served to the web views.
 */
public class MimeUtils {

	private MimeUtils() {
	}

	/** The MIME type of the file the url names, by its extension; "application/octet-stream" when unknown. */
	public static String getType(String url) {
		String path = url;
		int end = path.indexOf('?');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		String type;
		if (extension.equals("js")) {
			type = "application/javascript";
		} else if (extension.equals("css")) {
			type = "text/css";
		} else {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return type != null ? type : "application/octet-stream";
	}
}
