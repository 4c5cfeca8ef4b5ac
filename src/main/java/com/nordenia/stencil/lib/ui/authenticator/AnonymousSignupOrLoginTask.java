/*
 * Signs a user in anonymously on a background thread and then opens the main screen. onPreExecute
 * shows a progress dialog through the caller's DialogListener. call() reuses a saved GUID or signs
 * up a new one, logs in, makes sure the profile has clearances and returns the username. onSuccess
 * or onException then dismisses the dialog and either starts the main activity or shows the error.
 * The activity is held through a weak reference, and the task cancels itself when that activity is
 * destroyed.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;

import java.lang.ref.WeakReference;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.util.RoboAsyncTask;

public class AnonymousSignupOrLoginTask extends RoboAsyncTask<String>{

	private static final int ALERT_SIMPLE = 1;

	/**
	 * Weak so that the running task does not keep a finished activity alive; each get() here
	 * expects the activity to still exist.
	 */
	private final WeakReference<BaseFragmentActivity> contextRef;
	private final DialogListener mDialogInterface;

	private DialogFragment progress;

	@Inject private FactoryMenu factoryMenu;
	@Inject private AuthenticatorService authenticatorModule;
	private final String name;
	private final String lastName;


	public AnonymousSignupOrLoginTask(BaseFragmentActivity context, DialogListener dlg, String name, String lastName) {
		super(context);
		contextRef = new WeakReference<BaseFragmentActivity>(context);
		mDialogInterface = dlg;
		this.name=name;
		this.lastName=lastName;
	}

	@Override
	protected void onPreExecute() {        		
		progress = MyProgressDialogFragment.newInstance(contextRef.get().getString(R.string.stencil__authenticator_progress_login));
		mDialogInterface.onDialogShow(progress);
	}

	@Override
	public String call() throws Exception {

		String username;
		// Trimmed so that a blank first or last name leaves no stray space; for example, "Ana" and
		// "" give "Ana".
		String fullname = (name+" "+lastName).trim();
		UserDataUtil dataUtil = new UserDataUtil(contextRef.get().getApplicationContext());
		username = dataUtil.getGuid();
		// A missing or empty stored GUID means this device has not signed up yet, so a new
		// anonymous account is created and its GUID is saved for later runs.
		if(username == null || username.equals("")){
			username = authenticatorModule.anonymousSignup(contextRef.get().getResources().getString(R.string.app_anonymous_def_pin), contextRef.get().getResources().getString(R.string.ACTIVATION_CODE_ANONYMOUS));

			// Setup first clearances with this guid
			try {
				// A failure here is only printed, and the clearance check after login tries the
				// setup again.
				if(!authenticatorModule.hasClearances()){
					authenticatorModule.setupClearances(username, fullname);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			dataUtil.saveGuid(username);
		}
		boolean setupClearancesOk = false;
		// Logs in only when no session is active, before the clearance check below.
		if(!authenticatorModule.isLogged()){
			authenticatorModule.anonymousLogin(username, contextRef.get().getResources().getString(R.string.app_anonymous_def_pin),true);
		}
		// Test if this profile has already clearances. If not setup first clearances.
		if(!authenticatorModule.hasClearances()){
			try {
				authenticatorModule.setupClearances(username, fullname);
				setupClearancesOk = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			setupClearancesOk= true;
		}
		// When clearances are in place, the login is repeated through anonymousLoginAndNotify;
		// otherwise a plain login runs only if still logged out, and the username is returned
		// either way.
		if(setupClearancesOk){
			authenticatorModule.anonymousLoginAndNotify(username, contextRef.get().getResources().getString(R.string.app_anonymous_def_pin),true);
		}else{
			if(!authenticatorModule.isLogged())
				authenticatorModule.anonymousLogin(username, contextRef.get().getResources().getString(R.string.app_anonymous_def_pin),true);
		}

		return username;
	}

	@Override
	protected void onSuccess(String user) {
		mDialogInterface.onDialogDismis(progress);

		// A main activity class named in the app metadata takes precedence, and MainActivity is
		// the fallback.
		Intent mainIntent = BaseFragmentActivity.loadActivityFromMetadata(contextRef.get(), "com.nordenia.stencil.MainActivityClass");
		if(mainIntent==null)
			mainIntent= new Intent(contextRef.get(), MainActivity.class);

		mainIntent.putExtra(LoginActivity.ANONYMOUS_LOGIN_PARAM, true)
		.putExtra("option", factoryMenu.getInitialItem());
		
		contextRef.get().startActivity(mainIntent);
		contextRef.get().finish();
	}

	@Override
	protected void onException(Exception e) {
		mDialogInterface.onDialogDismis(progress);
		DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, contextRef.get().getString(R.string.stencil__dialog_Error),
				e.toString(), contextRef.get().getString(android.R.string.ok), null);						

		mDialogInterface.onDialogShow(dialog);
	}

	//Cancels the task when the associated activity is destroyed
	protected void onActivityDestroy(@Observes OnDestroyEvent ignored) {
		// Passing true lets cancellation interrupt the worker thread while call() is still
		// running.
		cancel(true);
	}

	/**
	 * Listener for dialog interaction 
	 */
	public interface DialogListener{
		public void onDialogShow(DialogFragment dialog);
		public void onDialogDismis(DialogFragment dialog);
	}

}
