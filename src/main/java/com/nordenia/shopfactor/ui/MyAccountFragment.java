/*
 * Shows and edits the signed-in user's account. It loads profile data into the form, updates the
 * name and email, changes the PIN, logs out, reconciles, marks all resources and messages as read,
 * opens help and, in cash-and-carry builds, opens a merchant account request. onViewCreated binds
 * the views, sets up listeners and fills the form through loadMyData on the calling thread. Clicks
 * go through onClick; confirmation dialogs send an int code back to onPositiveClick. Longer work
 * runs in AsyncTasks that show a progress dialog, call a service in the background and report the
 * result in a dialog. The myData field is filled by doUpdatePersonalInformation just before
 * UpdatePersonalInformation is executed, and the task reads it.
 */
package com.nordenia.shopfactor.ui;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.ui.cashcarry.account.MerchantAccountRequestFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.account.AccountService;
import com.nordenia.stencil.lib.core.account.entity.MyData;
import com.nordenia.stencil.lib.core.account.entity.MyDataInformation;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.messages.entity.Messages;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.authenticator.HelpActivity;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.LeapErrorUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PinView;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MyAccount Fragment.
 */
public class MyAccountFragment extends BaseFragment
		implements
			View.OnClickListener,
			PinView.OnFullPinListener,
			MyAlertDialogFragment.MyAlertDialogFragmentListener {

	/**
	 * Used only by the PIN and update tasks, to send a log entry when a failure is recognised as
	 * coming from the central server.
	 */
	@Inject
	TTAHelper ttaService;

	private static final Logger LOG = LoggerFactory.getLogger(MyAccountFragment.class);

	/**
	 * Request codes passed to MyAlertDialogFragment.newInstance and matched in onPositiveClick to
	 * tell which confirmation was accepted, so the three values must stay distinct.
	 */
	private static final int ALERT_LOGOUT = 1;

	private static final int ALERT_RECONCILE = 2;

	private static final int ALERT_RESET_BADGES = 3;

	@Inject
	private AccountService myAccountModule;

	@Inject
	private MobileLibraryManager mobileLibraryModule;

	@Inject
	private CommonsService commonsModule;


	
	@Inject
	private ResourcesService resourceService;

	@Inject
	private AuthenticatorService authenticatorModule;

	@Inject
	private MessagesService messagesService;

	@Inject
	private Application application;

	/**
	 * Replaced on every update attempt and read by UpdatePersonalInformation.doInBackground, so it
	 * must be assigned before that task is executed.
	 */
	private MyDataInformation myData;

	private TextView tvVersion;

	private TextView tvLogout;

	private PopupEditText firstNameEdit;

	private PopupEditText lastNameEdit;

	private Space spaceView;

	/**
	 * Read once from a boolean resource; it decides which fields are shown, filled, validated and
	 * watched for changes.
	 */
	private boolean isHideLastName;

	private PopupEditText eMailEdit;

	private PinView pinView;

	private PinView confirmPinView;

	private Button update1Btn;

	private Button resetBtn;

	private Button reconciliateBtn;

	private Button helpBtn;

	private Button countToZeroBtn;

	/**
	 * Looked up only when the cashCarry resource is true and stays null otherwise, which is why
	 * later code checks it for null.
	 */
	private Button requestMerchantAccountBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.stencil__fragment_myaccount_myaccount, container, false);

		return view;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Must be read before loadMyData and the watcher setup below, because both branch on it.
		isHideLastName = getResources().getBoolean(R.bool.HIDE_LASTNAME);

		// --- Components ---
		tvVersion = (TextView) view.findViewById(R.id.stencil__myaccount_version);
		tvLogout = (TextView) view.findViewById(R.id.stencil__myaccount_logout);

		firstNameEdit = (PopupEditText) view.findViewById(R.id.stencil__myaccount_first_name_edit);
		lastNameEdit = (PopupEditText) view.findViewById(R.id.stencil__myaccount_last_name_edit);
		spaceView = (Space) view.findViewById(R.id.stencil__myaccount_space);
		eMailEdit = (PopupEditText) view.findViewById(R.id.stencil__myaccount_email_edit);
		pinView = (PinView) view.findViewById(R.id.stencil__pin);
		confirmPinView = (PinView) view.findViewById(R.id.stencil__confirmpin);

		update1Btn = (Button) view.findViewById(R.id.stencil__myaccount_update1_button);
		resetBtn = (Button) view.findViewById(R.id.stencil__myaccount_reset_button);
		helpBtn = (Button) view.findViewById(R.id.stencil__myaccount_help_button);
		countToZeroBtn = (Button) view.findViewById(R.id.stencil__myaccount_reset_badges_button);
		reconciliateBtn = (Button) view.findViewById(R.id.stencil__myaccount_reconcilite_button);

		String title = getString(R.string.stencil__item_myaccount);
		ActionBarCustomizationUtil.makeActionBar(title, getActivity());

		// Makes the email field non-focusable so it cannot be typed into directly; loadMyData also
		// calls setPoputEditEnabled(false) on it.
		eMailEdit.setFocusable(false);
		eMailEdit.setFocusableInTouchMode(false);
		eMailEdit.clearFocus();

		// listeners
		update1Btn.setOnClickListener(this);
		helpBtn.setOnClickListener(this);
		countToZeroBtn.setOnClickListener(this);
		reconciliateBtn.setOnClickListener(this);
		pinView.setOnFullPinListener(this);
		confirmPinView.setOnFullPinListener(this);
		resetBtn.setOnClickListener(this);

		// --- Set content ---
		if (tvVersion != null) {
			try {
				// The version name comes from this app's own package info; if the lookup fails,
				// the stack trace is printed and the label keeps its layout text.
				String versionStr = getActivity().getPackageManager()
						.getPackageInfo(getActivity().getPackageName(), 0).versionName;
				tvVersion.setText(getString(R.string.stencil__myaccount_version, versionStr));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		// findViewById returns null when the layout has no such view, so the logout listener is
		// set only if the view exists.
		if (tvLogout != null) {
			tvLogout.setOnClickListener(this);
		}

		// Runs before the text watchers are attached at the end of this method, so filling the
		// fields here does not re-run the update button check.
		loadMyData();

		// reconciliation mode
		if (mobileLibraryModule.isConciliationMode()) {
			// Reconciliation cannot be started again while the mobile library already reports
			// conciliation mode.
			reconciliateBtn.setEnabled(false);
		} else {
			reconciliateBtn.setEnabled(true);
		}

		// HIDE LASTNAME
		if (isHideLastName) {
			// View.INVISIBLE; a tablet, but keeps the space
			// View.GONE; not a tablet, no space is kept
			boolean isTablet = getResources().getBoolean(R.bool.isTablet);
			// On a tablet the last-name field is hidden with INVISIBLE and the spacer is shown,
			// which keeps the row's layout; elsewhere GONE removes the field's space entirely.
			if (isTablet) {
				lastNameEdit.setVisibility(View.INVISIBLE);
				spaceView.setVisibility(View.VISIBLE);
			} else {
				lastNameEdit.setVisibility(View.GONE);
			}
		}

		// CASH AND CARRY
		boolean isCashCarry = getResources().getBoolean(R.bool.cashCarry);

		if (isCashCarry) {
			requestMerchantAccountBtn = (Button) view.findViewById(R.id.stencil__myaccount_req_merch_acc_button);
			requestMerchantAccountBtn.setVisibility(View.VISIBLE);
			requestMerchantAccountBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the request form with from_main set to false; the cast assumes the
					// host activity is a MainActivity.
					MerchantAccountRequestFragment sf = new MerchantAccountRequestFragment();

					Bundle args = new Bundle();
					args.putBoolean("from_main", false);
					sf.setArguments(args);
					((MainActivity) getActivity()).addFragment(sf);
				}
			});
		}

		// Once the profile already carries the request extension, the button stays visible but is
		// disabled; the visibility check skips builds where the button was never shown.
		if (existMerchantAccount()) {
			if (requestMerchantAccountBtn != null && requestMerchantAccountBtn.getVisibility() == View.VISIBLE)
				requestMerchantAccountBtn.setEnabled(false);
		}

		// ENABLE OR DISABLE UPDATE BUTTON
		firstNameEdit.addTextChangedListener(personalInformationWatcher);
		if (!isHideLastName) {
			lastNameEdit.addTextChangedListener(personalInformationWatcher);
		}
	}

	/**
	 * Enables the update button from the field state; ValidatorUtils.check returns true when
	 * validation fails, so its result is inverted. With the last name hidden, the first name and
	 * email are checked; otherwise the first and last names are.
	 */
	private void updatePersonalInformationButton() {
		boolean b;
		if (isHideLastName) {
			PopupEditText[] editText = {firstNameEdit, eMailEdit};
			b = ValidatorUtils.check(editText, false);
		} else {
			PopupEditText[] editText = {firstNameEdit, lastNameEdit};
			b = ValidatorUtils.check(editText, false);
		}
		update1Btn.setEnabled(!b); // inverse
	}

	/**
	 * Only onTextChanged is used, so the button state is recomputed on every edit of a watched
	 * field.
	 */
	private TextWatcher personalInformationWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updatePersonalInformationButton();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// not used
		}

		@Override
		public void afterTextChanged(Editable s) {
			// not used
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Loads the profile synchronously and fills the form; with the last name hidden, only the
	 * first name is set.
	 */
	private void loadMyData() {
		LOG.info("loadMyData");

		try {
			MyData response = myAccountModule.getMyData();

			LOG.info("getMyDataSuccessful");

			if (isHideLastName) {
				firstNameEdit.setText(response.firstName);
			} else {
				firstNameEdit.setText(response.firstName);
				lastNameEdit.setText(response.lastName);
			}

			String emailStr = response.email;
			// In firstPartOfEmail mode only the text before the first '@' is shown; if '@' is at
			// index 5, the first five characters are kept, and a value without '@' is shown whole.
			if (application.getString(R.string.LOGIN_FIELD).equals("firstPartOfEmail")) {
				int position = emailStr.indexOf("@");
				if (position != -1) {
					emailStr = emailStr.substring(0, position);
				}
			}

			eMailEdit.setText(emailStr);
			eMailEdit.setPoputEditEnabled(false);

		} catch (LeapException e) {

			LOG.error("getMyDataFailed: {}", e);

			// The error text defaults to the exception description. For the LeapMobileLibrary
			// domain, code 6 is replaced by the username-in-use string, and other central-server
			// errors are translated by LeapErrorUtil.
			String errorMessage = e.description;

			if (e.domain.equals("LeapMobileLibrary")) {
				if (e.code == 6) {
					errorMessage = getString(R.string.stencil__myaccount_usernameinuse);
				} else if (LeapErrorUtil.isErrorFromLeapCentral(e)) {
					errorMessage = LeapErrorUtil.getErrorFromLeapCentral(getActivity(), e);
				}
			}

			DialogFragment newFragment = MyAlertDialogFragment.newInstance(getResources(), errorMessage);
			showDialogOnTop(newFragment);
		}
	}

	/**
	 * Dispatches by comparing the clicked view with the stored references. Logout, badge reset and
	 * reconcile only open a confirmation here, and the real work happens in onPositiveClick.
	 */
	public void onClick(View v) {
		if (v == update1Btn) {
			doUpdatePersonalInformation();

		} else if (v == resetBtn) {
			doResetPin();

		} else if (v == tvLogout) {
			DialogFragment newFragment = MyAlertDialogFragment.newInstance(this, ALERT_LOGOUT, null,
					getString(R.string.stencil__myaccount_logout_dialog), getString(android.R.string.ok),
					getString(android.R.string.cancel));
			showDialogOnTop(newFragment);

		} else if (v == helpBtn) {
			// Help is opened only when the network is reachable; otherwise the no-connection error
			// is shown.
			if (!DeviceConnection.networkReachable()) {
				showError(getString(R.string.LFDK_ERROR__NO_INTERNET_CONNECTION));

			} else {
				Intent help = new Intent(getActivity(), HelpActivity.class);
				this.startActivity(help);
			}

		} else if (v == countToZeroBtn) {
			DialogFragment newFragment = MyAlertDialogFragment.newInstance(this, ALERT_RESET_BADGES,
					getString(R.string.stencil__myaccount_reset_badges_dialog_title),
					getString(R.string.stencil__myaccount_reset_badges_dialog), getString(android.R.string.ok),
					getString(android.R.string.cancel));
			showDialogOnTop(newFragment);
		} else if (v == reconciliateBtn) {
			DialogFragment newFragment = MyAlertDialogFragment.newInstance(this, ALERT_RECONCILE, null,
					getString(R.string.stencil__myaccount_reconcile_dialog), getString(android.R.string.ok),
					getString(android.R.string.cancel));
			showDialogOnTop(newFragment);
		}

	}
	
	/**
	 * Runs the reconciliation on the calling thread, which is the UI thread when reached from
	 * onPositiveClick. On failure a fixed error text is shown instead of the exception details.
	 */
	private void reconciliate(){
		try {
			
			commonsModule.reconciliate();
			
		} catch (LeapException e) {
			DialogFragment newFragment = MyAlertDialogFragment.newInstance(0, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__myaccount_reconcilite_Error), getString(android.R.string.ok), null);

			showDialogOnTop(newFragment);
			
		}
		
	}

	/**
	 * Filling the first PIN moves focus to the confirmation PIN. Filling the confirmation enables
	 * the reset button, which is turned on only here, and hides the keyboard.
	 */
	public void onFullPin(View v, String pin) {
		if (v == pinView) {
			confirmPinView.requestFocus();
		} else if (v == confirmPinView) {
			resetBtn.setEnabled(true);
			resetBtn.requestFocus();
			Utils.hideKeyboard(v);
		}
	}

	/**
	 * Stops with an error dialog if validation fails, then copies the form into a new myData. With
	 * the last name hidden, lastName receives the first-name text as well.
	 */
	private void doUpdatePersonalInformation() {
		// validate
		if (isHideLastName) {
			PopupEditText[] editText = {firstNameEdit};
			boolean b = ValidatorUtils.check(editText, true);
			if (b) {
				showError(getString(R.string.stencil__myaccount_myaccount_errors));
				return;
			}
		} else {
			PopupEditText[] editText = {firstNameEdit, lastNameEdit};
			boolean b = ValidatorUtils.check(editText, true);
			if (b) {
				showError(getString(R.string.stencil__myaccount_myaccount_errors));
				return;
			}
		}

		myData = new MyDataInformation();

		if (isHideLastName) {
			myData.firstName = firstNameEdit.getText().toString();
			myData.lastName = firstNameEdit.getText().toString();
		} else {
			myData.firstName = firstNameEdit.getText().toString();
			myData.lastName = lastNameEdit.getText().toString();
		}

		myData.email = eMailEdit.getText().toString();

		// In firstPartOfEmail mode the field is expected to hold only the part before '@'. Then
		// LOGIN_EMAILSUFIX is appended, so "abc" becomes "abc" followed by the suffix. If the
		// field already contains '@', an error is shown and nothing is sent.
		if (application.getString(R.string.LOGIN_FIELD).equals("firstPartOfEmail")) {
			int position = myData.email.indexOf("@");
			if (position == -1) {

				String emailsuff = application.getString(R.string.LOGIN_EMAILSUFIX);
				myData.email = myData.email.concat(emailsuff);

				new UpdatePersonalInformation().execute();
				return;
			} else {
				DialogFragment newFragment = MyAlertDialogFragment.newInstance(0, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__authenticator_error), getString(android.R.string.ok), null);

				showDialogOnTop(newFragment);

				return;
			}

		}
		// execute if login is the full email
		new UpdatePersonalInformation().execute();
	}

	private void doResetPin() {
		LOG.info("onClickResetPinButton");
		// Both PINs are trimmed and passed in this order, because ResetPinTask reads params[0] as
		// the new value and params[1] as the confirmation.
		new ResetPinTask().execute(pinView.getPin().trim(), confirmPinView.getPin().trim());
	}

	/**
	 * Wraps a message in an error-titled dialog with a single OK button and no callback code.
	 */
	private void showError(String errorMessage) {
		DialogFragment newFragmentError = MyAlertDialogFragment.newInstance(0,
				getString(R.string.stencil__dialog_Error), errorMessage, getString(android.R.string.ok), null);

		showDialogOnTop(newFragmentError);
	}

	// AlertDialog Listener
	@Override
	public void onPositiveClick(int someInfo) {
		// Called with the code given when the dialog was created. The reconcile button is disabled
		// after reconciliate returns, even when that call failed.
		if (someInfo == ALERT_LOGOUT) {
			logout();
		} else if (someInfo == ALERT_RECONCILE) {
			reconciliate();
			reconciliateBtn.setEnabled(false);
		} else if (someInfo == ALERT_RESET_BADGES) {
			new ResetBadgesTask().execute();
		}
	}

	/**
	 * Declining any confirmation only closes the dialog.
	 */
	@Override
	public void onNegativeClick(int someInfo) {
	}

	/**
	 * Logs out through the library's profile service, then opens the login activity named in the
	 * com.nordenia.stencil.LoginClass metadata, falling back to LoginActivity. It finishes the
	 * host activity so this screen is gone. On LeapException the error is only logged and the user
	 * stays on this screen.
	 */
	private void logout() {
		BaseFragmentActivity act = ((BaseFragmentActivity) getActivity());
		try {
			ProfileService profileService = (ProfileServiceImpl) MobileLibraryFactory.getInstance()
					.getProfileService();
			profileService.logout();

			// Open the Login Activity configured in the metadata, or the default one
			Intent activityLogin = BaseFragmentActivity
					.loadActivityFromMetadata(act, "com.nordenia.stencil.LoginClass");
			if (activityLogin == null)
				activityLogin = new Intent(act, LoginActivity.class);
			startActivity(activityLogin);

			getActivity().finish();
		} catch (LeapException e) {
			LOG.error("logout()", e);
		}
	}

	// CASHCARRY

	private final String EXTENSION_REQUEST_MERCHANT_ACCOUNT = "HasBeenRequestedMerchantAccount";

	/**
	 * Reports whether the current profile carries the merchant-request extension. Any
	 * LeapException is swallowed and yields false.
	 */
	private boolean existMerchantAccount() {
		boolean has = false;
		try {
			Profile profile = mobileLibraryModule.getProfileService().getCurrentProfile();
			ExtensionVO extension = authenticatorModule.getExtension(profile,
					EXTENSION_REQUEST_MERCHANT_ACCOUNT);

			if (extension != null)
				has = true;
		} catch (LeapException e) {
		}
		return has;
	}

	// --- Asynctasks ---
	private class ResetPinTask extends AsyncTask<String, Void, Void> {

		/**
		 * Set by onPreExecute and dismissed in onPostExecute, both of which run on the UI thread.
		 */
		private DialogFragment progress;

		/**
		 * Written in doInBackground and read in onPostExecute; null there means the password
		 * change succeeded.
		 */
		private LeapException exception;

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__myaccount_resetpin_updating));
			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(String... params) {
			String newpassword = params[0];
			String confirmpassword = params[1];

			try {
				authenticatorModule.changePassword(newpassword, confirmpassword);
			} catch (LeapException e) {
				exception = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissDialogOnTop(progress);

			if (exception == null) {
				// Success
				DialogFragment newFragment = MyAlertDialogFragment.newInstance(0, getString(R.string.stencil__myaccount_resetpin_title), getString(R.string.stencil__myaccount_resetpin_reset), getString(android.R.string.ok), null);
				showDialogOnTop(newFragment);

			} else {
				// error
				String errorMessage = exception.description;

				if (exception.domain.equals("LeapMobileLibrary")) {
					if (LeapErrorUtil.isErrorFromLeapCentral(exception)) {
						errorMessage = LeapErrorUtil.getErrorFromLeapCentral(getActivity(), exception);
					}
				}

				showError(errorMessage);

				// Central-server errors are also sent to the log service, using the raw
				// description rather than the translated text.
				if (LeapErrorUtil.isErrorFromLeapCentral(exception)) {
					ttaService.sendLog("Error", exception.description, "", "", "", "");
				}
			}

			// Both PIN fields are cleared and focus returns to the first one, whether the change
			// succeeded or failed.
			pinView.clearPin();
			confirmPinView.clearPin();
			pinView.requestFocus();
		}
	}

	private class UpdatePersonalInformation extends AsyncTask<Void, Void, Void> {

		private DialogFragment progress;

		private LeapException exception;

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__myaccount_updating));
			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Sends the myData snapshot that doUpdatePersonalInformation built before
				// executing this task.
				myAccountModule.updateMyInformationData(myData);

				LOG.info("updateMyDataSuccessful");

			} catch (LeapException e) {
				LOG.error("updateMyInformationData", e);
				exception = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			dismissDialogOnTop(progress);

			// Failures are shown with the update-error title, using the same central-error
			// translation and logging as the PIN task.
			if (exception != null) {

				// error
				String errorMessage = exception.description;
				if (exception.domain.equals("LeapMobileLibrary")) {
					if (LeapErrorUtil.isErrorFromLeapCentral(exception)) {
						errorMessage = LeapErrorUtil.getErrorFromLeapCentral(getActivity(), exception);
					}
				}

				DialogFragment newFragment = MyAlertDialogFragment.newInstance(0, getString(R.string.stencil__myaccount_update_error), errorMessage, getString(android.R.string.ok), null);
				showDialogOnTop(newFragment);

				if (LeapErrorUtil.isErrorFromLeapCentral(exception)) {
					ttaService.sendLog("Error", exception.description, "", "", "", "");
				}
			} else {
				DialogFragment newFragment = MyAlertDialogFragment.newInstance(0, getString(R.string.stencil__myaccount_updated_title), getString(R.string.stencil__myaccount_updated), getString(android.R.string.ok), null);
				// After success the update button is disabled; the text watcher re-enables it once
				// a watched field is edited and passes validation.
				showDialogOnTop(newFragment);

				// disable button
				update1Btn.setEnabled(false);

			}
		}
	}

	/**
	 * Marks every resource and message as read.
	 */
	private class ResetBadgesTask extends AsyncTask<Void, Void, Void> {

		private DialogFragment progress;

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__myaccount_reset_badges));
			showDialogOnTop(progress);
		}

		/**
		 * Marks every resource as read in the document, video and combined category lists, then
		 * every message. It sleeps 100 ms after each message, so 20 messages add about two
		 * seconds.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			// RESOURCES
			List<Category> docCategories = resourceService.getCategories(Type.DOCUMENT);
			for (Category category : docCategories) {
				List<Resource> resources = category.getResources();
				for (Resource resource : resources) {
					resourceService.setAsReaded(Type.DOCUMENT, resource.getContent().assetId);
				}

			}

			List<Category> vidCategories = resourceService.getCategories(Type.VIDEO);
			for (Category category : vidCategories) {
				List<Resource> resources = category.getResources();
				for (Resource resource : resources) {
					resourceService.setAsReaded(Type.VIDEO, resource.getContent().assetId);
				}

			}

			List<Category> allCategories = resourceService
					.getCategories(Type.DOCUMENT_AND_VIDEO);
			for (Category category : allCategories) {
				List<Resource> resources = category.getResources();
				for (Resource resource : resources) {
					resourceService.setAsReaded(Type.DOCUMENT_AND_VIDEO, resource.getContent().assetId);
				}

			}

			// MESSAGES

			List<Messages> messages = messagesService.getMessages();

			for (Messages resource : messages) {
				messagesService.setAsReaded(resource.getId());
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissDialogOnTop(progress);

			// Reports success with a single OK button once all items are marked read.
			DialogFragment newFragment = MyAlertDialogFragment.newInstance(null, 0, getString(R.string.stencil__myaccount_reset_badges), getString(R.string.stencil__myaccount_reset_badges_success), getString(android.R.string.ok), null);
			showDialogOnTop(newFragment);
		}
	}
}
