/*
 * Shows the help-desk entry either as a web page or as a small popup of text, depending on the
 * HelpDeskUrl string resource. When that string starts with "http" in any letter case, it is
 * loaded into a WebView with JavaScript enabled, and a progress bar is hidden once loading reaches
 * 100%. Otherwise the window becomes a dimmed, translucent popup sized from the display, showing
 * the string itself as body text with a close button. On tablets the orientation is locked to
 * sensor landscape in both cases, and activity start and stop are reported to the library manager.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

public class HelpActivity extends BaseFragmentActivity {
	
	@Inject
	private Application application;
    /**
     * Both fields are assigned only in the web branch of onCreate and stay null in the popup
     * branch.
     */
    private WebView webview;
    private ProgressBar progressbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String configRequestAccessURL = application.getString(R.string.HelpDeskUrl);
		if(configRequestAccessURL.toLowerCase().startsWith("http")){
			setContentView(R.layout.stencil__activity_access_request);

			progressbar = (ProgressBar) findViewById(R.id.stencil__access_request_progress);

			webview = (WebView) findViewById(R.id.stencil__access_request_webview);
			webview.setWebViewClient(new WebViewClient());
			webview.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					// The null check covers a layout where findViewById found no progress bar; the
					// bar is hidden only on the final 100% callback.
					if (progress == 100 && progressbar != null) {
						progressbar.setVisibility(View.GONE);
					}
				}
			});
			webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			// setLayerType exists from API 11, so the check keeps older devices from calling it.
			if (Build.VERSION.SDK_INT >= 11){
				webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			webview.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

			webview.loadUrl(configRequestAccessURL);
			
		}else{
			
			// popup
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			// The dim flag set just above is what makes dimAmount take effect: the area behind is
			// dimmed to 0.7, while the popup itself is drawn at 0.9 opacity.
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.alpha=0.9f;
			params.dimAmount=0.7f;
			getWindow().setAttributes(params);

			Display display = getWindowManager().getDefaultDisplay();
			int measuredwidth = 0;
			int measuredheight = 0;
			measuredwidth = display.getWidth();
			measuredheight = display.getHeight();
			
			// Both sides are half the longer dimension's pair: a 1080x1920 portrait screen gives a
			// 960x960 square, while a 1920x1080 landscape screen gives 960x540.
			if(measuredheight> measuredwidth){
				getWindow().setLayout(measuredheight>>1, measuredheight>>1);
			}else{
				getWindow().setLayout(measuredwidth>>1, measuredheight>>1);
			}
			
			setContentView(R.layout.stencil__activity_help_popup);
			
			TextView bodyTextView = (TextView)findViewById(R.id.stencil__help_body);
			bodyTextView.setText(configRequestAccessURL);
			
			ImageButton closeImageButton = (ImageButton)findViewById(R.id.stencil__close_imagebutton);
			closeImageButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
					
				}
			});
			
		}
		
		// Runs after either branch, so both the web page and the popup are locked to landscape on
		// tablets.
		if(getResources().getBoolean(R.bool.isTablet)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);				
		}
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Passing 0,0 removes the exit animation when the back key closes this screen.
		overridePendingTransition(0,0);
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
