/*
 * Checks a card verification number against the card number that the PopupEditText supplies
 * through getDependencies. A card that CreditCardUtils reports as Amex needs four characters, and
 * a Visa, Master or Discover card needs three. Both error messages are resolved from resources
 * once, in the constructor.
 */
package com.nordenia.networkbuilder.ui.validators;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

public class CardVerificationNumberValidator implements PopupEditText.PopupEditValidator {

    private String emptyMessage;
    private String invalidMessage;
    
    public CardVerificationNumberValidator(Resources res, int rEmptyId, int rInvalidId) {
        emptyMessage = res.getString(rEmptyId);
        invalidMessage = res.getString(rInvalidId);
    }

    @Override
    public boolean validate(PopupEditText popupEditText, String text) {
        String trimmed = text.trim();
        String cardNumber = popupEditText.getDependencies();
        if (trimmed.length() == 0) {
            popupEditText.setError(emptyMessage);
        } else if (cardNumber != null && cardNumber.length() > 0) {
            // The length is taken from the widget's current, untrimmed text rather than from the
            // trimmed argument.
            int verificationLenght = popupEditText.getText().toString().length();
            if (CreditCardUtils.isAmex(cardNumber)) {
                if (verificationLenght != 4) {
                    popupEditText.setError(invalidMessage);
                    return false;
                }
            } else if (CreditCardUtils.isVisa(cardNumber) ||
                        CreditCardUtils.isMaster(cardNumber) ||
                        CreditCardUtils.isDiscover(cardNumber)) {
                if (verificationLenght != 3) {
                    popupEditText.setError(invalidMessage);
                    return false;
                }
            }

            // A card number that matches none of the four checked brands accepts a code of any
            // non-empty length.
            return true;
        }
        return false;
    }

}
