package com.nordenia.stencil.lib.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.nordenia.stencil.lib.R;

/**
 * Dialogs shared by the activities.
 */
public class DialogUtil {

	private DialogUtil() {
	}

	/**
	 * A fatal error box: its only button closes the activity. The caller shows it.
	 */
	public static Dialog closeDialog(final Activity activity, String title, String message) {
		return new AlertDialog.Builder(activity, R.style.AlertDialogCustom)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
					}
				})
				.create();
	}
}
