/*
 * Shows a web page whose address comes from the ABOUT_URL string resource, with a progress bar
 * that hides once loading completes. onCreate locks the orientation (landscape on tablets,
 * portrait otherwise), configures the web view and starts the load. onStart and onStop report the
 * activity's visibility to the mobile library manager, and leaving with back skips the exit
 * animation.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Build;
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

/**
 * Class responsible to display the About page in a web view
 * 
 */
public class AboutActivity extends BaseFragmentActivity {

	@Inject private Application application;
	@Inject private MobileLibraryManager mobileLibraryManager;	
	
	private ProgressBar progressbar;
    private WebView webview;
    
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isTablet())
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.stencil__activity_access_request);
		
		progressbar = (ProgressBar) findViewById(R.id.stencil__access_request_progress);
		String configRequestAccessURL = application.getString(R.string.ABOUT_URL);
		webview = (WebView) findViewById(R.id.stencil__access_request_webview);
		
		
		// A plain WebViewClient keeps links opening inside this view instead of handing them to an
		// external browser.
		webview.setWebViewClient(new WebViewClient());
		webview.setWebChromeClient(new WebChromeClient(){
			
	        public void onProgressChanged(WebView view, int progress) {
	        	// Only the final value of 100 hides the bar; intermediate progress values leave it
	        	// visible.
	        	if(progress == 100){
	        		if(progressbar!=null)
	        			progressbar.setVisibility(View.GONE);
	        	}
	        }
		});
		
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    //for Android >= 3.0
			webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// A transparent background lets the activity's own background show behind the page.
		webview.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.loadUrl(configRequestAccessURL);
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	    // Zero for both animations removes the transition when this activity closes.
	    overridePendingTransition(0, 0);
	    finish();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		mobileLibraryManager.trackActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(this);
	}
}
