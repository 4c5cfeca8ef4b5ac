/*
 * Main screen that adds a login/logout button to the navigation drawer. The button's label comes
 * from isAnonymous(), which reads a boolean extra from the intent that launched this activity.
 * Clicking the button shows a confirmation dialog. Its positive answer comes back through
 * onPositiveClick, which closes the drawer and runs LogoutTask. That task logs out through the
 * profile service on a worker thread, then either starts the login screen and finishes this
 * activity, or shows an error dialog if a LeapException was thrown.
 */
package com.nordenia.shopfactor.ui;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;

public class WSHMainActivity extends MainActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener {
	
	@Inject
	Application application;
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	private ProfileService profileService;
	
	private static final int ALERT_LOGIN = 1;
	private static final int ALERT_LOGOUT = 2;
	private static final int ALERT_ERROR = 3;
	
	private LinearLayout leftDrawerLinearLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button loginLogoutButton = (Button) findViewById(R.id.stencil__menu_login_button);
		leftDrawerLinearLayout = (LinearLayout)findViewById(R.id.left_drawer_layout);
		// The label is set once, when the activity is created, and is not updated afterwards in
		// this code.
		if(isAnonymous()) {
			loginLogoutButton.setText(R.string.stencil__menu_login);
		} else {
			loginLogoutButton.setText(R.string.stencil__menu_logout);
		}
		loginLogoutButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String message;
				if (isAnonymous())
					message = getString(R.string.stencil_members_area_message);
				else
					message = getString(R.string.stencil_members_area_logout);
				
				// The dialog always carries the ALERT_LOGIN id, whichever message is shown, so a
				// positive answer reaches the same branch of onPositiveClick in both cases.
				DialogFragment dialog = MyAlertDialogFragment.newInstance(
						ALERT_LOGIN, null, message, getString(android.R.string.ok), getString(android.R.string.cancel));
				showDialogOnTop(dialog);
			}
		});
	}
	
	@Override
	protected void closeDrawer() {
		// mDrawerLayout is inherited and may be null, so the guard skips closing when there is no
		// drawer.
		if (mDrawerLayout != null) {
    		mDrawerLayout.closeDrawer(leftDrawerLinearLayout);
    	}
	}
	
	/**
	 * Shows a progress dialog on the UI thread, does the logout off the UI thread, and handles the
	 * outcome back on the UI thread in onPostExecute.
	 */
	private class LogoutTask extends AsyncTask<Void, Void, Intent> {
		
		private DialogFragment progress;
		/**
		 * errors and message are written in doInBackground and read in onPostExecute to choose
		 * between navigation and the error dialog.
		 */
		private boolean errors;
		private String message;
		
		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance("");
			showDialogOnTop(progress);
		}

		@Override
		protected Intent doInBackground(Void... params) {
			Intent intent = null;
			try {
				profileService = mobileLibraryManager.getProfileService();
				profileService.logout();
				// The login screen class may be configured in manifest metadata; a null result
				// falls back to the default LoginActivity.
				intent = BaseFragmentActivity.loadActivityFromMetadata(WSHMainActivity.this, "com.nordenia.stencil.LoginClass");
				if (intent == null) {
					intent = new Intent(WSHMainActivity.this, LoginActivity.class);
				}
				intent.putExtra(LoginActivity.ANONYMOUS_LOGIN_PARAM, false);
			} catch (LeapException e) {
				errors = true;
				message = e.getMessage();
				// On failure no intent is returned; the errors flag, not the null intent, drives
				// onPostExecute.
				intent = null;
			}
			return intent;
		}
		
		@Override
		protected void onPostExecute(Intent result) {
			dismissDialogOnTop(progress);
			// On success the login screen is started if present, and this activity is finished in
			// either case.
			if (!errors) {
				if (result != null) {
					startActivity(result);
				}
				finish();
			} else {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(
						ALERT_ERROR, getString(R.string.stencil__dialog_Error), message, getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}
		}
	}

	@Override
	public void onPositiveClick(int id) {
		// Both dialog ids lead to the same close-drawer-then-logout sequence.
		if (id == ALERT_LOGIN) {
			closeDrawer();
			new LogoutTask().execute();
		} else if (id == ALERT_LOGOUT) {
			closeDrawer();
			new LogoutTask().execute();
		}
	}

	@Override
	public void onNegativeClick(int id) {
	}
	
	@Override
	public boolean isAnonymous() {
		// Returns true only when a launching intent exists and carries the extra set to true; a
		// missing intent or missing extra yields false.
		Intent intent = getIntent();
		boolean result = false;
		if (intent != null) {
			if (intent.hasExtra(LoginActivity.ANONYMOUS_LOGIN_PARAM)) {
				result = intent.getBooleanExtra(LoginActivity.ANONYMOUS_LOGIN_PARAM, false);
			}
		}
		return result;
	}

}
