/*
 * Second step of sign-up: the user enters and confirms a PIN and accepts the terms, then the
 * account is registered in the background. The first name, last name and e-mail come from the
 * intent extras that the personal-data step passes in, together with an optional security code.
 * onClick sends the sign-up button to doSignup, which checks its inputs in a fixed order and
 * starts SignupTask only when every check passes. SignupTask shows a progress dialog, calls
 * AuthenticatorService.signup off the UI thread, and then either opens MessageToUserActivity or
 * shows the error. Back, whether the system key or the layout button, goes to doCancel, which
 * reopens SignupPersonalActivity with the same extras.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PinView;

public class SignupActivity extends BaseFragmentActivity implements View.OnClickListener
{
	/* alert id */
	private static final int ALERT_SIMPLE = 1;
	
	/**
	 * Request code for the terms screen; onActivityResult uses it to set the checkbox from that
	 * screen's result.
	 */
	private static final int REQUEST_TERMS = 1;
	
	/* security code */
	private String securityCode;
	
	/* ui components*/
	private Button signupBtn;
	
	private PinView newPin;

	private PinView confirmPin;
	
	private CheckBox acceptConditionsCheck;
	
	private TextView txtShowTermAndConditions;
	
	private Button aboutBtn;
	
	private Button helpBtn;
	
	/* inject */
	@Inject
	private AuthenticatorService autenthicatorModule;
	
	@Inject
	private Application application;
	
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Tablets are locked to landscape (either side, by sensor) and phones to portrait, before
		// the layout is inflated.
		if (isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.stencil__activity_authenticator_signup);		
		
    	Intent intent = getIntent();
		// When the extra is absent, securityCode stays null and SignupTask still passes it on as
		// its fifth parameter.
		if (intent != null && intent.hasExtra("securityCode")) {
    		securityCode = intent.getStringExtra("securityCode");
    	}
		
		acceptConditionsCheck = (CheckBox) findViewById(R.id.stencil__signup_terms);
		txtShowTermAndConditions = (TextView) findViewById(R.id.stencil__signup_showterms);
		// The terms label is built from an HTML string resource and is clickable; tapping it opens
		// SignupTermsActivity rather than toggling the checkbox.
		txtShowTermAndConditions.setText(Html.fromHtml(getString(R.string.stencil__authenticator_terms)));
		txtShowTermAndConditions.setTextColor(getResources().getColor(R.color.stencil__greyhint));
		txtShowTermAndConditions.setOnClickListener(this);
		
		this.signupBtn = (Button) findViewById(R.id.stencil__signup_finish);
		this.aboutBtn = (Button) findViewById(R.id.stencil__authenticator_login_about_button);
		this.helpBtn = (Button) findViewById(R.id.stencil__authenticator_login_help_button);
		
		// The about and help buttons are optional in this layout, but signupBtn and both PinViews
		// are used without null checks, so the layout must contain them.
		if(aboutBtn != null) {
			aboutBtn.setOnClickListener(this);
		}
		if(helpBtn != null) {
			helpBtn.setOnClickListener(this);
		}
		
		this.newPin = (PinView) findViewById(R.id.stencil__signup_pin);
		// Filling the first PIN moves focus to the confirmation PIN. confirmPin is read when the
		// callback fires, after it has been assigned below.
		this.newPin.setOnFullPinListener(new PinView.OnFullPinListener() {
			public void onFullPin(View view, String pin) {
				confirmPin.requestFocus();
			}
		});
		this.confirmPin = (PinView) findViewById(R.id.stencil__signup_confirmPin);
		// Filling the confirmation PIN moves focus to the sign-up button and hides the keyboard.
		this.confirmPin.setOnFullPinListener(new PinView.OnFullPinListener() {
			public void onFullPin(View view, String pin) {
				signupBtn.requestFocus();
				Utils.hideKeyboard(view);
			}
		});
		this.signupBtn.setOnClickListener(this);

		/* establecemos el botón back al comportamiento que queremos */
		final Button backBtn = (Button) findViewById(R.id.stencil__back_button);
		// The optional on-screen back button behaves the same as the system back key.
		if (backBtn != null) {
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doCancel();
				}
			});
		}
		
		/* set application version */
		TextView tvVersion = (TextView)findViewById(R.id.textViewVersion);
		if(tvVersion != null) {
			try {
				// If the package lookup fails, the trace is printed and the version label keeps
				// its layout text.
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
		// Back does not simply close this screen; doCancel rebuilds the previous step.
		doCancel();
	}


	@Override
    protected void onStart() {
        super.onStart();
        // Paired with trackActivityStop in onStop, so the library sees matching start and stop
        // events for this activity.
        mobileLibraryManager.trackActivityStart(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        mobileLibraryManager.trackActivityStop(this);
    }
    
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	switch (requestCode) {
		case REQUEST_TERMS:
			// Only RESULT_OK and RESULT_CANCELED change the checkbox; any other result code leaves
			// it as the user set it.
			if (resultCode == RESULT_OK) {
				acceptConditionsCheck.setChecked(true);
			} else if (resultCode == RESULT_CANCELED) {
				acceptConditionsCheck.setChecked(false);
			}
			break;
		}
    }
	

	@Override
	public void onClick(View view)
	{
		if (view.equals(txtShowTermAndConditions)){
			Intent terms = new Intent(this, SignupTermsActivity.class);
			startActivityForResult(terms, REQUEST_TERMS);
			// Passing zero for both animations starts the terms screen without a transition.
			overridePendingTransition(0, 0);
		} else if (view.equals(this.signupBtn)) {
			doSignup();
        } else if (view == this.aboutBtn) { 
        	Intent forwardIntent = new Intent(this, AboutActivity.class);
        	startActivity(forwardIntent);
        }  else if (view == this.helpBtn) { 
        	Intent forwardIntent = new Intent(this, HelpActivity.class);
        	startActivity(forwardIntent);
        }  
	}
		
	
	public void doSignup() {
		
		// These extras are put by SignupPersonalActivity.doSignup.
		Intent intent = getIntent();
		String firstName = intent.getStringExtra("FIRST_NAME");
		String surName = intent.getStringExtra("LAST_NAME");
		String email = intent.getStringExtra("EMAIL");
		
		String nPin = this.newPin.getPin().trim();
		String cnPin = this.confirmPin.getPin().trim();
				
		// Only the first failing rule is reported, in this order: terms, new PIN empty, new PIN
		// shorter than 6, confirmation empty, confirmation shorter than 6, mismatch. For example,
		// a new PIN of "12345" shows the invalid-format message even if the confirmation is empty.
		if (!acceptConditionsCheck.isChecked()) {
			this.showError(getString(R.string.stencil__authenticator_signup_must_accept_terms));
		} else if (nPin.length() == 0) {
			this.showError(getString(R.string.stencil__authenticator_pin_required));
		} else if (nPin.length() < 6) {
			this.showError(getString(R.string.stencil__authenticator_invalidformat));
		} else if (cnPin.length() == 0) {
			this.showError(getString(R.string.stencil__authenticator_confirm_pin_required));
		} else if (cnPin.length() < 6) {
			this.showError(getString(R.string.stencil__authenticator_confirm_pin_invalidformat));
		} else if (!nPin.equals(cnPin)) {
			this.showError(getString(R.string.stencil__authenticator_pin_not_match));
		} else {
			 // When LOGIN_FIELD is "firstPartOfEmail", the e-mail field must hold only the part
			 // before '@', and LOGIN_EMAILSUFIX is appended before sign-up. Input that already
			 // contains '@' gets the generic error and no task is started.
			 if (application.getString(R.string.LOGIN_FIELD).equals("firstPartOfEmail")) {
	        	 if (email.indexOf("@") == -1) {
	        		String extension = application.getString(R.string.LOGIN_EMAILSUFIX);
	        		email = email.concat(extension);
	        		new SignupTask().execute(firstName, surName, email, nPin, securityCode);
	        	 } else {
	        		DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__authenticator_error), getString(android.R.string.ok), null);
	        		showDialogOnTop(dialog);
	        	 }
	         } else {
	        	new SignupTask().execute(firstName, surName, email, nPin, securityCode);
	         }
		}	
	}
	
	/**
	 * Reopens the personal-data step with this intent's extras (names, e-mail and securityCode),
	 * so that screen refills its fields. finish() keeps this screen off the back stack.
	 */
	public void doCancel()
	{
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
			
		// back to the name and e-mail step, which reads the extras passed on
		intent = new Intent(this, SignupPersonalActivity.class);
			
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Error dialog with id 0, the error title and a single OK button.
	 */
	private void showError(String error) {
	   DialogFragment dialog = MyAlertDialogFragment.newInstance(0, getString(R.string.stencil__dialog_Error), error, getString(android.R.string.ok), null);
	   showDialogOnTop(dialog);
	}

	/**
	 * This screen provides no drawer layout.
	 */
	@Override
	public DrawerLayout getDrawerLayout() {
		return null;
	}
	
	
	/**
	 * AsyncTask used to sign up the new user.
	 */
	private class SignupTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * exception is written in doInBackground and read in onPostExecute; a null value means the
		 * sign-up succeeded.
		 */
		private DialogFragment progress;
		private LeapException exception;
	
		protected void onPreExecute()
		{
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_progress_signup));
			showDialogOnTop(progress);
		}
	
		@Override
		protected Void doInBackground(String... params)
		{
			try {
				String firstname = params[0];
				String lastname = params[1];
				String email = params[2];
				String password = params[3];
				String activationCode = params[4];

				// The PIN is sent as the password argument, and the e-mail is passed both as the
				// fourth and as the sixth argument.
				autenthicatorModule.signup(firstname, lastname, password, email, activationCode, email);
			} catch (LeapException e) {
				exception = e;
			} 
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void result)
		{
			dismissDialogOnTop(progress);
			
			if (exception == null) {				
				// On success, finish() keeps back from returning to the PIN screen.
				startActivity(new Intent(SignupActivity.this, MessageToUserActivity.class));
				finish();
			} else { 
				int code = exception.code;
				String message = exception.description;
				/* error 6 of the mobile library: the username is already in use */
				if (exception.domain.equals("LeapMobileLibrary") && code == 6) {
					message = getString(R.string.stencil__authenticator_username_inuse);
				}
				// All errors except "username in use" show the library's own description; this
				// dialog has no title.
				DialogFragment dialog = MyAlertDialogFragment.newInstance(0, null, message, getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}
		}
	}
		
}
