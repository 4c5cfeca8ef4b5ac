/*
 * Declares a merchant account form that is set up from its view, can clear its fields and returns
 * its MerchantPojo.
 */
package com.nordenia.networkbuilder.core.cashcarry;

import android.os.Bundle;
import android.view.View;

import com.nordenia.networkbuilder.core.cashcarry.entity.MerchantPojo;

public interface MerchantAccountInterface {
    void onViewCreated (View view, Bundle savedInstanceState);
    void clearFields();
    MerchantPojo getData();
}
