/*
 * Carries an autoship placement: the order, consumer, custom data, warning, response status and
 * payment, as public @Expose fields read and written directly.
 */
package com.nordenia.networkbuilder.core.autoship.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.CustomData;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.common.entity.Warning;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;

import java.util.ArrayList;
import java.util.List;

public class NBPlaceAutoship {

    @Expose
    public AutoshipOrder AutoshipOrder;
    @Expose
    public Consumer Consumer;
    /**
     * Initialised empty, so code iterating it finds no entries instead of null unless null is
     * assigned.
     */
    @Expose
    public List<CustomData> CustomData = new ArrayList<CustomData>();
    @Expose
    public Warning Warning;
    @Expose
    public ResponseStatus ResponseStatus;
    @Expose
    public Payment Payment;
}
