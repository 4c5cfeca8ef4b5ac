/*
 * Checks a card number field. Trimmed text that is empty gets the empty message, and text shorter
 * than 15 characters or failing CreditCardUtils.isValidCardNumber gets the invalid message. Only a
 * number passing every check returns true.
 */
package com.nordenia.networkbuilder.ui.validators;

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
    public boolean validate(PopupEditText editText, String text) {
        String number = text.trim();
        
        if (number.length() == 0) {
            editText.setError(messageEmpty);
        } else if (number.length() < 15) {
            editText.setError(messageInvalid);
        } else if (!CreditCardUtils.isValidCardNumber(number)) {
            editText.setError(messageInvalid);
        } else {
            return true;
        }
        return false;
    }

}
