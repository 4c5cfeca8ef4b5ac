/*
 * Application class that records its process ID at start and offers a one-shot delayed check of
 * subscription expiry. The timer method posts a runnable on a static handler, and when it fires it
 * validates expiry only if some BaseFragmentActivity is active and the service is not null,
 * notifying activities of a purchase when validation returns true.
 */
package com.nordenia.stencil.lib;

import android.app.Application;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

public class ApplicationBack extends MultiDexApplication {
	
	private static Handler mHandler = new Handler();
	public static int pid = 0;
	public static boolean init = false;
		
	@Override
	public void onCreate() {
		super.onCreate();
		pid = android.os.Process.myPid();
		System.out.println("Process ID " + pid);
	}
	
	public static void startCheckSubscriptionTimer (final AuthenticatorService service, final Application application) {
        // The delay is in milliseconds; Integer.valueOf throws NumberFormatException if the
        // resource is not a plain integer.
        int timerInitial = Integer.valueOf(application.getString(R.string.STENCIL_TIMER_INITIAL));
        
        // Posted once; nothing in the runnable schedules another check.
        mHandler.postDelayed(new Runnable() {
             public void run() {
                 if (BaseFragmentActivity.hasActiveActivity()) {
                	 if (service != null) {
	                     if (service.validatePurchaseExpiration()) {
	                    	 BaseFragmentActivity.notifyPurchase();
	                     }
                	 }
                 }
             }
        },timerInitial);             
	}
}
