/*
 * Requires a PopupEditText field to hold something other than whitespace. When it does not, it
 * shows the message resolved from the given resource id and returns false.
 */
package com.nordenia.stencil.lib.ui.widget.validator;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.widget.PopupEditText;

public class EmptyValidator implements PopupEditText.PopupEditValidator {
	
	private String message;

	public EmptyValidator(Resources res, int rId){
		message = res.getString(rId);
	}
	
	@Override
	public boolean validate(PopupEditText view, String editTextString) {
		String text = editTextString.trim();
		if (text.length() == 0) {
			view.setError(message);
			return false;
		}
		return true;
	}
}
