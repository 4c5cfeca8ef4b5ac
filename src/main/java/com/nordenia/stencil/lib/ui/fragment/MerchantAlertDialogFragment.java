/*
 * Offers a merchant account in a yes/no alert. Yes swaps the host's current content for a
 * MerchantAccountRequestFragment through MainActivity.replaceFragment; no just dismisses the
 * alert.
 */
package com.nordenia.stencil.lib.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.nordenia.networkbuilder.ui.cashcarry.account.MerchantAccountRequestFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.MainActivity;

/**
 * Offers a user without a merchant account to request one; if accepted, opens the request form.
 */
public class MerchantAlertDialogFragment extends BaseDialogFragment {

	public static MerchantAlertDialogFragment newInstance() {
		return new MerchantAlertDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
				.setTitle(R.string.stencil__merchant_account_request)
				.setMessage(R.string.stencil__merchant_account_question)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The host must be a MainActivity: the cast below throws
						// ClassCastException on yes for any other activity.
						MerchantAccountRequestFragment fragment = new MerchantAccountRequestFragment();
						Bundle args = new Bundle();
						// The request form gets a "from_main" flag of true as its only argument.
						args.putBoolean("from_main", true);
						fragment.setArguments(args);
						((MainActivity) getActivity()).replaceFragment(fragment);
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.create();
	}
}
