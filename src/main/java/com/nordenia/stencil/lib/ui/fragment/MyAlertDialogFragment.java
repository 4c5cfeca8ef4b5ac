package com.nordenia.stencil.lib.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.nordenia.stencil.lib.R;

/**
 * A simple alert with a title, a message and one or two buttons. The clicks are sent, with the
 * alert's id, to the target fragment when there is one, else to the activity, when they implement
 * {@link MyAlertDialogFragmentListener}.
 */
public class MyAlertDialogFragment extends BaseDialogFragment {

	private static final String ARG_ID = "id";
	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_POSITIVE = "positive";
	private static final String ARG_NEGATIVE = "negative";

	public interface MyAlertDialogFragmentListener {
		void onPositiveClick(int id);

		void onNegativeClick(int id);
	}

	/**
	 * @param id identifies the alert in the listener's callbacks
	 * @param title the title, or null for none
	 * @param message the message
	 * @param positive the text of the positive button
	 * @param negative the text of the negative button, or null for a single button
	 */
	public static MyAlertDialogFragment newInstance(int id, String title, String message, String positive, String negative) {
		MyAlertDialogFragment fragment = new MyAlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_ID, id);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		args.putString(ARG_POSITIVE, positive);
		args.putString(ARG_NEGATIVE, negative);
		fragment.setArguments(args);
		fragment.setCancelable(false);
		return fragment;
	}

	/**
	 * As {@link #newInstance(int, String, String, String, String)}, the clicks going to the given fragment.
	 */
	public static MyAlertDialogFragment newInstance(Fragment target, int id, String title, String message, String positive,
			String negative) {
		MyAlertDialogFragment fragment = newInstance(id, title, message, positive, negative);
		if (target != null) {
			fragment.setTargetFragment(target, 0);
		}
		return fragment;
	}

	/**
	 * An error alert with the given message and an OK button.
	 */
	public static MyAlertDialogFragment newInstance(Resources res, String message) {
		return newInstance(0, res.getString(R.string.stencil__dialog_Error), message, res.getString(android.R.string.ok), null);
	}

	/**
	 * As {@link #newInstance(Resources, String)}, the click going to the given fragment.
	 */
	public static MyAlertDialogFragment newInstance(Fragment target, Resources res, String message) {
		return newInstance(target, 0, res.getString(R.string.stencil__dialog_Error), message, res.getString(android.R.string.ok),
				null);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final int id = args.getInt(ARG_ID);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
		builder.setTitle(args.getString(ARG_TITLE));
		builder.setMessage(args.getString(ARG_MESSAGE));
		builder.setPositiveButton(args.getString(ARG_POSITIVE), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyAlertDialogFragmentListener listener = getListener();
				if (listener != null) {
					listener.onPositiveClick(id);
				}
			}
		});
		if (args.getString(ARG_NEGATIVE) != null) {
			builder.setNegativeButton(args.getString(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MyAlertDialogFragmentListener listener = getListener();
					if (listener != null) {
						listener.onNegativeClick(id);
					}
				}
			});
		}
		return builder.create();
	}

	private MyAlertDialogFragmentListener getListener() {
		Object receiver = getTargetFragment() != null ? getTargetFragment() : getActivity();
		return receiver instanceof MyAlertDialogFragmentListener ? (MyAlertDialogFragmentListener) receiver : null;
	}
}
