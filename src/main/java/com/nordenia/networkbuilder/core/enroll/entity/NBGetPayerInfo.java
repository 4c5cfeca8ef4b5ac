/*
 * Holds a payer's member id and names; SerializedName maps each camel-case field to a capitalized
 * JSON key such as MemberId.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NBGetPayerInfo {

    @Expose
    @SerializedName("MemberId")
    public String memberId;
    @Expose
    @SerializedName("FirstName")
    public String firstName;
    @Expose
    @SerializedName("MiddleName")
    public String middleName;
    @Expose
    @SerializedName("LastName")
    public String lastName;
}
