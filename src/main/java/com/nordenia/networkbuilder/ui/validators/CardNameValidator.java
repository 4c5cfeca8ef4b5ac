/*
 * Checks a card name typed into a PopupEditText: the text is trimmed, an empty result sets the
 * empty message as the field error, a name that ValidatorUtils.isValidStringName rejects sets the
 * invalid message, and only a name passing both checks returns true.
 */
package com.nordenia.networkbuilder.ui.validators;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

public class CardNameValidator implements PopupEditText.PopupEditValidator {

  private String emptyMessage;
  private String invalidMessage;

  public CardNameValidator(Resources res, int rEmptyId, int rInvalidId) {
    emptyMessage = res.getString(rEmptyId);
    invalidMessage = res.getString(rInvalidId);
  }

  @Override
  public boolean validate(PopupEditText editText, String text) {
    String trimmed = text.trim();

    if (trimmed.length() == 0) {
      editText.setError(emptyMessage);
    } else if (!ValidatorUtils.isValidStringName(trimmed)) {
      editText.setError(invalidMessage);
    } else {
      return true;
    }
    return false;
  }

}
