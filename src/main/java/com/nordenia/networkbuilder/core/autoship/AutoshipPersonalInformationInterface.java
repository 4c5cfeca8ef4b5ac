/*
 * Declares a view contract that is set up from its created View, filled from an autoship order,
 * and reads and writes a shipping address.
 */
package com.nordenia.networkbuilder.core.autoship;

import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;

public interface AutoshipPersonalInformationInterface {
    void onViewCreated (View view);
    void setData(AutoshipOrder order);
    void fillShipAddress(Address address);
    Address getShippingAddress();
}
