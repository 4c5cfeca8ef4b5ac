/*
 * Holds an address returned by verification, with name and phone, a Status string, and a Result of
 * type Error carrying any code, message and arguments.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

public class VerifiedAddress {
    @Expose
    public String Address1;
    @Expose
    public String Address2;
    @Expose
    public String Address3;
    @Expose
    public String City;
    @Expose
    public String Country;
    @Expose
    public String County;
    @Expose
    public String FirstName;
    @Expose
    public String LastName;
    @Expose
    public String Phone;
    @Expose
    public Error Result;
    @Expose
    public String State;
    @Expose
    public String Status;
    @Expose
    public String Zip;
}
