package com.nordenia.stencil.lib.ui.resource.htmlviewer;

import android.annotation.SuppressLint;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordenia.stencil.lib.ui.util.MimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@SuppressLint("NewApi") 
public class JellyBeanWebViewClient extends WebViewClient {

	private static final String TAG = JellyBeanWebViewClient.class.getName();
	
	private String pathPrefix;
	private ZipFile zfile;
	public static final String INDEX_FILE = "index.html";
	
	public JellyBeanWebViewClient(String path) throws IOException {
			super();
			// Opening fails with IOException if the path is not a readable ZIP, so no client
			// exists without an open archive.
			zfile = new ZipFile(path);
			pathPrefix = "file://"+ path + "/";
	}

	/**
	 * Returns null when the entry is missing or cannot be opened, which the WebView handles as an
	 * unintercepted request; every entry is labelled utf-8 whatever its type.
	 */
	private WebResourceResponse getUrlFromZip (String url) {
		ZipEntry zentry = zfile.getEntry(url);
		WebResourceResponse response = null;
		if (zentry != null) {
			String mimeType = MimeUtils.getType(url);
			String encoding = "utf-8";
			try {
				InputStream data = zfile.getInputStream(zentry);
				response = new WebResourceResponse(mimeType, encoding, data);
			} catch (IOException e) {
				Log.e(TAG, "Can't open file " + url + " in " + zfile.getName(), e);
			}
		} else {
			Log.e(TAG, "Can't found " + url+ " in " + zfile.getName());
		}
		return response;
	}
	
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		WebResourceResponse response = null;
		// The bare prefix names the archive root, so it serves index.html from the top of the ZIP.
		if (url.equals(pathPrefix)) {
			response = getUrlFromZip(INDEX_FILE);
		} else if (url.startsWith(pathPrefix)) {
			url = url.substring(pathPrefix.length());
			response = getUrlFromZip(url);
		} else {
			response = super.shouldInterceptRequest(view, url);
		}		
		return response;
	}
}
