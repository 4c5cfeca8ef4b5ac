/*
 * Data holder for an answer: an id and its text.
 */
package com.nordenia.stencil.lib.core.polls.entity;

/**
 * Answer given for a poll option
 */
public class PollOptionAnswer {
    public String id;
    public String body;


     /**
      * The menuOptionId argument lands unchanged in the id field; no checks are made.
      */
     public static PollOptionAnswer create(String menuOptionId, String body){
        PollOptionAnswer pollOptionAnswer = new PollOptionAnswer();
        pollOptionAnswer.id = menuOptionId;
        pollOptionAnswer.body = body;
        return pollOptionAnswer;
    }
}
