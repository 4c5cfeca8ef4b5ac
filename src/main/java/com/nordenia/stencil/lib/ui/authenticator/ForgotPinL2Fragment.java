/*
 * Lets the user ask for a PIN reset with a distributor id and password: a form POST looks up the
 * subscription email for those credentials, and the authenticator service then runs the recovery
 * for that email. onViewCreated wires the buttons, validators and version label, and doReset
 * validates the input before it starts ResetPasswordTask. The task's background step runs
 * sendHttpPost and parses the JSON reply. Each failure (no response, a JSON error, a server
 * ERRORCODE or a thrown LeapException) ends up in the task's exception field, which onPostExecute
 * turns into an error dialog on the UI thread. Confirming the success dialog opens the login
 * screen and finishes this activity.
 */
package com.nordenia.stencil.lib.ui.authenticator;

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
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPinL2Fragment extends BaseFragment implements View.OnClickListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {
	
	@Inject
	private AuthenticatorService autenthicatorModule;
	
	private PopupEditText distributorIdEditText;
	private PopupEditText passwordEditText;
	
	private Button buttonNext;
	private Button buttonCancel;
	private Button aboutBtn;
	private Button helpBtn;
	private TextView textViewVersion;
	
	/**
	 * These ids come back to onPositiveClick, which acts only on ALERT_DONE; error dialogs from
	 * showError and from the task use id 0.
	 */
	private static final int ALERT_DONE = 1;
	private static final int ALERT_SIMPLE = 2;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.stencil__fragment_authenticator_forgotpin_2, container, false);
		
	}

	
	@Override 
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		distributorIdEditText = (PopupEditText) view.findViewById(R.id.popupEditTextDistributorId);
		passwordEditText = (PopupEditText) view.findViewById(R.id.popupEditTextPassword);
		buttonNext = (Button) view.findViewById(R.id.buttonNext);
		buttonCancel = (Button) view.findViewById(R.id.stencil__back_button);
		aboutBtn = (Button) view.findViewById(R.id.stencil__authenticator_login_about_button);
		helpBtn = (Button) view.findViewById(R.id.stencil__authenticator_login_help_button);
		
		buttonNext.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);
		
		// The about and help buttons are wired only when the layout has both of them.
		if(aboutBtn!=null && helpBtn!=null){
			aboutBtn.setOnClickListener(this);
			helpBtn.setOnClickListener(this);
		}
		
		// Each field gets a validator that carries its own required-field message string.
		distributorIdEditText.setValidator(new EmptyValidator(getResources(), R.string.stencil__signup_distributorid_required));
		
		passwordEditText.setValidator(new EmptyValidator(getResources(), R.string.stencil__signup_password_required));
		
		//version of the app
		String versionName = null;
		// A failed package lookup leaves versionName null, and that null goes into the version
		// string.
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
		else if(v.equals(buttonNext)) {
			doReset();
		}
		else if(v.equals(aboutBtn)){
			// Without a reachable network, the about or help screen is not opened and an error
			// dialog appears instead.
			if(DeviceConnection.networkReachable()){
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				startActivity(intent);
			}
			else{
				DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__no_internet_connection), getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}
		}
		else if(v.equals(helpBtn)){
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
		private LeapException exception;
				
		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_progress_forgotpin));
			showDialogOnTop(progress);
		}
		
		
		@Override
		protected Void doInBackground(String... params) {
			// The params arrive from doReset in a fixed order: distributor id first, then
			// password.
			String distributorId = params[0];
			String password = params[1];
			try {
				String result = sendHttpPost(distributorId, password);
				// sendHttpPost returns null after any encoding, protocol or I/O failure; throwing
				// JSONException here sends that case to the same handler, so the error dialog
				// reads No response.
				if(result == null) {
					throw new JSONException("No response");
				}
				JSONObject resultJSON = new JSONObject(result);
				// A reply with ERRORCODE becomes a LeapException built from ERRORCODE and DETAIL,
				// and no recovery call is made; otherwise EVOSUBSCRIPTIONEMAIL is read and passed
				// to recoverPassword, and a missing key throws JSONException.
				if(resultJSON.has("ERRORCODE")) {
					exception = new LeapException();
					exception.code = resultJSON.getInt("ERRORCODE");
					exception.description= resultJSON.getString("DETAIL");
				}
				else {
					String email = resultJSON.getString("EVOSUBSCRIPTIONEMAIL");
					autenthicatorModule.recoverPassword(email);
				}

			} catch (LeapException e) {
				exception = e;
			} catch (JSONException e) {
				e.printStackTrace();
				exception = new LeapException();
				exception.description = e.getMessage();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void r) {
			
			
			dismissDialogOnTop(progress);
			
			DialogFragment dialog;
			
			// On success, the ALERT_DONE dialog tied to this fragment is shown; for a stored
			// exception, the dialog shows its description, or the invalid-username text for the
			// listed library codes, with a null title and id 0.
			if(exception == null) {
				dialog = MyAlertDialogFragment.newInstance(ForgotPinL2Fragment.this, ALERT_DONE, ForgotPinL2Fragment.this.getString(R.string.stencil__authenticator_forgotpin), ForgotPinL2Fragment.this.getString(R.string.stencil__authenticator_forgotpin_request), ForgotPinL2Fragment.this.getString(android.R.string.ok), null);
			}
			else {
				int code = exception.code;
				String message = exception.description;
				String domain = exception.domain;
				
				/*
				 * Handle errors codes form Leap:
				 * these library error codes are shown as an invalid username.
				 */
				if(domain != null && domain.equals("LeapMobileLibrary") && (code==26 || code==307)) {
					message = getResources().getString(R.string.stencil__authenticator_username_invalid);
				}
				
				
				dialog = MyAlertDialogFragment.newInstance(0, null, message, ForgotPinL2Fragment.this.getString(android.R.string.ok), null);
			}

			showDialogOnTop(dialog);
		}
	}

	
	@Override
	public void onPositiveClick(int dialogId) {
		// This uses the intent that loadActivityFromMetadata returns for the LoginClass key, or
		// LoginActivity when that returns null, and finishes this activity after starting it.
		if(dialogId == ALERT_DONE) {
			//back to login
			Intent loginIntent = BaseFragmentActivity.loadActivityFromMetadata(getActivity(), "com.nordenia.stencil.LoginClass");
			if(loginIntent == null)
				loginIntent = new Intent(getActivity(), LoginActivity.class);
			
			startActivity(loginIntent);
			getActivity().finish();
		}
	}
	
	@Override
	public void onNegativeClick(int dialogId) {
		
	}
	
	private void doReset() {

		// check(true) comes from the base fragment; when it returns false, the review-errors
		// dialog is shown and no request is made.
		boolean error = !check(true);
		if(error) {
			showError(getString(R.string.stencil__authenticator_signup_reviewerrors));
			return;
		}
		
		String distributorId = distributorIdEditText.getText().toString();
		String password = passwordEditText.getText().toString();
		
		new ResetPasswordTask().execute(distributorId, password);
	}

	private void showError(String error) {
		DialogFragment dialog = MyAlertDialogFragment.newInstance(0, getString(R.string.stencil__dialog_Error), error, getString(android.R.string.ok), null);
		showDialogOnTop(dialog);
	}
	
	/**
	 * This runs on the task's worker thread and returns the response body as a string, or null
	 * when an encoding, protocol or I/O exception is caught and printed.
	 */
	private String sendHttpPost(String distributorId, String password){

		String respStr = null;
		
		HttpClient httpClient =	 new DefaultHttpClient();
		String url = getString(R.string.URL_FORGOT_PIN);
		String apiKey = getString(R.string.URL_APIKEY);
		
		HttpPost post = new HttpPost(url);
		post.setHeader("content-type", "application/x-www-form-urlencoded; charset=utf-8");
		
		// For example, distributor id 42 and password p@ss give a body ending in
		// DTSPASSWORD=p%40ss&DTSUSERID=42&format=/jsonSubscriptionStatus, because URLEncoder turns
		// @ into %40; the api key is inserted as read from resources.
		try {
			// user values are form-encoded so they cannot inject extra parameters
			String request = "service=Session.login&apikey=" + apiKey + "&DTSPASSWORD=" + URLEncoder.encode(password, "UTF-8") + "&DTSUSERID=" + URLEncoder.encode(distributorId, "UTF-8") + "&format=/jsonSubscriptionStatus";
			StringEntity entity = new StringEntity(request);
			post.setEntity(entity);
			
			// execute blocks until the server replies, and the whole entity is then read into a
			// string without any check of the HTTP status.
			HttpResponse resp = httpClient.execute(post);
	
			respStr = EntityUtils.toString(resp.getEntity());

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return respStr;
	}
	

}
