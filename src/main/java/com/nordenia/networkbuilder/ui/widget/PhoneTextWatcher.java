/*
 * Reformats a PopupEditText's text after every edit: keeps at most ten digits, drops every other
 * character and puts a dash before the fourth and seventh digits, so typing "5551234567" gives
 * "555-123-4567".
 */
package com.nordenia.networkbuilder.ui.widget;

import android.text.Editable;
import android.text.TextWatcher;

import com.nordenia.stencil.lib.ui.widget.PopupEditText;

/**
 * Keeps a phone field as a ten digits number written 999-999-9999 while the user types it.
 */
public class PhoneTextWatcher implements TextWatcher {

	private static final int MAX_DIGITS = 10;

	private final PopupEditText view;

	public PhoneTextWatcher(PopupEditText view) {
		this.view = view;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		StringBuilder formatted = new StringBuilder();
		int digits = 0;
		// Digits past the tenth are never copied, so longer input is cut off.
		for (int i = 0; i < s.length() && digits < MAX_DIGITS; i++) {
			char c = s.charAt(i);
			if (Character.isDigit(c)) {
				if (digits == 3 || digits == 6) {
					formatted.append('-');
				}
				formatted.append(c);
				digits++;
			}
		}
		// Writing only when the text differs, and with the watcher removed, keeps replace from
		// calling afterTextChanged again in a loop.
		if (!formatted.toString().equals(s.toString())) {
			view.removeTextChangedListener(this);
			s.replace(0, s.length(), formatted);
			view.addTextChangedListener(this);
			// The cursor goes to the end, because the added dashes would shift any earlier
			// position.
			view.setSelection(s.length());
		}
	}
}
