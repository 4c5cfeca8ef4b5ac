/*
 * First step of sign-up: it collects first name, last name and e-mail, validates them, and checks
 * in the background whether the e-mail is already taken as a username. Tablets show field problems
 * in inline labels when a field loses focus, and Next runs validateFieldsErrors. Phones attach
 * validators to each PopupEditText, and Next runs check. If the fields are valid and the username
 * is free, doSignup forwards the trimmed values and the security code to the PIN step. Back goes
 * to the security-code screen or the login screen, depending on
 * AuthenticatorService.needValidateActivationCode. When SignupActivity returns here with its
 * extras, onCreate refills the fields.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.DialogError;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

public class SignupPersonalActivity extends BaseFragmentActivity implements View.OnClickListener, View.OnFocusChangeListener
{

	/**
	 * Layout ids of the three input fields.
	 */
	private static final int NAME_VIEW = R.id.stencil__signup_personal_firstname;
	private static final int LAST_NAME_VIEW = R.id.stencil__signup_personal_lastname;
	private static final int EMAIL_VIEW = R.id.stencil__signup_personal_email;
	
	/* alert id */
	private static final int ALERT_SIMPLE = 1;
	
	/* ui components */
	private PopupEditText firstNameEdit;
	
	private PopupEditText surNameEdit;
	
	private PopupEditText emailEdit;
	
	private Button signupPersonalNextBtn;
	
	private Button aboutBtn;
	
	private Button helpBtn;
	
	
	/* security code */
	private String securityCode;
	
	/* ui elements to check */
	private TextView mLabErrorName;
	
	/**
	 * The three error labels are written only by onFocusChange, which is registered only on
	 * tablets.
	 */
	private TextView mLabErrorLastName;
	
	private TextView mLabErrorEmail;

	
	/* inject */
	@Inject
	private AuthenticatorService authenticatorModule;
	
	@Inject
	private MobileLibraryManager mobileLibraryManager;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Tablets are locked to landscape (sensor-driven) and phones to portrait, before the
		// layout is inflated.
		if (isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		/* idenfify relevant UI controls */
		setContentView(R.layout.stencil__activity_authenticator_signup_personal);
		
		Intent intent = getIntent();
		// securityCode stays null without the extra; it is forwarded unchanged to both the next
		// and the previous step.
		if (intent != null && intent.hasExtra("securityCode")) {
    		securityCode = intent.getStringExtra("securityCode");
    	}
		
		this.firstNameEdit = (PopupEditText) findViewById(NAME_VIEW);
		this.mLabErrorName = (TextView) findViewById(R.id.lab_error_name);
		
		this.surNameEdit = (PopupEditText) findViewById(LAST_NAME_VIEW);
		this.mLabErrorLastName = (TextView) findViewById(R.id.lab_error_last_name);
		
		this.emailEdit = (PopupEditText) findViewById(EMAIL_VIEW);
		this.mLabErrorEmail = (TextView) findViewById(R.id.lab_error_email);

		this.signupPersonalNextBtn = (Button) findViewById(R.id.stencil__signup_personal_next);
		this.signupPersonalNextBtn.setOnClickListener(this);
		
		this.aboutBtn = (Button) findViewById(R.id.stencil__authenticator_login_about_button);
		this.helpBtn = (Button) findViewById(R.id.stencil__authenticator_login_help_button);		
		// Unlike the back button, the about and help buttons are not null-checked, so this layout
		// must contain them.
		this.aboutBtn.setOnClickListener(this);
		this.helpBtn.setOnClickListener(this);
		
		// Validation mode is chosen per device: tablets use focus-loss listeners with inline
		// labels, phones use validators inside the fields. onClick must use the matching check.
		if (isTablet()) {
			this.firstNameEdit.setOnFocusChangeListener(this);
			this.surNameEdit.setOnFocusChangeListener(this);
			this.emailEdit.setOnFocusChangeListener(this);
		} else {
			Resources res = this.getResources();
			this.firstNameEdit.setValidator(new NameValidator(res, R.string.stencil__authenticator_firstname_required, R.string.stencil__authenticator_firstname_invalid));
			this.surNameEdit.setValidator(new NameValidator(res, R.string.stencil__authenticator_lastname_required, R.string.stencil__authenticator_lastname_invalid));
			this.emailEdit.setValidator(new EmailValidator(res, R.string.stencil__authenticator_email_required, R.string.stencil__authenticator_email_invalid));
		}
		
		// Refills the fields when this screen is reopened by SignupActivity.doCancel, which passes
		// the same FIRST_NAME, LAST_NAME and EMAIL keys that doSignup writes.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {				
			String firstName = extras.getString("FIRST_NAME");
			String lastName = extras.getString("LAST_NAME");
			String email = extras.getString("EMAIL");
						
			firstNameEdit.setText(firstName);
			surNameEdit.setText(lastName);
			emailEdit.setText(email);
		}
		
		/* establecemos el botón back al comportamiento que queremos */
		Button backBtn = (Button) findViewById(R.id.stencil__back_button);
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
		// Back leaves the sign-up flow through doCancel instead of just finishing.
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
	public void onClick(View view)
	{
		// Both validation methods return true when there are errors. The username check runs only
		// on clean input, using the trimmed e-mail as the username.
		if (view.equals(this.signupPersonalNextBtn)) {
			boolean hasErrors;
			if(isTablet()) {
				hasErrors = validateFieldsErrors();
			} else {
				hasErrors = check(true);
			}
			
			if (!hasErrors) {
				new ValidateUsernameTask().execute(emailEdit.getText().toString().trim());
	        }
        } else if (view == this.aboutBtn) { 
        	Intent forwardIntent = new Intent(this, AboutActivity.class);
        	startActivity(forwardIntent);
        }  else if (view == this.helpBtn) { 
        	Intent forwardIntent = new Intent(this, HelpActivity.class);
        	startActivity(forwardIntent);
        }  
	}
		

	/**
	 * Called only after ValidateUsernameTask finds the username free. The activity named under the
	 * metadata key is used if one is declared; otherwise it falls back to SignupActivity. finish()
	 * drops this screen from the back stack, since SignupActivity rebuilds it on back.
	 */
	public void doSignup()
	{
		Bundle extras = new Bundle();
		
		String firstName = firstNameEdit.getText().toString().trim();
		String surName = surNameEdit.getText().toString().trim();
		String email = emailEdit.getText().toString().trim();

		extras.putString("FIRST_NAME", firstName);
		extras.putString("LAST_NAME", surName);
		extras.putString("EMAIL", email);
		extras.putString("securityCode", securityCode);
		
		Intent intent = this.loadActivityFromMetadata(this, "com.nordenia.stencil.SignupActivity");
		if (intent == null) {
			intent = new Intent(this, SignupActivity.class);
		}
		intent.putExtras(extras);
		
		startActivity(intent);
		finish();

	}
	
	/**
	 * Returns true when there is an error, despite the name. Fields are checked in order (first
	 * name, last name, e-mail) and only the first problem is shown; for example, an empty first
	 * name together with a bad e-mail reports just the first name.
	 */
	public boolean validateFieldsErrors() {
		
		boolean validation = true;
		
		String firstname = firstNameEdit.getText().toString().trim();
		if (firstname.length() == 0) {
			this.showError(getString(R.string.stencil__authenticator_firstname_required));
		} else if (!ValidatorUtils.isValidStringName(firstname)) {
			this.showError(getString(R.string.stencil__authenticator_firstname_invalid));
		} else {
			String surname = surNameEdit.getText().toString().trim();
			if (surname.length() == 0) {
				this.showError(getString(R.string.stencil__authenticator_lastname_required));
			} else if (!ValidatorUtils.isValidStringName(surname)) {
				this.showError(getString(R.string.stencil__authenticator_lastname_invalid));
			} else {
				String email = emailEdit.getText().toString().trim();
				if (email.length() == 0) {
					this.showError(getString(R.string.stencil__authenticator_email_required));
				} else if (!ValidatorUtils.isValidEmail(email)) {
					this.showError(getString(R.string.stencil__authenticator_email_invalid));
				} else  {
					validation = false;
				}	
			}
		}
		
		return validation;
	}
	
	/**
	 * securityCodeSelected is always set to true here, and the saved security code goes along with
	 * it. The target is chosen by needValidateActivationCode, with metadata overrides falling back
	 * to the built-in activities.
	 */
	public void doCancel()
	{
		Bundle extras = new Bundle();
		extras.putString("securityCode", securityCode);
		extras.putBoolean("securityCodeSelected", true);
		
		Intent intent = null;
		if (this.authenticatorModule.needValidateActivationCode()) {
			intent = this.loadActivityFromMetadata(this, "com.nordenia.stencil.SecurityCodeActivity");
			if (intent == null) { 
				intent = new Intent(this, SecurityCodeActivity.class);
			}
		} else {
			intent = this.loadActivityFromMetadata(this, "com.nordenia.stencil.LoginClass");
			if (intent == null) { 
				intent = new Intent(this, LoginActivity.class);
			}
		}
		intent.putExtras(extras);
		startActivity(intent);
		
		finish();
	}
	
	private void showError(String error, int mode) {
	   DialogFragment dialog = MyAlertDialogFragment.newInstance(0, getString(R.string.stencil__dialog_Error), error, getString(android.R.string.ok), null);
	   showDialogOnTop(dialog);
	}
	
	/**
	 * Error display for the tablet path, delegated to DialogError.
	 */
	private void showError(String msg) {
		DialogError.newInstance(this, msg);
	}

	
	/**
	 * Phone-path validation; returns true when any field is invalid. The first loop stops right
	 * after the first failing field, so for example when the last-name field fails, i ends at 2
	 * and fields[i - 1] is that field.
	 */
	private boolean check(boolean requiresTakeFocus)
	{
		boolean hasErrors = true;
		
		int i;
		boolean success;
		
		// The order here sets both which field takes focus and which fields are validated again
		// below.
		PopupEditText[] fields = new PopupEditText[] {
				firstNameEdit, surNameEdit, emailEdit
		};
		
		success = true;
		for (i = 0; i < fields.length && success; i++)
		{
			success = fields[i].validate();
		}
		
		if (!success)
		{
			/* specify the focus to the field that has the error */
			if (requiresTakeFocus) {
				// Focus goes to the first invalid field only.
				fields[i - 1].requestFocus();
			}
			
			/* validate */
			for (i = i; i < fields.length; i++)
			{
				fields[i].validate();
			}

			hasErrors = true;
		} else {
			hasErrors = false;
		}
		
		return hasErrors;
	}
	
	
	/**
	 * AsyncTask used to validate the username
	 */
	private class ValidateUsernameTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * errors and message are set in doInBackground and read in onPostExecute. inUse keeps its
		 * default of false when the call throws.
		 */
		private DialogFragment progress;
	
		private boolean errors;
		private String username;
		private boolean inUse;
		private String message;
		
		protected void onPreExecute()
		{
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_check_signup));
			showDialogOnTop(progress);
		}
	
		@Override
		protected Void doInBackground(String... params)
		{
			username = params[0];
			
			try {
				// The e-mail serves as the username for this check.
				inUse = authenticatorModule.usernameInUse(username);
			} catch (LeapException e) {
				errors = true;
				message = e.description;
			}
	
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void result)
		{
			dismissDialogOnTop(progress);
			
			// Three outcomes: a LeapException shows its description; a username in use shows the
			// check-failed message; otherwise the flow continues to doSignup.
			if (!errors) {				
				if (inUse) {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__authenticator_check_signup_failed), getString(android.R.string.ok), null);
					showDialogOnTop(dialog);
				} else {
					doSignup();
				}
			} else {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, getString(R.string.stencil__dialog_Error), message, getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}
		}
	}
		

	@Override
	public DrawerLayout getDrawerLayout() {
		return null;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Only focus loss is handled. Name fields are checked only for emptiness here, and their
		// format is checked later by validateFieldsErrors.
		if (!hasFocus) {
			if (view == this.firstNameEdit) {
				// Length is taken without trimming, so "   " hides the label here, while
				// validateFieldsErrors trims it and reports the field as required.
				if (this.firstNameEdit.getText().length() == 0) {
					this.mLabErrorName.setVisibility(View.VISIBLE);
					this.mLabErrorName.setText(getString(R.string.stencil__authenticator_firstname_required));
				} else {
					this.mLabErrorName.setVisibility(View.GONE);
				}
			} else if (view == this.surNameEdit) {
				if (this.surNameEdit.getText().length() == 0) {
					this.mLabErrorLastName.setVisibility(View.VISIBLE);
					this.mLabErrorLastName.setText(getString(R.string.stencil__authenticator_lastname_required));
				} else {
					this.mLabErrorLastName.setVisibility(View.GONE);
				}
			} else if (view == this.emailEdit) {
				// The e-mail is checked for emptiness on the raw text and for format on the
				// trimmed text; each failure shows its own message in the same label.
				if (this.emailEdit.getText().length() == 0) {
					this.mLabErrorEmail.setVisibility(View.VISIBLE);
					this.mLabErrorEmail.setText(getString(R.string.stencil__authenticator_email_required));
				} else if (ValidatorUtils.isValidEmail(this.emailEdit.getText().toString().trim())) {
					this.mLabErrorEmail.setVisibility(View.GONE);
				} else {
					this.mLabErrorEmail.setVisibility(View.VISIBLE);
					this.mLabErrorEmail.setText(getString(R.string.stencil__authenticator_email_invalid));
				}
			}
		}
	}
	
}
