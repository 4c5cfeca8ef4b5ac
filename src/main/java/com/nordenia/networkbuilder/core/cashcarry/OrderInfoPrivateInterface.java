/*
 * Declares an order form contract like OrderInfoInterface's, adding a call that clears every field
 * and one that turns editing of the fields on or off by its boolean.
 */
package com.nordenia.networkbuilder.core.cashcarry;

import android.os.Bundle;
import android.view.View;

import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;

public interface OrderInfoPrivateInterface {
    void onViewCreated (View view, Bundle savedInstanceState);
    OrderPojo setData(OrderPojo data);
    OrderPojo getData();
    void clearAllField();
    void editableField(boolean enabled);

    void fillBillAddress(Address address);
    void fillConsumer(Consumer consumer);
}
