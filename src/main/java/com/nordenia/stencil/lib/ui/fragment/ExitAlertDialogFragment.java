/*
 * Asks in a yes/no alert whether to close the application. Yes starts SplashActivity with its
 * CLEAR_STACK_AND_CLOSE_APP action, so the splash screen does the closing; no just dismisses the
 * alert.
 */
package com.nordenia.stencil.lib.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.SplashActivity;

/**
 * Asks whether to close the application; if so, clears the task and closes it through the splash.
 */
public class ExitAlertDialogFragment extends BaseDialogFragment {

	public static ExitAlertDialogFragment newInstance() {
		return new ExitAlertDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
				.setMessage(R.string.stencil__exit_message)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(getActivity(), SplashActivity.class);
						intent.setAction(SplashActivity.CLEAR_STACK_AND_CLOSE_APP);
						// NEW_TASK together with CLEAR_TASK finishes every activity of the current
						// task before the splash starts, so the splash is left alone in its task
						// when it closes.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.create();
	}
}
