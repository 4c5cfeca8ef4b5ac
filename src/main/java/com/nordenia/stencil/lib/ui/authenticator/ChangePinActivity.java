/*
 * Lets a user set a new PIN by entering it twice, checking both entries locally before sending
 * them to the authenticator service on a background task. onClick routes the next button to that
 * check and the back button to a logout that returns to the login screen. Filling the first PIN
 * field moves focus to the second, and filling the second hides the keyboard. On success, the
 * confirmation dialog's OK opens MessageToUserActivity and closes this screen; on failure, an
 * error dialog is shown.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.ExitAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PinView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePinActivity extends BaseFragmentActivity implements
		MyAlertDialogFragment.MyAlertDialogFragmentListener, View.OnClickListener, PinView.OnFullPinListener {
	
	private static final Logger LOG = LoggerFactory.getLogger(ChangePinActivity.class);
	
	/**
	 * Dialog id of the success dialog; onPositiveClick reacts only to this id, so error dialogs
	 * built with id 0 do nothing on OK.
	 */
	private static final int ALERT_CHANGE = 1;
	private Button backBtn;
	private Button nextBtn;
	
	@Inject private AuthenticatorService autenthicatorModule;

	@Inject private MobileLibraryManager mobileLibraryManager;
	private PinView newpin;
	private PinView confirmpin;
	private EditText email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isTablet())
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.setContentView(R.layout.stencil__activity_authenticator_changepin);
		
		newpin = (PinView) findViewById(R.id.stencil__authenticator_changepin_newpin);
		confirmpin = (PinView) findViewById(R.id.stencil__authenticator_changepin_confirmpin);
		email = (EditText) findViewById(R.id.stencil__authenticator_changepin_email);		
		this.backBtn = (Button) findViewById(R.id.stencil__back_button);
		this.nextBtn = (Button) findViewById(R.id.stencil__authenticator_signup_next_button);
		this.backBtn.setOnClickListener(this);
		this.nextBtn.setOnClickListener(this);
		this.newpin.setOnFullPinListener(this);
		this.confirmpin.setOnFullPinListener(this);
		
		TextView tvVersion = (TextView) findViewById(R.id.textViewVersion);
		// The version label may be absent from the layout, so a missing view is skipped.
		if (tvVersion != null) {
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				String version = pInfo.versionName;
				
				tvVersion.setText(getString(R.string.stencil__myaccount_version, version));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
        // Back does not close the screen directly; it asks for confirmation through an exit
        // dialog.
        DialogFragment dialog = ExitAlertDialogFragment.newInstance();
		showDialogOnTop(dialog);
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

	@Override
	public DrawerLayout getDrawerLayout() {
		return null;
	}
	
	@Override
	public void onClick(View view) {
		if(view.equals(backBtn))
			doBack();
		else if(view.equals(nextBtn))
			doChangePin();
	}

	@Override
	public void onFullPin(View v, String pin) {
		if(v == newpin){
			confirmpin.requestFocus();
		}
		else if (v == confirmpin) {
		    nextBtn.requestFocus();
		    Utils.hideKeyboard(v);
		}
	}

	@Override
	public void onPositiveClick(int id) {
		if (id == ALERT_CHANGE) {
			Intent signinIntent = new Intent(ChangePinActivity.this, MessageToUserActivity.class);
			startActivity(signinIntent);
			finish();
		}
	}

	@Override
	public void onNegativeClick(int id) {
	}

	private void doChangePin() {
		LOG.debug("doChangePin");
		
		// The checks run in order and the first failure wins; for example, "12345" then "123456"
		// fails as an invalid new PIN before the confirmation is looked at.
		int errorCode = -1;
		String errorMessage = null;
		String newpincontent = newpin.getPin().trim();
		String confirpincontent = confirmpin.getPin().trim();
		if (newpincontent.length() == 0){
			errorMessage = getString(R.string.stencil__authenticator_pin_required);
			errorCode = 0;
		}else if(newpincontent.length() < 6){
			errorMessage = getString(R.string.stencil__authenticator_pin_invalid);
			errorCode = 0;
		}else if (confirpincontent.length() == 0) {
			errorMessage = getString(R.string.stencil__authenticator_confirmpin_required);
			errorCode = 0;
		}else if (confirpincontent.length() < 6) {
			errorMessage = getString(R.string.stencil__authenticator_confirmpin_invalid);
			errorCode = 0;
		}else if (!newpincontent.equals(confirpincontent)) {
			errorMessage = getString(R.string.stencil__authenticator_pin_not_match);
			errorCode = 0;
		}

		if (errorMessage != null) {
			DialogFragment dialog = MyAlertDialogFragment.newInstance(
					0, 
					getString(R.string.stencil__dialog_Error),
					errorMessage, 
					getString(android.R.string.ok), 
					null);
			showDialogOnTop(dialog);
			
			// Both fields are cleared so that the user enters the pair again from scratch.
			if (errorCode == 0) {
				confirmpin.clearPin();
				newpin.clearPin();
			} else {
				email.requestFocus();
			}
		} else {
			// The new PIN is passed first and the confirmation second, the order doInBackground
			// reads them in.
			new ChangePinTask().execute(newpincontent,confirpincontent);
		}
	}
	
	public void doBack() {
		try {
			// Logs out through the library factory; a failure is only logged and navigation to the
			// login screen continues.
			ProfileService profileService = (ProfileServiceImpl) MobileLibraryFactory.getInstance().getProfileService();
			profileService.logout();
		} catch (LeapException e) {
			LOG.error("logout()", e);
		}

		// A login class named in the app metadata takes precedence over LoginActivity.
		Intent loginIntent = loadActivityFromMetadata(this, "com.nordenia.stencil.LoginClass");
		if(loginIntent == null) {
			loginIntent = new Intent(this, LoginActivity.class);
		}
		
		startActivity(loginIntent);
		finish();
	}
	
	/**
	 * Runs changePassword off the UI thread and keeps any LeapException, so that onPostExecute on
	 * the UI thread can choose which dialog to show.
	 */
	private class ChangePinTask extends AsyncTask<String, Void, Void> {
		private DialogFragment progress;
		private LeapException exception;
		
		@Override
		protected void onPreExecute() {		
			progress = MyProgressDialogFragment.newInstance(ChangePinActivity.this.getString(R.string.stencil__authenticator_checking));
			showDialogOnTop(progress);
		}
		
		@Override
		protected Void doInBackground(String... params) {
			String newpassword = params[0];
			String confirmpassword = params[1];
			try {
				autenthicatorModule.changePassword(newpassword, confirmpassword);
			} catch(LeapException e) {
				// Only LeapException is caught, and it is stored rather than thrown so that the
				// outcome still reaches onPostExecute.
				this.exception = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The PIN fields are cleared on both success and failure.
			confirmpin.clearPin();
			newpin.clearPin();
			
			dismissDialogOnTop(progress);
			
			DialogFragment dialog;
			if (exception == null) {
				dialog = MyAlertDialogFragment.newInstance(
						ALERT_CHANGE, 
						ChangePinActivity.this.getString(R.string.stencil__authenticator_reset_title), 
						getString(R.string.stencil__authenticator_reset_pin_successful), 
						getString(android.R.string.ok), 
						null);						
			} else {				
				// Starts from the exception's description; for the library's own domain, two
				// specific codes are replaced with local messages.
				int code = exception.code;
				String message = exception.description;
				if (exception.domain.equals("LeapMobileLibrary")) {
					if (code == 327) {
						message = ChangePinActivity.this.getString(R.string.stencil__authenticator_pin_required);
					}else if (code == 326) {
						message = ChangePinActivity.this.getString(R.string.stencil__authenticator_confirm_pin_required);
					}
					dialog = MyAlertDialogFragment.newInstance(
							0, 
							ChangePinActivity.this.getString(R.string.stencil__dialog_Error), 
							message,
							getString(android.R.string.ok), 
							null);
				} else {
					// Errors from other domains show the exception's description unchanged.
					dialog = MyAlertDialogFragment.newInstance(
							0, 
							getString(R.string.stencil__dialog_Error), 
							message,
							getString(android.R.string.ok), 
							null);
				}
			}

			// Shown after the progress dialog is dismissed, so the result appears on its own.
			showDialogOnTop(dialog);
		}
	}

}
