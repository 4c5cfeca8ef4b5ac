/*
 * Holds bank account details as three plain strings, all null until assigned.
 */
package com.nordenia.partyplanning.core.entity;

public class BonusAccount {
    public String AccountNumber;
    public String BankName;
    public String NameOnAccount;
}
