/*
 * Contract for checkout form steps: they exchange state as a CheckOutPojo, fill address and host
 * fields from entity objects, clear or lock their inputs, and expose setBooking.
 */
package com.nordenia.partyplanning.core.checkout;

import android.os.Bundle;
import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.Host;

public interface CheckOutInterface {
    public CheckOutPojo getData();

    public void onViewCreated(View view, Bundle savedInstanceState);

    public void setData(CheckOutPojo pojoCheckOut);

    public void fillShipAddress(Address address);

    public void fillBillAddress(Address address);

    public void clearFields();

    public void fillHost(Host hostObject);

    public void editableField(boolean editable);

    public void setBooking();
}
