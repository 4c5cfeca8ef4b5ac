/*
 * Carries an error code, a message, and a list of arguments that starts empty.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Error {
    @Expose
    public List<String> Args = new ArrayList<>();
    @Expose
    public String ErrorCode;
    @Expose
    public String Message;
}
