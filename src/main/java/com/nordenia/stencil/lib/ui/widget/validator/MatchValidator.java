/*
 * Checks that a PopupEditText holds the same text as another EditText, as for a confirmation
 * field. Blank input gets the empty message, and any difference gets the mismatch message.
 */
package com.nordenia.stencil.lib.ui.widget.validator;

import android.content.res.Resources;
import android.widget.EditText;

import com.nordenia.stencil.lib.ui.widget.PopupEditText;

public class MatchValidator implements PopupEditText.PopupEditValidator {
	
	private EditText compareView;
	private String messageNotMatch;
	private String messageEmpty;

	public MatchValidator(Resources res, EditText v, int rEmptyId, int rNotMatchId) {
		compareView = v;
		messageEmpty = res.getString(rEmptyId);
		messageNotMatch = res.getString(rNotMatchId);
	}

	@Override
	public boolean validate(PopupEditText view, String editTextString) {
		if (editTextString.trim().length() == 0) {
			view.setError(messageEmpty);
			return false;
		}

		// The other field is read on each call, not at construction. The comparison is exact and
		// untrimmed, so "abc " does not match "abc".
		String text = compareView.getText().toString();
		if (!text.equals(editTextString)) {
			view.setError(messageNotMatch);
			return false;
		}
		return true;
	}
}
