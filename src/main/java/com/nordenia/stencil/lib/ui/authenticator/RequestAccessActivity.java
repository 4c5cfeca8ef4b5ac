/*
 * Shows the access-request web page, loaded from the APPREQUEST_ACCESSURL string resource into a
 * WebView. onCreate locks the orientation (landscape on tablets, portrait otherwise), sets up the
 * WebView and starts the load. A progress bar stays visible until the page reports full progress.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

public class RequestAccessActivity extends BaseFragmentActivity {

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Inject
	private Application application;

	private WebView webview;
	private ProgressBar progressbar;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	@TargetApi(11)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (this.isTablet()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		

		setContentView(R.layout.stencil__activity_access_request);		

		progressbar = (ProgressBar) findViewById(R.id.stencil__access_request_progress);

		final String configRequestAccessURL = application.getString(R.string.APPREQUEST_ACCESSURL); 				
		webview = (WebView) findViewById(R.id.stencil__access_request_webview);
		// A plain WebViewClient keeps link clicks inside this WebView instead of handing them to
		// another app.
		webview.setWebViewClient(new WebViewClient());

        webview.setWebChromeClient(new WebChromeClient() {
          @Override
          public void onProgressChanged(WebView view, int progress) {
            // Progress runs from 0 to 100; the bar is hidden only at 100, and the null check
            // covers a layout without the bar.
            if (progress == 100 && RequestAccessActivity.this.progressbar != null) {
            	RequestAccessActivity.this.progressbar.setVisibility(View.GONE);
            }
          }
        });

        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // setLayerType exists from API 11, hence the version check; @TargetApi(11) on onCreate
        // lets the call pass lint.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
        	webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        // Transparent background
        webview.setBackgroundColor(getResources().getColor(android.R.color.transparent));

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.loadUrl(configRequestAccessURL);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Zero animations make the screen close without a transition.
		this.overridePendingTransition(0, 0);
		this.finish();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Start and stop are reported in pairs to the library manager.
		mobileLibraryManager.trackActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(this);
	}

}
