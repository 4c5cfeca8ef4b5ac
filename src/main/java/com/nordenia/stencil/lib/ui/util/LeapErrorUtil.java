package com.nordenia.stencil.lib.ui.util;

import android.content.Context;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.LocalizedString;
import com.nordenia.stencil.lib.R;

/**
 * Errors of the platform server (domain "LeapCentral"), as thrown or as wrapped by the library.
 */
public class LeapErrorUtil {

	private LeapErrorUtil() {
	}

	/** Whether the exception, or one it wraps, comes from the platform server. */
	public static boolean isErrorFromLeapCentral(LeapException exception) {
		return getLeapCentralException(exception) != null;
	}

	/** The text of the platform server's error: its description, else the text of its code. */
	public static String getErrorFromLeapCentral(Context context, LeapException exception) {
		LeapException central = getLeapCentralException(exception);
		if (central == null) {
			return exception.description;
		}
		if (central.description != null && central.description.length() > 0) {
			return central.description;
		}
		String text = new LocalizedString().valueForCode(central.code, LocalizedString.DOMAIN_LEAP_CENTRAL);
		return text.length() > 0 ? text : context.getString(R.string.stencil__dialog_Error) + " " + central.code;
	}

	private static LeapException getLeapCentralException(LeapException exception) {
		Exception current = exception;
		while (current instanceof LeapException) {
			LeapException leapException = (LeapException) current;
			if (LocalizedString.DOMAIN_LEAP_CENTRAL.equals(leapException.domain)) {
				return leapException;
			}
			current = leapException.exception;
		}
		return null;
	}
}
