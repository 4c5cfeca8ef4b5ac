/*
 * Runs the login screen and decides where the user goes next. onCreate first tries an automatic
 * login, then wires the buttons; when the PIN view is full, the credentials go either to LoginTask
 * (a remote login on an AsyncTask) or, when launched with the "SessionExpired" extra, to a
 * synchronous local login. Success moves on to ChangePinActivity, CheckVersionActivity or the main
 * activity. Failures show alert dialogs, and the ALERT_POISON id makes the OK button close the
 * screen. onStart may start a billing helper whose purchased items decide, in LoginTask, whether a
 * subscription-check timer is started. clearSyncStatus wipes status feeds when switching between
 * anonymous and named sessions.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.Purchase;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAOImpl;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.stencil.lib.ApplicationBack;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.buy.BuySubscriptionHelperImpl;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.callback.StopCallback;
import com.nordenia.stencil.lib.core.utils.FeedUtil;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.AutoCompleteTextViewLogin;
import com.nordenia.stencil.lib.ui.widget.DialogError;
import com.nordenia.stencil.lib.ui.widget.PinView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginActivity extends BaseFragmentActivity implements
		MyAlertDialogFragment.MyAlertDialogFragmentListener, View.OnClickListener,
		BuySubscriptionHelperImpl.ItemsLoadedListener,
		AnonymousSignupOrLoginTask.DialogListener {
	
	private static final Logger LOG = LoggerFactory.getLogger(LoginActivity.class);
	
	/**
	 * Dialog ids passed to MyAlertDialogFragment and handed back in onPositiveClick; only
	 * ALERT_POISON makes OK close the activity.
	 */
	private static final int ALERT_SIMPLE = 1;
	private static final int ALERT_POISON = 2;

	public static String ANONYMOUS_LOGIN_PARAM = "anonymousLogin";

	@Inject
	private Application application;

	@Inject
	private AuthenticatorService authenticatorModule;
	
	@Inject
	private DirectorService director;

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Inject
	private MessagingModuleManager messagingModuleManager;

	@Inject
	private CommonsService commonModuleManager;

	@Inject
	private FactoryMenu factoryMenu;

	private AutoCompleteTextViewLogin autoCompleteTextViewUsername;
	private PinView pinView;

	private Button buttonCreateAccount;

	private Button guestBtn;

	private Button buttonForgotPin;

	private Button buttonAbout;

	private Button buttonHelp;

	private ImageView imageViewLoginIcon;

	/**
	 * Filled from the "username" extra to prefill the field; doCreateAccount resets it to "".
	 */
	private String buyUsername;

	private BuySubscriptionHelperImpl subscriptionItemHelper;
	/**
	 * Reset to an empty list on every onStart and replaced only when the billing helper reports
	 * purchases, so it stays empty when billing is disabled.
	 */
	private List<Purchase> listInventory;
	
	/**
	 * Set from the "SessionExpired" extra; when true, a full PIN is checked with doLoginLocal
	 * instead of LoginTask.
	 */
	private boolean hasEventSessionExpired;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard hidden on entry and stops the layout from resizing when it opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		// Runs before the layout is set; if it starts CheckVersionActivity and calls finish, the
		// rest of onCreate still executes, because finish does not return early.
		doLoginAutomatic();
		
		setContentView(R.layout.stencil__activity_authenticator_login);
		imageViewLoginIcon = (ImageView) findViewById(R.id.stencil__authenticator_login_logo_image);
		buttonCreateAccount = (Button) findViewById(R.id.stencil__authenticator_login_create_account_button);
		guestBtn = (Button) findViewById(R.id.stencil__authenticator_login_anonymous_button);
		buttonForgotPin = (Button) findViewById(R.id.stencil__authenticator_login_forgot_button);
		buttonAbout = (Button) findViewById(R.id.stencil__authenticator_login_about_button);
		buttonHelp = (Button) findViewById(R.id.stencil__authenticator_login_help_button);
		pinView = (PinView) findViewById(R.id.stencil__authenticator_login_pin_edit);
		autoCompleteTextViewUsername = (AutoCompleteTextViewLogin) findViewById(R.id.stencil__authenticator_login_username_edit);
		// The username field receives the PIN view and the authenticator; how it uses them lives
		// in that widget.
		autoCompleteTextViewUsername.setPinView(pinView);
		autoCompleteTextViewUsername.setAuthModule(authenticatorModule);

		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("username")) {
			buyUsername = intent.getStringExtra("username");
		}
		
		if (intent != null && intent.hasExtra("SessionExpired")) {
			hasEventSessionExpired = intent.getBooleanExtra("SessionExpired", false);
			// gestiona el evento SessionExpired en el login.
			if (hasEventSessionExpired) {
				// Prefills the username from the stored profile, so the user only re-enters the
				// PIN for the local login.
				setCurrentProfile();
			}
		}

		// Create-account and forgot-PIN buttons are used without null checks, so every login
		// layout must contain them; guest, about and help are optional.
		buttonCreateAccount.setOnClickListener(this);

		if (guestBtn != null) {
			guestBtn.setOnClickListener(this);
		}

		buttonForgotPin.setOnClickListener(this);

		// About and Help get listeners only when both exist in the layout.
		if (buttonAbout != null && buttonHelp != null) {
			buttonAbout.setOnClickListener(this);
			buttonHelp.setOnClickListener(this);

		}

		if (buyUsername != null) {
			autoCompleteTextViewUsername.setText(buyUsername);
		}

		// Cuando el pin está completo, se hace el login
		pinView.setOnFullPinListener(new PinView.OnFullPinListener() {
			@Override
			public void onFullPin(View v, String pin) {
				if (imageViewLoginIcon != null) {
					imageViewLoginIcon.requestFocus(); // quita el foco de los campos de entrada
				}
				String username = autoCompleteTextViewUsername.getText().toString();
				String password = pin;
				// For example, user "ana" with a full PIN goes to LoginTask normally, but to
				// loginLocal when the screen was opened for an expired session.
				if(!hasEventSessionExpired){
					doLogin(username, password);
				} else {
					doLoginLocal(username, password);
				}
				Utils.hideKeyboard(v);
			}
		});

		//Set app version on login screen
		TextView tvVersion = (TextView) findViewById(R.id.textViewVersion);
		if(tvVersion != null){
			try {
				// Formats the installed package's versionName into the version string resource.
				tvVersion.setText(getString(R.string.stencil__myaccount_version, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		// hide guest btn if neither has shop nor it is cash&carry
		if (guestBtn != null
			&& !getResources().getBoolean(R.bool.hasShopFactos) && !getResources().getBoolean(R.bool.cashCarry)) {
			// The guest button stays visible only if hasShopFactos or cashCarry is true.
			guestBtn.setVisibility(View.GONE);
		}

		// Both the background and the logo come from the brand feed whose id is derived from
		// FEED_PREFIX.
		setBackground(findViewById(R.id.stencil__authenticator_login_background));
		setLoginIcon();				
	}

	/********************************
	 * Método para el evento SessionExpired
	 * setCurrentProfile
	 *******************************/
	private void setCurrentProfile() {
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			// Keeps the text before the first "#": "ana#2" becomes "ana". When "#" is missing (-1)
			// or is the first character (0), the whole email is shown.
			int index = profile.email.indexOf("#");
			if (index > 0) {
				autoCompleteTextViewUsername.setText(profile.email.substring(0, index));
			} else {
				autoCompleteTextViewUsername.setText(profile.email);
			}

		} catch (LeapException e) {
			e.printStackTrace();
		}

	}
	// Método para el evento SessionExpired
	private void doLoginLocal(String username, String password) {
		// On success the main screen class is taken from the
		// "com.nordenia.stencil.MainActivityClass" metadata, falling back to MainActivity when
		// that lookup yields null. The first menu item is passed as "option", and finish removes
		// the login screen from the back stack.
		boolean loginSuccessful = authenticatorModule.loginLocal(username, password);
		if (loginSuccessful) {
			Intent mainIntent = loadActivityFromMetadata(this, "com.nordenia.stencil.MainActivityClass");
			if (mainIntent == null) mainIntent = new Intent(this, MainActivity.class);
			mainIntent.putExtra("option", factoryMenu.getInitialItem());
			startActivity(mainIntent);
			finish();
		} else {
			DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, getString(R.string.stencil__dialog_Error),
					getString(R.string.stencil__authenticator_error_login), getString(android.R.string.ok), null);
			showDialogOnTop(dialog);
			// Clears the PIN so the full-PIN listener fires again on the next attempt.
			pinView.clearPin();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with trackActivityStop in onStop.
		mobileLibraryManager.trackActivityStart(this);

		if(isTablet()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// Starting empty means a login made before purchases arrive treats the user as having no
		// purchases.
		listInventory = new ArrayList<Purchase>();
		
		boolean useBilling = false;
		// Billing is on only when the string is exactly "TRUE"; "true" or any other value leaves
		// it off.
		useBilling = (getString(R.string.STENCIL_ENABLE_BILLING).equals("TRUE")) ? true : false;
		if(useBilling){
			subscriptionItemHelper = new BuySubscriptionHelperImpl (application, mobileLibraryManager, messagingModuleManager);
			subscriptionItemHelper.setItemsLoadedListener(this);
			subscriptionItemHelper.init(this, true, true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(mobileLibraryManager != null){
			try {
				mobileLibraryManager.trackActivityStop(this);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not just close this screen: it stops the director, and only a successful stop
		// ends the whole process with System.exit(0). On failure nothing happens and the screen
		// stays open.
		director.stop(new StopCallback(){
			@Override
			public void stopSucessful() {
				System.exit(0);
			}
			@Override
			public void stopFailed(LeapError error) {
			}
		});
	}

	@Override
	public void onClick(View view) {
		// Dispatches by comparing with the stored button references; buttons missing from the
		// layout are null and never match.
		if (view.equals(buttonCreateAccount)) {
			doCreateAccount();
		} else if (view.equals(buttonForgotPin)) {
			doForgotPin();
		} else if (view.equals(buttonAbout)) {
			// About and Help both need a reachable network; otherwise a simple error dialog is
			// shown and nothing is started.
			if (DeviceConnection.networkReachable()) {
				Intent intent = new Intent(this, AboutActivity.class);
				startActivity(intent);
			} else {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,
						getString(R.string.stencil__dialog_Error),
						getString(R.string.stencil__no_internet_connection),
						getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}
		} else if (view.equals(buttonHelp)) {
			if (DeviceConnection.networkReachable()) {
				Intent intent = new Intent(this, HelpActivity.class);
				startActivity(intent);
			} else {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,
						getString(R.string.stencil__dialog_Error),
						getString(R.string.stencil__no_internet_connection),
						getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}
		} else if (view.equals(guestBtn)) {
			doAnonymousLogin();
		}
	}

	@Override
	public void onPositiveClick(int id) {
		// Only the poison-pill dialog closes the activity; OK on ALERT_SIMPLE dialogs just
		// dismisses them.
		if (id == ALERT_POISON) {
			finish();
		}
	}

	@Override
	public void onNegativeClick(int id) {
	}

	private void doForgotPin() {
		Intent intent = new Intent(this, ForgotPinActivity.class);
		startActivity(intent);
	}

	private void doCreateAccount() {

		// Because buyUsername is set to "" here, the null test below is always true, so validation
		// runs exactly when the typed username is non-empty and EMAIL_VALIDATION_BEFORE_SIGNUP is
		// true.
		buyUsername = "";
		String username = autoCompleteTextViewUsername.getText().toString();

		Boolean validateEmail = Boolean.valueOf(application.getResources().getBoolean(R.bool.EMAIL_VALIDATION_BEFORE_SIGNUP));
		if (buyUsername != null && username.length() > 0 && validateEmail == true) {
			new ValidateUsernameTask().execute(new String[] { username });
		} else {
			// Otherwise signup starts at the security-code screen, from metadata or the default
			// class. When the authenticator says the activation code need not be validated, its
			// code is passed with "securityCodeSelected" set to true.
			Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.SecurityCodeActivity");
			if (intent == null) intent = new Intent(this, SecurityCodeActivity.class);
			if (!authenticatorModule.needValidateActivationCode()) {
				intent.putExtra("securityCode", authenticatorModule.getActivationCode());
				intent.putExtra("securityCodeSelected", true);
			}
			startActivity(intent);
			finish();
		}
	}

	public void doLogin(String username, String password) {
		LOG.debug("{}", username);
		// Marks this as a named, non-anonymous login before any request, which may wipe feeds left
		// by an anonymous session.
		clearSyncStatus(false);
		// In "firstPartOfEmail" mode the user types only the local part, and LOGIN_EMAILSUFIX is
		// appended: "ana" is sent as "ana" followed by that suffix. Input already containing "@"
		// is rejected with an error and the PIN is cleared.
		if (application.getString(R.string.LOGIN_FIELD).equals("firstPartOfEmail")) {
			if (username.indexOf("@") == -1) {
				String loginEmailSufix = application.getString(R.string.LOGIN_EMAILSUFIX);
				String fullUsername = username.concat(loginEmailSufix);
				new LoginTask().execute(new String[] { fullUsername, password });
			} else {
				String msg = getString(R.string.stencil__authenticator_error);
				DialogError.newInstance(this, msg);
				pinView.clearPin();
			}
		} else {
			new LoginTask().execute(new String[] { username, password });
		}
	}

	/**
	 * The Boolean result means "PIN must be changed". A LeapException is stored in a field,
	 * because doInBackground cannot rethrow it, and then read on the UI thread in onPostExecute.
	 */
	private class LoginTask extends AsyncTask<String, Void, Boolean> {

		private DialogFragment progress;

		private LeapException exception;

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_progress_login));
			showDialogOnTop(progress);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String username = params[0];
			String password = params[1];
			// Stays null when login throws; onPostExecute reads it only on the branch where no
			// exception was stored.
			Boolean result = null;
			try {
				result = authenticatorModule.login(username, password);
			} catch (LeapException e) {
				exception = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean changePin) {
			if (exception == null) {
				// Start the subscription check timer when there are no purchased items and the purchase must be validated.
				if (listInventory.size() == 0 && hasActiveActivity()
												&& authenticatorModule.validatePurchaseExpiration()) {
					
					ApplicationBack.startCheckSubscriptionTimer(authenticatorModule, application);
				}
				// A true result sends the user to ChangePinActivity, false to
				// CheckVersionActivity; finish keeps back from returning to the login screen.
				if (changePin) {
					startActivity(new Intent(LoginActivity.this, ChangePinActivity.class));
				} else {
					startActivity(new Intent(LoginActivity.this, CheckVersionActivity.class));
				}
				finish();
			} else {
				dismissDialogOnTop(progress);
				DialogFragment dialog;
				// The error from domain "LeapMobileLibrary" with code 367 gets the poison-pill
				// message and the ALERT_POISON id, so its OK closes the activity. Any other error
				// shows the exception's own description.
				if (exception.domain.equals("LeapMobileLibrary") && exception.code == 367){
					dialog = MyAlertDialogFragment.newInstance(ALERT_POISON, getString(R.string.stencil__dialog_Error),
							getString(R.string.stencil__authenticator_login_poison_pill), getString(android.R.string.ok), null);
				}
				else {
					dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, getString(R.string.stencil__dialog_Error),
							exception.description, getString(android.R.string.ok), null);
				}
				showDialogOnTop(dialog);
				pinView.clearPin();
			}
		}
	}

	/**
	 * Checks whether the typed username is already registered before opening signup. A
	 * LeapException sets errors and keeps its description as the message to show.
	 */
	private class ValidateUsernameTask extends AsyncTask<String, Void, Void> {

		private DialogFragment progress;

		private String username;

		private boolean errors;
		private boolean inUse;
		private String message;

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_check_signup));
			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(String... params) {
			username = params[0];
			try {
				inUse = authenticatorModule.usernameInUse(username);
			} catch (LeapException e) {
				errors = true;
				message = e.description;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissDialogOnTop(progress);
			if (!errors) {
				// A taken name shows an error and stays here; a free one opens signup, from
				// metadata or the default class, with the name in the "EMAIL" extra.
				if (inUse) {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, getString(R.string.stencil__dialog_Error),
							getString(R.string.stencil__authenticator_check_signup_failed), getString(android.R.string.ok), null);
					showDialogOnTop(dialog);
				} else {
					Intent intent = loadActivityFromMetadata(LoginActivity.this, "com.nordenia.stencil.SignupActivity");
					if (intent == null) intent = new Intent(LoginActivity.this, SignupActivity.class);
					intent.putExtra("EMAIL", username);
					startActivity(intent);
					finish();
				}
			} else {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, getString(R.string.stencil__dialog_Error), message,
						getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}
		}
	}

	/**
	 * Skips the login screen only when three things hold: LOGIN_AUTOMATIC is true, the profile
	 * service reports a logged user, and that profile has rememberPin set. The authenticator is
	 * notified and CheckVersionActivity opens. If any of them is false, or a LeapException is
	 * thrown, the normal login screen is shown.
	 */
	private void doLoginAutomatic() {
		try {
			boolean isLoginAutomatic = Boolean.valueOf(application.getResources().getBoolean(R.bool.LOGIN_AUTOMATIC));
			boolean isLogged = mobileLibraryManager.getProfileService().isLogged();
			if (isLoginAutomatic && isLogged) {
				boolean rememberPin = mobileLibraryManager.getProfileService().getCurrentProfile().rememberPin;
				if (rememberPin) {
					authenticatorModule.notifyLoginAutomatic();
					startActivity(new Intent(LoginActivity.this, CheckVersionActivity.class));
					finish();
				}

			}
		} catch (LeapException e1) {
			e1.printStackTrace();
		}

	}

	private void doAnonymousLogin() {

		// Must run before the task so feeds from a previous named session are removed first.
		clearSyncStatus(true);

		Executor executor = Executors.newSingleThreadExecutor();
		// Runs AnonymousSignupOrLoginTask with empty username and password on a new single-thread
		// executor, passing this activity twice; the task shows and hides its dialogs through
		// onDialogShow and onDialogDismis.
		executor.execute(new AnonymousSignupOrLoginTask(this, this, "", "").future());
	}

	/**
	 * Keeps the two session flags in step with the kind of login. Switching from an anonymous-only
	 * history to a named login, or from a named-only history to an anonymous one, wipes all status
	 * feeds before setting the new flag. In other cases it only sets the flag: a first-ever named
	 * login (neither flag set) reaches the last branch and keeps the feeds.
	 */
	private void clearSyncStatus(boolean fromAnonymous) {
		UserDataUtil dataUtil = new UserDataUtil(getApplicationContext());
		if (dataUtil.isThereAnAnonymousSession() && !dataUtil.isThereASession()
						&& !fromAnonymous) { // if we have made an anonymousLogin before

			// and also it's the first time we login with non anonymous profile
			StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
			try {
				statusFeedDAO.removeAll();
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
			dataUtil.setASession();

		} else if (dataUtil.isThereASession() && !dataUtil.isThereAnAnonymousSession()
						&& fromAnonymous) { // if we have made a "normal" profile

			// remove all feeds before login anonymously
			StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
			try {
				statusFeedDAO.removeAll();
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
			dataUtil.setAnAnonimousSession();
		} else if (fromAnonymous) { // if log in anonymously
			dataUtil.setAnAnonimousSession();
		} else { // if it was any other case we set this flag to true
			dataUtil.setASession();
		}

	}

	@Override
	public DrawerLayout getDrawerLayout() {
		// This screen has no navigation drawer, so null is returned.
		return null;
	}

	@Override
	public void iabStartedSuccess() {
		
	}

	@Override
	public void iabStartedFail() {
		
	}

	@Override
    public void purchasedProductsLoaded() {
    	// Once this list is non-empty, LoginTask no longer starts the subscription-check timer.
    	listInventory = subscriptionItemHelper.getPurcahsedItems();
    	System.out.println(listInventory);
    }

	@Override
    public void inventoryLoaded() {
    	
    }

	/**
	 * View.setBackground needs API 16, hence the annotation.
	 */
	@TargetApi(16)
	private void setBackground(View view){
		// The brand feed id comes from FEED_PREFIX plus "_Brand". The view is left unchanged when
		// the path is null, the file does not exist, or the view is missing.
		String configFeedPrefix = application.getString(R.string.FEED_PREFIX);
		String brandFeedId = FeedUtil.name2Id(configFeedPrefix+"_Brand");
    	String path = commonModuleManager.getLoginBackground(brandFeedId);
		if(path != null){
			File image = new File(path);
			if(view != null){
				if(image.exists()){
					Drawable d = Drawable.createFromPath(image.getAbsolutePath());
					view.setBackground(d);
				}
			}
		}	
	}
	
	private void setLoginIcon(){
		
		String configFeedPrefix = application.getString(R.string.FEED_PREFIX);
		String brandFeedId = FeedUtil.name2Id(configFeedPrefix+"_Brand");
		String path = commonModuleManager.getLoginIcon(brandFeedId);
		if(path != null){
			File image = new File(path);
			if(image.exists()){
				// The bitmap is decoded straight from the file path given by the brand feed.
				Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
				imageViewLoginIcon.setImageBitmap(bitmap);
			}
		}
		// Visibility follows STENCIL_HIDE_LOGIN_LOGO, whether or not a brand image was loaded.
		boolean hideLoginLogo = getResources().getBoolean(R.bool.STENCIL_HIDE_LOGIN_LOGO);
	    if(hideLoginLogo){
	    	imageViewLoginIcon.setVisibility(View.GONE);
	    }else{
	    	imageViewLoginIcon.setVisibility(View.VISIBLE);
	    }
	    
	}
	
	// Callbacks for AnonymousSignupOrLoginTask

	@Override
	public void onDialogShow(DialogFragment dialog) {
		// Puts dialogs from the anonymous login task through the same on-top dialog handling the
		// activity uses for its own dialogs.
		showDialogOnTop(dialog);
	}

	@Override
	public void onDialogDismis(DialogFragment dialog) {
		dismissDialogOnTop(dialog);
	}


}
