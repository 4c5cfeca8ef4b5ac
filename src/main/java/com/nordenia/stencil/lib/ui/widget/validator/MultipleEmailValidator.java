/*
 * Checks a comma-separated list of addresses in a PopupEditText. It fails with the empty message
 * for blank input, or with the invalid message at the first entry ValidatorUtils rejects.
 */
package com.nordenia.stencil.lib.ui.widget.validator;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

public class MultipleEmailValidator implements PopupEditText.PopupEditValidator {
	
	private String emptyMessage;
	private String invalidMessage;

	public MultipleEmailValidator(Resources res, int rEmptyId, int rInvalidId){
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
		String[] emails = editTextString.split("[,]");
		for (int i=0; i < emails.length; i++) {
			if (!ValidatorUtils.isValidEmail(emails[i].trim())) {
				view.setError(invalidMessage);
				return false;
			}
		}
		return true;
	}
}
