/*
 * Base for checkout fragments: public fields carry JSON data and flags for validation, address
 * checks and editability, and validateInfo does nothing here, so isValidInfo keeps whatever value
 * it was given.
 */
package com.nordenia.partyplanning.core.checkout;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.nordenia.stencil.lib.ui.fragment.BaseFragment;

public class BaseFragmentCheckOut extends BaseFragment {

    public String jsonData = "";

    public boolean isValidInfo = false;

    public boolean needAddressValidation = false;

    public boolean isEditableOrder = true;

    public boolean isValidInfo() {
        return isValidInfo;
    }

    public void validateInfo() {
    }

    public String getJsonData() {
        return jsonData;
    }

    /**
     * Does nothing when the fragment has no view yet, since the window token comes from that view.
     */
    public void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getView() != null) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }
}
