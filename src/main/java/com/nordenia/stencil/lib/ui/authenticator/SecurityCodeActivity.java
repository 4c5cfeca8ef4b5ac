/*
 * Lets a user enter an activation code to start sign-up, or go to the access-request page instead.
 * doSecurityCode validates the field through check, then runs SecurityCodeTask, which calls
 * AuthenticatorService.validateActivationCode off the UI thread. On success it opens
 * SignupPersonalActivity with the code and finishes. On tablets whose layout has the radio group,
 * the two radio buttons choose between the options: the listener enables one button, disables the
 * other, and installs or clears the field's validator. Back, whether from the device or the
 * on-screen button, returns to the login screen.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;

public class SecurityCodeActivity extends BaseFragmentActivity implements View.OnClickListener {

	private static final int ALERT_SIMPLE 		= 1;

	@Inject
	private AuthenticatorService autenthicatorModule;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

	private Button helpBtn;
	private Button aboutBtn;
	private Button signupNextBtn;
	private PopupEditText securityCodeEdit;
	private Button requestBtn;

	private RadioButton nextRadioButton;
	private RadioButton requestRadioButton;
	private RadioGroup mRadioGroup;

	private String requestAccessUrl;
	private TextView optionTwoText;
	private TextView optionTwoTitleText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (this.isTablet()) {
			// SENSOR_LANDSCAPE lets tablets turn to either landscape side.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		

		setContentView(R.layout.stencil__activity_authenticator_securitycode);

		securityCodeEdit = (PopupEditText)findViewById(R.id.stencil__signup_security_code);
		signupNextBtn = (Button) findViewById(R.id.stencil__signup_next);
		requestBtn = (Button) findViewById(R.id.stencil__signup_request_access);

		// The URL from the service only decides here whether the request-access option is shown;
		// RequestAccessActivity loads its page from its own resource.
		requestAccessUrl = autenthicatorModule.getRequestAccessUrl();
		optionTwoText = (TextView) findViewById(R.id.stencil__request_access_textview);

		aboutBtn = (Button)findViewById(R.id.stencil__authenticator_login_about_button);
		helpBtn = (Button)findViewById(R.id.stencil__authenticator_login_help_button);


		signupNextBtn.setOnClickListener(this);
		requestBtn.setOnClickListener(this);
		aboutBtn.setOnClickListener(this);
		helpBtn.setOnClickListener(this);
		// The field starts with no validator; on tablets the next radio installs an EmptyValidator
		// and the request radio clears it again.
		securityCodeEdit.setValidator(null);
		
		if (this.isTablet()) {
			mRadioGroup = (RadioGroup) findViewById(R.id.stencil__signup_request_access_radiogroup);
			if (mRadioGroup != null) {
				// Next stays disabled until a radio is checked. The field is made unfocusable so
				// that a tap arrives as a click, and onClick then checks the next radio; a tap on
				// optionTwoText likewise checks the request radio.
				signupNextBtn.setEnabled(false);
				mRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
				this.nextRadioButton = (RadioButton) findViewById(R.id.stencil__signup_next_radio);
				this.requestRadioButton = (RadioButton) findViewById(R.id.stencil__signup_request_access_radio);

				optionTwoText.setOnClickListener(this);
				securityCodeEdit.setOnClickListener(this);
				securityCodeEdit.setFocusable(false);
				securityCodeEdit.setFocusableInTouchMode(false);
				securityCodeEdit.clearFocus();
			}
		}
		
		// With no request-access URL, the request option's views are hidden, leaving only the code
		// path.
		if ((requestAccessUrl == null) || requestAccessUrl.equals("")) {
			optionTwoText.setVisibility(View.GONE);
			if (optionTwoTitleText != null) {
				optionTwoTitleText.setVisibility(View.GONE);
			}
			requestBtn.setVisibility(View.GONE);
			if (mRadioGroup != null) {
				mRadioGroup.setVisibility(View.GONE);
			}
		}

		Button backBtn = (Button)findViewById(R.id.stencil__back_button);
		if (backBtn != null) {
			backBtn.setOnClickListener(this);
		}

		TextView tvVersion = (TextView) findViewById(R.id.textViewVersion);
		if(tvVersion != null)
		{
			String versionName;
			try {
				// Reads this package's own versionName; if the lookup fails, the text view keeps
				// its layout text.
				versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
				tvVersion.setText(this.getString(R.string.stencil__myaccount_version, versionName));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		Bundle extras = this.getIntent().getExtras();
		// Both keys must be present for the prefill, though only "securityCode" is read. Checking
		// the next radio fires the group listener, which on tablets enables Next and installs the
		// validator.
		if ((extras != null) && extras.containsKey("securityCode")
				&& extras.containsKey("securityCodeSelected")) {
			String securityCode = extras.getString("securityCode");

			if (this.nextRadioButton != null)
				this.nextRadioButton.setChecked(true);
			securityCodeEdit.setText(securityCode);
		}
	}

	private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Request chosen: only the request button works, the field loses its validator and
			// focus, and the keyboard is hidden.
			if (checkedId == R.id.stencil__signup_request_access_radio) {
				requestBtn.setEnabled(true);
				signupNextBtn.setEnabled(false);
				securityCodeEdit.setValidator(null);
				securityCodeEdit.setFocusable(false);
				securityCodeEdit.setFocusableInTouchMode(false);
				securityCodeEdit.clearFocus();
				Utils.hideKeyboard(requestRadioButton);
			} else {
				// Code chosen: Next is enabled, an empty field now fails validation with the
				// required-code message, and focus and the keyboard move to the field.
				requestBtn.setEnabled(false);
				signupNextBtn.setEnabled(true);
				Resources res = getResources();
				securityCodeEdit.setValidator(new EmptyValidator(res, R.string.stencil__authenticator_activationcode_required));
				securityCodeEdit.setFocusable(true);
				securityCodeEdit.setFocusableInTouchMode(true);
				securityCodeEdit.requestFocus();
				Utils.showKeyboard(securityCodeEdit);
			}
		}
	};
	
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
	public void onBackPressed() {
		// super is not called, so the default finish is replaced by doCancel, which opens the
		// login screen before finishing.
		doCancel();
	}


	@Override
	public void onClick(View v) {
		if (v.equals(signupNextBtn))
			doSecurityCode();
		else if (v.equals(requestBtn))
			doRequest();
		else if (v.getId() == R.id.stencil__back_button) {
			doCancel();
		}
		else if (v.equals(optionTwoText)) {
			// Clicks on optionTwoText and securityCodeEdit are only registered in the tablet
			// block, where the radio buttons were looked up.
			this.requestRadioButton.setChecked(true);
		}
		else if (v.equals(securityCodeEdit)) {
			this.nextRadioButton.setChecked(true);
		}
		else if (v == aboutBtn) {
			// Both About and Help need the network; without it, a simple error dialog is shown
			// instead.
			if (DeviceConnection.networkReachable()) {
				Intent intent = new Intent(SecurityCodeActivity.this, AboutActivity.class);
				this.startActivity(intent);
			} else {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(
						SecurityCodeActivity.ALERT_SIMPLE, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__no_internet_connection),
						getString(android.R.string.ok), null);
				this.showDialogOnTop(dialog);
			}
		}
		else if (v == helpBtn) {
			if (DeviceConnection.networkReachable()) {
            	Intent intent = new Intent(SecurityCodeActivity.this, HelpActivity.class);
            	this.startActivity(intent);
            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(
                		SecurityCodeActivity.ALERT_SIMPLE, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__no_internet_connection),
                        getString(android.R.string.ok), null);
                this.showDialogOnTop(dialog);
            }
		}

	}


	public void doSecurityCode() {			
		// Validate fields
		boolean errors = check(true);
		if (errors) {
			this.showError(getString(R.string.stencil__authenticator_signup_reviewerrors));
		} else {						
			String securityCode = securityCodeEdit.getText().toString();
			new SecurityCodeTask().execute(new String[] {securityCode});
		}
	}

	private void doRequest() {
		// The web page needs the network, so the offline case shows an error dialog rather than
		// opening RequestAccessActivity.
		if (DeviceConnection.networkReachable()) {			
			Intent launchBrowser = new Intent(this, RequestAccessActivity.class);
			this.startActivity(launchBrowser);			
		} else {
			DialogFragment dialog = MyAlertDialogFragment.newInstance(SecurityCodeActivity.ALERT_SIMPLE, 
					getString(R.string.stencil__dialog_Error), 
					getString(R.string.stencil__no_internet_connection),
					getString(android.R.string.ok), null);
			this.showDialogOnTop(dialog);
		}
	}
	
	public void doCancel() {
		// back to the login screen, which started the sign-up and finished (as SignupPersonalActivity does)
		Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.LoginClass");
		// If the metadata lookup yields no intent, the library's LoginActivity is opened.
		this.startActivity(intent != null ? intent : new Intent(this, LoginActivity.class));
		this.finish();
	}

	/**
	 * Show error dialog
	 *
	 * @param error String
	 */
	private void showError(String error) {
		DialogFragment dialog = MyAlertDialogFragment.newInstance(0, getString(R.string.stencil__dialog_Error), error,
				getString(android.R.string.ok), null);
		this.showDialogOnTop(dialog);
	}

	/**
	 * Validate the fields
	 *
	 * @return true if any field is invalid
	 */
	private boolean check(boolean flags) {
		// Validation stops at the first invalid view, which gets focus when flags is true; the
		// second loop then runs validate on the remaining views. With only securityCodeEdit here,
		// an invalid field leaves ix at 1, focus goes to views[0], the second loop does nothing
		// and true is returned.
		PopupEditText[] views = {
				securityCodeEdit
		};
		boolean succes = true;
		int ix = 0;
		while ((ix < views.length) && succes) {
			succes = views[ix].validate();
			ix++;
		}
		if(!succes) {
			if(flags)
				views[ix - 1].requestFocus();

			while (ix < views.length) {
				views[ix].validate();
				ix++;
			}
		}
		return !succes;
	}

	private void enableDisableView(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;

			for (int idx = 0; idx < group.getChildCount(); idx++) {
				enableDisableView(group.getChildAt(idx), enabled);
			}
		}
	}

	@Override
	public DrawerLayout getDrawerLayout() {
		// We have not drawer menu
		return null;
	}

	/**
	 * Checks the code on a background thread while a progress dialog is shown. The code and any
	 * LeapException are kept in fields so that onPostExecute, on the UI thread, can act on them.
	 */
	private class SecurityCodeTask extends AsyncTask<String, Void, Boolean> {

		private String securityCode;
		private LeapException exception;
		private DialogFragment  progress;

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_check_securytcode));
			SecurityCodeActivity.this.showDialogOnTop(progress);
		}

		@Override
		protected Boolean doInBackground(String... strings) {
			securityCode = strings[0];
			// Stays null when the call throws; exception is set instead.
			Boolean securityCodeValid = null;
			try {
				securityCodeValid = autenthicatorModule.validateActivationCode(securityCode);
			} catch (LeapException e) {
				exception = e;
			}
			return securityCodeValid;
		}

		@Override
		protected void onPostExecute(Boolean securityCodeValid) {

			// Stop progress dialog
			SecurityCodeActivity.this.dismissDialogOnTop(progress);

			// exception is checked first because securityCodeValid is null whenever the call
			// threw, and unboxing it would fail.
			if (exception == null) {

				if (securityCodeValid) {

					Intent intent = new Intent(SecurityCodeActivity.this, SignupPersonalActivity.class);
					intent.putExtra("securityCode", securityCode);
					SecurityCodeActivity.this.startActivity(intent);
					// finish() keeps the code screen off the back stack once sign-up moves on.
					SecurityCodeActivity.this.finish();

				} else {

					// Invalid security code
					SecurityCodeActivity.this
							.showError(getString(R.string.stencil__authenticator_securitycode_invalid));

				}
															
			} else {				
				DialogFragment dialog = null;
 
				// This one domain and code pair gets a fixed resource message; any other exception
				// shows its own description.
				if (exception.domain.equals("LeapMobileLibrary") && exception.code == 367) {
					dialog = MyAlertDialogFragment.newInstance(
							SecurityCodeActivity.ALERT_SIMPLE, 
							SecurityCodeActivity.this.getString(R.string.stencil__dialog_Error), 
							SecurityCodeActivity.this.getString(R.string.stencil__authenticator_login_poison_pill),							
							SecurityCodeActivity.this.getString(android.R.string.ok), null);
				} else {
					dialog = MyAlertDialogFragment.newInstance(
							SecurityCodeActivity.ALERT_SIMPLE, 
							SecurityCodeActivity.this.getString(R.string.stencil__dialog_Error), 
							exception.description,							
							SecurityCodeActivity.this.getString(android.R.string.ok), null);					
				}
				SecurityCodeActivity.this.showDialogOnTop(dialog);
            }
		}
	}
}
