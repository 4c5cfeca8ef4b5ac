/*
 * Checks a card-number field for PopupEditText. Blank input gets the empty message, and input that
 * CreditCardUtils rejects gets the invalid message. Both messages are resolved once from resource
 * ids.
 */
package com.nordenia.stencil.lib.ui.widget.validator;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

public class CreditCardNumberValidator implements PopupEditText.PopupEditValidator {

	private String messageEmpty;
	private String messageInvalid;

	public CreditCardNumberValidator(Resources res, int rEmptyId, int rInvalidId) {
		messageEmpty = res.getString(rEmptyId);
		messageInvalid = res.getString(rInvalidId);
	}

	@Override
	public boolean validate(PopupEditText view, String editTextString) {
		String text = editTextString.trim();
		// Whitespace-only input counts as empty, so "   " reports the empty message rather than
		// the invalid one.
		if (text.length() == 0) {
			view.setError(messageEmpty);
			return false;
		}

		if (!CreditCardUtils.isValidCardNumber(editTextString)) {
			view.setError(messageInvalid);
			return false;
		}

		return true;
	}
}
