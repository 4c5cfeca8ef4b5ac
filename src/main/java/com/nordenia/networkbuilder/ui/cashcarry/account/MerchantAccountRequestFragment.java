/*
 * Lets the user send a merchant-account request. The injected MerchantAccountInterface owns the
 * form: it sets it up from the view and arguments, supplies the data to send and clears it. Send
 * posts that data under "CCRequestMerchantAccount" once check(true) passes. On a successful reply
 * the fields are cleared and a background task writes a profile extension marking the request; the
 * confirmation appears only if that write succeeds. Cancel and the confirmation's OK leave the
 * screen the same way, chosen by the "from_main" argument and whether the user is anonymous.
 */
package com.nordenia.networkbuilder.ui.cashcarry.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.cashcarry.MerchantAccountInterface;
import com.nordenia.networkbuilder.core.common.entity.Response;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.shopfactor.vcatalogs.VerticalCatalogsFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.catalogs.CatalogsFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

public class MerchantAccountRequestFragment extends BaseFragment implements TaskListener {

	@Inject private MerchantAccountInterface merchantAccountInterface;
	@Inject private MobileLibraryManager mobileLibraryManager;
	@Inject private AuthenticatorService authenticatorModule;
	/**
	 * Extension name written to the current profile, with type "String" and value "true", once a
	 * request succeeds.
	 */
	private static final String EXTENSION_REQUEST_MERCHANT_ACCOUNT = "HasBeenRequestedMerchantAccount";
	/**
	 * False means leaving pops the back stack; true means it replaces the screen with a catalog
	 * fragment.
	 */
	private boolean isFromMain;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cashcarry__fragment_merchant_account_request,
				container, false);
	}

	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Needs non-null arguments; a missing "from_main" key reads as false, so leaving then pops
		// the back stack.
		isFromMain = getArguments().getBoolean("from_main");

		String title = getString(R.string.stencil__merchant_account_request);
		ActionBarCustomizationUtil.makeActionBar(title,
				getString(R.string.stencil__merchant_send),
				0,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The request is sent only when check(true) returns true.
						if(check(true)) {
							MessengerTask.execute(getActivity(),
									MerchantAccountRequestFragment.this,
									getMerchantJson(),
									"CCRequestMerchantAccount");
						}
					}
				},
				getString(R.string.stencil__cancel),
				0,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(!isFromMain) {
							getFragmentManager().popBackStack();
						} else {
							boolean isAnonymous = isAnonymous(getActivity());

							// Anonymous users get VerticalCatalogsFragment and others get
							// CatalogsFragment, both built with the activity's tablet flag.
							if (isAnonymous) {
								VerticalCatalogsFragment catalogFragment = VerticalCatalogsFragment.createNewInstance(((MainActivity) getActivity())
										.isTablet());
								((MainActivity) getActivity()).replaceFragment(catalogFragment);
							} else {
								CatalogsFragment catalogFragment = CatalogsFragment.createNewInstance(((MainActivity) getActivity())
										.isTablet());
								((MainActivity) getActivity()).replaceFragment(catalogFragment);
							}

						}
					}
				},
				getActivity());

		merchantAccountInterface.onViewCreated(view, getArguments());
	}

	/**
	 * Serializes whatever getData returns at the moment Send is pressed.
	 */
	public String getMerchantJson() {
		return gson.toJson(merchantAccountInterface.getData());
	}


	@Override
	public void onDialogShow(DialogFragment dialog) {
		showDialogOnTop(dialog);
	}

	@Override
	public void onDialogDismis(DialogFragment dialog) {
		dismissDialogOnTop(dialog);
	}

	@Override
	public void onResponse(String messageType, String msg) {

		// Logs only the reply length, never its body.
		Log.v(messageType, "length=" + (msg == null ? 0 : msg.length()));
		Response response = gson.fromJson(msg, Response.class);
		// Success needs a ResponseStatus whose ErrorCode is null or "". With no ResponseStatus the
		// alert falls back to the generic error string.
		if(response.ResponseStatus != null && (response.ResponseStatus.ErrorCode == null
				|| response.ResponseStatus.ErrorCode.equals(""))) {
			// Fields are cleared before the profile update runs, so they stay cleared even if that
			// update fails.
			merchantAccountInterface.clearFields();
			new ProcessPaymentTask().execute();
		} else {
			new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
					.setMessage(response.ResponseStatus != null ? response.ResponseStatus.Message : getString(R.string.stencil__dialog_Error))
					.setPositiveButton(getString(android.R.string.ok), null)
					.show();
		}

	}

	@Override
	public void onError(String messageType, Exception e) {

	}


	/**
	 * For WSHMainActivity the activity answers. Otherwise a profile with a non-null anonymousId
	 * counts as anonymous, and a LeapException leaves the result false.
	 */
	private boolean isAnonymous(Context ctx) {
		boolean isAnonymous = false;
		if (ctx instanceof WSHMainActivity) {
			isAnonymous = ((WSHMainActivity)ctx).isAnonymous();
		} else if (ctx instanceof WSHMainActivity) {
			isAnonymous = false;
		} else {
			try {
				Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
				isAnonymous = profile.anonymousId != null ? true : false;
			} catch (LeapException e) {
				e.printStackTrace();
			}
		}
		return isAnonymous;
	}

	private final static int ALERT_SEND = 1;

	// Marks the current profile as having requested a merchant account
	private class ProcessPaymentTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Reset in onPreExecute, set in doInBackground and read back on the main thread in
		 * onPostExecute.
		 */
		private Exception exception;

		protected void onPreExecute() {
			exception = null;
		}

		protected Void doInBackground(Void... params) {
			try {
				Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
				// The value returned as ExtensionVO is cast to Extension so the profile can store
				// it.
				ExtensionVO requestMerchantAccountExtension = authenticatorModule.createExtension(EXTENSION_REQUEST_MERCHANT_ACCOUNT, "String", "true");
				profile.writeExtension((Extension)requestMerchantAccountExtension);
				// Cast to ProfileServiceImpl to reach updateProfile, which saves the profile with
				// the new extension.
				ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
				profileService.updateProfile(profile);
			} catch (LeapException ex) {
				exception = ex;
			}

			return null;
		}

		protected void onPostExecute(Void param) {
			// On failure no dialog appears and the user stays on this screen.
			if (exception == null) {
				showDialog();
			}
		}
	}

	private void showDialog() {
		// The dialog is not cancelable, so only OK closes it, and OK also leaves the screen.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);


		alertDialogBuilder.setMessage(getString(R.string.stencil__merchant_request_send)).
				setCancelable(false).
				setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						if(!isFromMain) {
							getFragmentManager().popBackStack();
						} else {
							boolean isAnonymous = isAnonymous(getActivity());

							if (isAnonymous) {
								VerticalCatalogsFragment catalogFragment = VerticalCatalogsFragment.createNewInstance(((MainActivity) getActivity())
										.isTablet());
								((MainActivity) getActivity()).replaceFragment(catalogFragment);
							} else {
								CatalogsFragment catalogFragment = CatalogsFragment.createNewInstance(((MainActivity) getActivity())
										.isTablet());
								((MainActivity) getActivity()).replaceFragment(catalogFragment);
							}

						}
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
