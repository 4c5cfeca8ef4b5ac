/*
 * Static helpers for activities: a tablet test based on the screen size class, and an immediate
 * pop of the top fragment back-stack entry.
 */
package com.nordenia.stencil.lib;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public class Utils {
	
	public static boolean isTablet(Context context) {
	    // Masks out the size bits, so large and xlarge layouts count as tablets while small and
	    // normal do not.
	    return (context.getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK) 
	            >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static void closeFragment(FragmentActivity activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		// Pops at once rather than queueing; with an empty back stack nothing changes.
		fm.popBackStackImmediate();
	}
}
