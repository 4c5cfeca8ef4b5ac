/*
 * Shows a zipped HTML bundle full screen in an HTML5WebView, opened from the intent's data URI.
 * The URI is rewritten to point at the bundle's index.html before loading. The Back key closes the
 * activity instead of navigating WebView history. Start and stop are reported to the tracking
 * manager of the base activity.
 */
package com.nordenia.stencil.lib.ui.resource.htmlviewer;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

public class ViewerActivity extends BaseFragmentActivity {
	
	static final String TAG = ViewerActivity.class.getName();
	private static final String INDEX_FILE = "index.html";
		
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		String formatedUrl = getIntent().getDataString();
		// Every ".ziplf" becomes "_zip", so "…/book.ziplf" loads "…/book_zip/index.html".
		formatedUrl = formatedUrl.replace(".ziplf", "_zip") + "/" + INDEX_FILE;
	
		HTML5WebView mWebView = new HTML5WebView(this);
		mWebView.loadUrl(formatedUrl);
		setContentView(mWebView.getLayout());
		mWebView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Acting only on ACTION_DOWN keeps the matching key-up from being handled a second
				// time.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					HTML5WebView wView = (HTML5WebView) view;
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						finish(); 
						return true;
					} 
				}
		
				// Returning false lets the WebView handle all other keys itself.
				return false;
			}
		});
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
		// mobileLibraryManager comes from the base activity and pairs this call with the stop call
		// in onStop.
		mobileLibraryManager.trackActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(this);
	}
}
