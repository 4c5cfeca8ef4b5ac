/*
 * Checks an SSN field for PopupEditText by length alone. Blank input gets the empty message, and
 * trimmed text that is not exactly nine characters long gets the invalid message.
 */
package com.nordenia.stencil.lib.ui.widget.validator;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.widget.PopupEditText;

public class SSNValidator implements PopupEditText.PopupEditValidator {
	
	private String emptyMessage;
	private String invalidMessage;

	public SSNValidator(Resources res, int rEmptyId, int rInvalidId){
		emptyMessage = res.getString(rEmptyId);
		invalidMessage = res.getString(rInvalidId);
	}
	
	@Override
	public boolean validate(PopupEditText view, String editTextString) {
		String text = editTextString.trim();
		if (text.length() == 0) {
			view.setError(emptyMessage);
			return false;
		}
		
		// Only the length is tested, so "123456789" passes and "123-45-6789", with eleven
		// characters, fails.
		if (text.length() != 9) {
			view.setError(invalidMessage);
			return false;
		}
		return true;
	}
}
