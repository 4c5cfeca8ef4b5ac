/*
 * Plain data holder for one poll: public, mutable fields, plus a static factory that fills every
 * field from its arguments in one call.
 */
package com.nordenia.stencil.lib.core.polls.entity;

import java.util.List;

/**
 * Poll class
 */
public class Poll {
    public String id;
    public String body;
    public String assetId;
    public long expiresAt;
    public int multipleChoice;
    public long publishedAt;
    public long startAt;
    public String subject;
    public long updatedAt;

    public List<PollOption> pollOptions;


    /**
     * Assigns the arguments without any checks, so nulls pass through, and keeps the caller's list
     * reference itself, so later changes to that list show in pollOptions.
     */
    public static Poll create(String id, String body, String assetId, long expiresAt, int multipleChoice,
                                   long publishedAt, long startAt, String subject, long updatedAt, List<PollOption> pollOptions){
        Poll poll = new Poll();
        poll.id = id;
        poll.body = body;
        poll.assetId = assetId;
        poll.expiresAt = expiresAt;
        poll.multipleChoice = multipleChoice;
        poll.publishedAt = publishedAt;
        poll.startAt = startAt;
        poll.subject = subject;
        poll.updatedAt = updatedAt;
        poll.pollOptions = pollOptions;
        return poll;
    }
}
