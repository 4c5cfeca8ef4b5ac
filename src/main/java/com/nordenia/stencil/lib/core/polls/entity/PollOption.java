/*
 * Data holder for one poll option, filled in one call by a static factory.
 */
package com.nordenia.stencil.lib.core.polls.entity;

/**
 * Option of a poll
 */
public class PollOption {
    public String id;
    public String body;
    public int sequence;
    public boolean showTextBox;


     /**
      * Copies all four arguments unchecked into a new instance and returns it.
      */
     public static PollOption create(String id, String body, int sequence, boolean showTextBox){
        PollOption pollOption = new PollOption();
        pollOption.id = id;
        pollOption.body = body;
        pollOption.sequence = sequence;
        pollOption.showTextBox = showTextBox;
        return pollOption;
    }
}
