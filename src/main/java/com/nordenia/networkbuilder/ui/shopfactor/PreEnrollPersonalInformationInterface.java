/*
 * Contract for the form behind the personal-information screen: binding its view, building the
 * pre-enroll request and clearing the fields.
 */
package com.nordenia.networkbuilder.ui.shopfactor;

import android.os.Bundle;
import android.view.View;

import com.nordenia.networkbuilder.core.enroll.entity.PreEnrollRequest;

public interface PreEnrollPersonalInformationInterface {

    public void onViewCreated(View view, Bundle savedInstanceState);

    public PreEnrollRequest getPreEnrollRequest();

    public void clearForm();
}
