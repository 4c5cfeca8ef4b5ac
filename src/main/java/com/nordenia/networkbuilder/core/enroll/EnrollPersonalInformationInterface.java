/*
 * Contract for an enrollment step that collects personal data. Implementers receive lead or saved
 * enrollment data, copy their input back into a SubmitEnroll or a JSON object, report the sponsor
 * id and fill address fields. Building the JSON may throw LeapException or JSONException.
 */
package com.nordenia.networkbuilder.core.enroll;

import android.view.View;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.enroll.entity.Lead;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;

import org.json.JSONException;
import org.json.JSONObject;

public interface EnrollPersonalInformationInterface {
    void onViewCreated(View v, String text);

    String getSponsorId();

    void setLeadData(Lead lead);

    void setData(SubmitEnroll submitEnroll);

    JSONObject getEnrollJson() throws LeapException, JSONException;

    SubmitEnroll getSubmitEnroll(SubmitEnroll submitEnroll);

    boolean hasValidPassword();

    void fillAddress();

    void fillShipAddress(Address address);

    void fillMailAddress(Address address);
}
