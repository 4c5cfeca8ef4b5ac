/*
 * Shows the bundled signup terms page in a WebView and hands the user's choice back to the caller
 * as the activity result. Accept finishes with RESULT_OK and Back finishes with RESULT_CANCELED.
 * The progress bar stays visible until the WebView reports a full load, and activity start and
 * stop are reported to mobileLibraryManager.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

public class SignupTermsActivity extends BaseFragmentActivity implements View.OnClickListener {

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stencil__activity_terms_and_conditions);
		progressbar = (ProgressBar)findViewById(R.id.stencil__term_conditions_progress);
		webview = (WebView)findViewById(R.id.stencil__term_conditions_webview);
		
		// Show progress bar, while loading web view
		webview.setWebChromeClient( new WebChromeClient () {						
			// Progress runs from 0 to 100, and only the final 100 hides the bar, so a partly
			// loaded page keeps it showing; the null check covers a layout without the progress
			// view.
			public void onProgressChanged(WebView view, int progress) {
				if (progress==100) {
					if (progressbar != null) progressbar.setVisibility(View.GONE);					
				}
			}
		});
		
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webview.loadUrl("file:///android_res/raw/stencil__terms_and_conditions_signup.html");
		// Render the web view in software instead of hardware acceleration
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
		// setLayerType exists only from Honeycomb (API 11), hence the SDK check; the @TargetApi on
		// onCreate lets lint accept the call.
		webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// A transparent page background lets the layout behind the WebView show through.
		webview.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		
		
    	btnAccept = (Button) findViewById(R.id.stencil__term_conditions_progress_accept);    
    	btnAccept.setOnClickListener(this);	    	
    	
    	btnBack = (Button) findViewById(R.id.stencil__term_conditions_progress_back);    	
    	btnBack.setOnClickListener(this);	 
    	
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();	
		// Zero for both animations turns off the transition for the finish that
		// super.onBackPressed triggers.
		overridePendingTransition(0, 0);
		
	}




	private ProgressBar progressbar;
    private WebView webview; 
    private Button btnAccept;
    private Button btnBack;
    
    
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
    
    
	@Override
	public void onClick(View v) {
		// Compares views by identity with the two stored buttons; a click from any other view sets
		// no result and leaves the activity open.
		if (v == btnAccept) {
			setResult(RESULT_OK);
			finish();
			
		
		} else if (v == btnBack) {
			setResult(RESULT_CANCELED);
			finish();
		}
		
	}




	
}
