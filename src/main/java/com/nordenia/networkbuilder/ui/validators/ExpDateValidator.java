/*
 * Checks an expiry date field. Empty trimmed text gets the empty message. Text that is not exactly
 * seven characters long, or that has no dash at index 2 (as in "MM-YYYY"), gets the invalid
 * message. Only the month and year layout is checked, not whether the values make sense.
 */
package com.nordenia.networkbuilder.ui.validators;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.widget.PopupEditText;

public class ExpDateValidator implements PopupEditText.PopupEditValidator {

  private String emptyMessage;
  private String invalidMessage;

  public ExpDateValidator(Resources res, int rEmptyId, int rInvalidId) {
    emptyMessage = res.getString(rEmptyId);
    invalidMessage = res.getString(rInvalidId);
  }

  @Override
  public boolean validate(PopupEditText editText, String text) {
    String trimmed = text.trim();

    if (trimmed.length() == 0) {
      // no data in the edittext
      editText.setError(emptyMessage);
    } else if (trimmed.length() != 7 || trimmed.indexOf("-") != 2) {
      // invalid date format
      editText.setError(invalidMessage);
    } else {
      return true;
    }
    return false;
  }

}
