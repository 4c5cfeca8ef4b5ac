/*
 * Contract for a party-details screen component: read and replace its PartyPojo, fill billing,
 * shipping and host fields, clear fields, switch to offline party mode and toggle editing.
 */
package com.nordenia.partyplanning.core.interfaces;

import android.os.Bundle;
import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.partyplanning.core.entity.Host;
import com.nordenia.partyplanning.core.entity.PartyPojo;

public interface PartyInfoInterface {

    PartyPojo getData();
    void setOfflineParty();
    void fillBillAddress(Address profile);
    void fillShipAddress(Address profile);
    void fillHost(Host host);
    void setData(PartyPojo data);
    void clearFields(boolean isDate);
    void onViewCreated(View view, Bundle savedInstanceState);
    void editableField(boolean isActive);
}
