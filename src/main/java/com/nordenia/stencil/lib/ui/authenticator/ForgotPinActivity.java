/*
 * Shows the forgot-PIN screen with its orientation locked by device type, and reports the
 * activity's start and stop to the mobile library manager so the time it is visible is tracked.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

public class ForgotPinActivity extends BaseFragmentActivity {
	
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    
	    // Tablets may turn between the two landscape sides, while phones stay in portrait.
	    if(isTablet()) {
	    	this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	    }
	    else {
	    	this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	    
	    setContentView(R.layout.stencil__activity_authenticator_forgotpin);

	    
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
