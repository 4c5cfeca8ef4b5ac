/*
 * Keeps one stored party record: row and party ids, subscriber, creation time, a state code,
 * names, and its data as JSON text.
 */
package com.nordenia.partyplanning.core.entity;

public class PartyEntity {
    public int rowId;
    public long partyId;
    public String subscriberId;
    public long creationDate;
    public int state; // 0: unsynchronized, 1: synchronized, 2: ready to close, 3: closed
    public String name;
    public String host;
    public String jsonData;
}
