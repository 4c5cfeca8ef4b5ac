/*
 * Describes one booking: its id and name, event date, start and end times, status, and the Host
 * who holds it.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

public class Booking {
    @Expose
    public String BookId;
    @Expose
    public String BookName;
    @Expose
    public String EndTime;
    @Expose
    public String EventDate;
    @Expose
    public Host Host;
    @Expose
    public String StartTime;
    @Expose
    public String Status;

}
