/*
 * Shows a card-brand icon at the right end of an EditText as the user types. Only afterTextChanged
 * does any work: it clears the icons for a number CreditCardUtils rejects. Otherwise it picks the
 * first matching brand in the order Visa, Mastercard, Amex, Discover.
 */
package com.nordenia.stencil.lib.ui.widget.validator;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;

public class CreditCardNumberWatcher implements TextWatcher {

	private EditText view;

	public CreditCardNumberWatcher(EditText view) {
		this.view = view;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String cardNumber = s.toString();
		if (!CreditCardUtils.isValidCardNumber(cardNumber)) {
			// Passing 0 for all four positions removes any icon left over from an earlier valid
			// number.
			view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			return;
		}

		// Only the third (right) slot ever gets a drawable. A valid number that matches none of
		// the four brands falls through to clearing the icons.
		if (CreditCardUtils.isVisa(cardNumber))
			view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visa, 0);
		else if (CreditCardUtils.isMaster(cardNumber))
			view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_mastercard, 0);
		else if (CreditCardUtils.isAmex(cardNumber))
			view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_amex, 0);
		else if (CreditCardUtils.isDiscover(cardNumber))
			view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_discover, 0);
		else
			view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}
}
