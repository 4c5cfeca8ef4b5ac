/*
 * Lets the user ask for a PIN reset by entering a username or email, runs the recovery call off
 * the UI thread, and reports the outcome in a dialog. onViewCreated wires the buttons and the
 * version label. A click on reset goes to doReset, which may add a configured suffix to the entry
 * before it starts ResetPasswordTask. The task shows a progress dialog and calls the authenticator
 * service in the background. It keeps any LeapException in a field, and on the UI thread it
 * replaces the progress dialog with a success or error dialog; confirming the success dialog ends
 * the hosting activity.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.widget.AutoCompleteTextViewLogin;

public class ForgotPinL1Fragment extends BaseFragment implements View.OnClickListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {
	
	@Inject
	private AuthenticatorService autenthicatorModule;
	
	@Inject 					
	private Application application;
	
	private AutoCompleteTextViewLogin popupEditText;

	private Button buttonReset;
	private Button buttonCancel;
	private Button aboutBtn;
	private Button helpBtn;
	private TextView textViewVersion;
	
	/**
	 * These dialog ids come back to onPositiveClick, which acts on none of the ALERT_SIMPLE
	 * dialogs; error dialogs from the task use id 0, which matches neither id.
	 */
	private static final int ALERT_DONE = 1;
	private static final int ALERT_SIMPLE = 2;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.stencil__fragment_authenticator_forgotpin_1, container, false);
		
	}

	
	@Override 
	public void onViewCreated(View view, Bundle savedInstanceState) {
		popupEditText = (AutoCompleteTextViewLogin) view.findViewById(R.id.popupEditTextEmail);
		popupEditText.setAuthModule(autenthicatorModule);
		buttonCancel = (Button) view.findViewById(R.id.stencil__back_button);
		buttonReset = (Button) view.findViewById(R.id.buttonResetForgotPin);
		aboutBtn = (Button) view.findViewById(R.id.stencil__authenticator_login_about_button);
		helpBtn = (Button) view.findViewById(R.id.stencil__authenticator_login_help_button);
		
		buttonReset.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);
		
		// The about and help buttons are wired only when the inflated layout contains both of
		// them; otherwise clicks on them never reach onClick.
		if(aboutBtn!=null && helpBtn!=null){
			aboutBtn.setOnClickListener(this);
			helpBtn.setOnClickListener(this);
		}
		
		//version of the app
		String versionName = null;
		// If the package lookup fails, versionName stays null and that null is passed into the
		// version string.
		try {
			versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		textViewVersion = (TextView) view.findViewById(R.id.textViewVersion);
		textViewVersion.setText(getString(R.string.stencil__myaccount_version, versionName));
	}
	
	@Override
	public void onClick(View v) {
		if(v.equals(buttonCancel)) {
			getActivity().finish();
		}
		else if(v.equals(buttonReset)) {
			doReset();
		}
		else if(v.equals(aboutBtn)){
			// About and help open only when the network is reachable; without it, an error dialog
			// is shown instead of the screen.
			if(DeviceConnection.networkReachable()){
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				startActivity(intent);
			}
			else{
				DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__no_internet_connection), getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}
		}
		else if (v.equals(helpBtn)){
			if(DeviceConnection.networkReachable()){
				Intent intent = new Intent(getActivity(), HelpActivity.class);
				startActivity(intent);
			}
			else{
				DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__no_internet_connection), getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}
		}
		
	}


	private class ResetPasswordTask extends AsyncTask<String, Void, Void>  {
		
		private DialogFragment progress;
		/**
		 * This is set in the background step and read in onPostExecute; a null value there means
		 * the recovery call returned without throwing.
		 */
		private LeapException exception;
				
		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_progress_forgotpin));
			showDialogOnTop(progress);
		}
		
		
		@Override
		protected Void doInBackground(String... params) {
			String email = params[0];
			try {
				// This runs on the worker thread; a LeapException is not rethrown but kept in the
				// field for the UI step.
				autenthicatorModule.recoverPassword(email);
			
			} catch (LeapException e) {
				exception = e;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void r) {


			dismissDialogOnTop(progress);

			DialogFragment dialog;

			// Only the success dialog is created with this fragment and ALERT_DONE, the id that
			// onPositiveClick acts on; the error dialog uses id 0 and a null title.
			if(exception == null) {
				dialog = MyAlertDialogFragment.newInstance(ForgotPinL1Fragment.this, ALERT_DONE, ForgotPinL1Fragment.this.getString(R.string.stencil__authenticator_forgotpin), ForgotPinL1Fragment.this.getString(R.string.stencil__authenticator_forgotpin_request), ForgotPinL1Fragment.this.getString(android.R.string.ok), null);
			}
			else {
				int code = exception.code;
				String message = exception.description;

				/*
				 * Handle errors codes form Leap:
				 * these library error codes are shown as an invalid username.
				 */
				if(exception.domain.equals("LeapMobileLibrary") && (code==26 || code==307)) {
					message = getResources().getString(R.string.stencil__authenticator_username_invalid);
				}


				dialog = MyAlertDialogFragment.newInstance(0, null, message, ForgotPinL1Fragment.this.getString(android.R.string.ok), null);
			}

			showDialogOnTop(dialog);
		}
	}

	
	@Override
	public void onPositiveClick(int dialogId) {
		// Only ALERT_DONE is handled, and handling it finishes the hosting activity.
		if(dialogId == ALERT_DONE) {
			//back to login
			Intent loginIntent = BaseFragmentActivity.loadActivityFromMetadata(getActivity(), "com.nordenia.stencil.LoginClass");
			if(loginIntent == null)
				loginIntent = new Intent(getActivity(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

			getActivity().finish();
		}
	}
	
	@Override
	public void onNegativeClick(int dialogId) {
		
	}
	
	private void doReset() {
		//complete the username with the email suffix when only its first part is entered
		String emailText = popupEditText.getText().toString();
		
		// For example, with LOGIN_FIELD set to firstPartOfEmail, an entry of jdoe gets
		// LOGIN_EMAILSUFIX appended before the task runs, while an entry that already contains @
		// is rejected with an error dialog and nothing is sent; with any other LOGIN_FIELD the
		// text is sent as typed.
		if(application.getString(R.string.LOGIN_FIELD).equals("firstPartOfEmail"))
		{	
			if(emailText.indexOf("@") == -1){
				String loginEmailSufix = application.getString(R.string.LOGIN_EMAILSUFIX);
				emailText = emailText.concat(loginEmailSufix);
				new ResetPasswordTask().execute(emailText);
			} else {
				
				DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__authenticator_error), getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}
		} 
		else{
			new ResetPasswordTask().execute(emailText);
		}
	}

}
