/*
 * Declares an enrollment form contract: set up when its view is created, exchange EnrollPojo data,
 * fill billing and shipping addresses, and report whether terms were accepted.
 */
package com.nordenia.networkbuilder.core.cashcarry;

import android.os.Bundle;
import android.view.View;

import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.entity.Address;

public interface EnrollInfoInterface {
    void onViewCreated (View view, Bundle savedInstanceState);
    EnrollPojo setData(EnrollPojo data);
    EnrollPojo getData();

    void fillBillAddress(Address address);
    void fillShipAddress(Address address);
    boolean acceptTermsAndCondition();


}
