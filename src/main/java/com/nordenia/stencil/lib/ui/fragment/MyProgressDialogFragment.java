/*
 * Shows an indeterminate progress dialog whose message is kept in the fragment arguments, so the
 * message survives the fragment being recreated. The user can't cancel it with back or a touch
 * outside.
 */
package com.nordenia.stencil.lib.ui.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * A progress dialog that the user can't cancel; its owner dismisses it when the work is done.
 */
public class MyProgressDialogFragment extends BaseDialogFragment {

	private static final String ARG_MESSAGE = "message";

	public static MyProgressDialogFragment newInstance(String message) {
		MyProgressDialogFragment fragment = new MyProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_MESSAGE, message);
		fragment.setArguments(args);
		fragment.setCancelable(false);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getArguments().getString(ARG_MESSAGE));
		// No progress value is ever set, so the dialog shows a spinning indicator and no
		// percentage.
		dialog.setIndeterminate(true);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
