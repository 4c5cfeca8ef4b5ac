package com.nordenia.stencil.lib.ui.authenticator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.callback.CheckVersionCallback;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;

/**
 * Gate screen that shows a progress dialog while the director checks the app version, then either
 * moves on to MessageToUserActivity or shows an update dialog whose id decides what its buttons
 * do.
 */
public class CheckVersionActivity extends BaseFragmentActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener {
	
	@Inject
	private DirectorService director;
	
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	
	private DialogFragment progress;
	private DialogFragment dialog;
	private String checkUrl;
	
	/**
	 * Dialog ids are passed to MyAlertDialogFragment and returned to onPositiveClick and
	 * onNegativeClick, so each must stay distinct.
	 */
	private static final int ALERT_UPDATE_WITHURL = 1;
	private static final int ALERT_UPDATE_WITHOUTURL = 2;
	private static final int ALERT_NOUPDATE_WITHURL = 3;
	private static final int ALERT_NOUPDATE_WITHOUTURL = 4;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stencil__activity_main);
		progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__processing));
		// The progress dialog is shown before the check starts because every callback dismisses
		// it.
		showDialogOnTop(progress);
		executeCheckVersion();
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

	

	private void executeCheckVersion() {
		director.checkVersion(new CheckVersionCallback() {
			
			@Override
			public void sendCheckVersionSuccessfulWithoutUpdate() {
				// the answers come on the library's thread: the dialogs are handled on the UI thread
				runOnUiThread(new Runnable() { public void run() {
				/**
				 * Without update, go to the next activity
				 */
				dismissDialogOnTop(progress);
				startNextActivity();
				}});
			}
			
			@Override
			public void sendCheckVersionSuccessfulWithUpdate(final boolean required, final String message, final String url) {
				runOnUiThread(new Runnable() { public void run() {
				/*
				 * Depends on required happens the following:
				 * - required = true && url (yes) 		=> dialog update, and finish activity
				 * - required = true && url (no) 		=> dialog update, and finish activity
				 * - required = false && url (yes)	    => dialog accept (yes/no), and depends on click will happen one of the two options before
				 * - required = false && url (no) 		=> dialog accept (yes), and finish activity 
				 */
				if(required) {
					if(url.length() > 0) {
						// checkUrl is set only for a non-empty url, and onPositiveClick reads it
						// only for the two WITHURL ids.
						checkUrl = url;
						// dialog update, and finish activity						
						dialog = MyAlertDialogFragment.newInstance(ALERT_UPDATE_WITHURL, getString(R.string.stencil__version_error), message, getString(R.string.stencil__version_dialog_update), null);
					}
					else {
						// dialog update, and finish activity
						dialog = MyAlertDialogFragment.newInstance(ALERT_UPDATE_WITHOUTURL, getString(R.string.stencil__version_error), message, getString(R.string.stencil__version_dialog_accept),null);
					}
				}
				else {
					if(url.length() > 0) {
						checkUrl = url;
						// dialog accept, and depends on click will happen one of the two options before
						dialog = MyAlertDialogFragment.newInstance(ALERT_NOUPDATE_WITHURL, getString(R.string.stencil__version_error), message, getString(R.string.stencil__version_dialog_update), getString(R.string.stencil__version_dialog_cancel));
					}
					else {
						// dialog accept (yes), and finish activity 
						dialog = MyAlertDialogFragment.newInstance(ALERT_NOUPDATE_WITHOUTURL, getString(R.string.stencil__version_error), message, getString(R.string.stencil__version_dialog_accept),null);
					}
				}
				dismissDialogOnTop(progress);
				showDialogOnTop(dialog);
				}});
			}
			
			@Override
			public void sendCheckVersionFailed(LeapError error) {
				// A failed check does not block the user; it leads to the same next screen as "no
				// update".
				runOnUiThread(new Runnable() { public void run() {
				/*
				 * In this case, we continue with login process
				 */
				dismissDialogOnTop(progress);
				startNextActivity();
				}});
			}
		});
		
	}


	@Override
	public void onPositiveClick(int dialogId) {
		// Both update choices end the whole process, not just this activity. Only
		// ALERT_NOUPDATE_WITHOUTURL goes on to the next screen.
		if(dialogId == ALERT_UPDATE_WITHURL) {
			Uri uri = Uri.parse(checkUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			finish();
			System.exit(0);
		}
		else if(dialogId == ALERT_UPDATE_WITHOUTURL) {
			finish();
			System.exit(0);
		}
		else if(dialogId == ALERT_NOUPDATE_WITHURL) {
			Uri uri = Uri.parse(checkUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			finish();
			System.exit(0);
		}
		else if(dialogId == ALERT_NOUPDATE_WITHOUTURL) {
			startNextActivity();
		}
	}


	@Override
	public void onNegativeClick(int dialogId) {
		// Only the optional update with a URL has a cancel button, and cancelling continues as if
		// no update had been offered.
		if(dialogId == ALERT_NOUPDATE_WITHURL) {
			startNextActivity();
		}
	}


	/**
	 * finish() after starting the next screen, so Back from there does not return to the version
	 * check.
	 */
	private void startNextActivity() {
		startActivity(new Intent(CheckVersionActivity.this, MessageToUserActivity.class));
		finish();
		
	}


	@Override
	public DrawerLayout getDrawerLayout() {
		// This screen has no navigation drawer.
		return null;
	}

}
