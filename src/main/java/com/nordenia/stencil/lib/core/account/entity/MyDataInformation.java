/*
 * Name-and-email view of an account, filled by MyData.getMyInformation.
 */
package com.nordenia.stencil.lib.core.account.entity;

public class MyDataInformation {

    public String username;
    public String email;
    public String firstName;
    public String lastName;

}
