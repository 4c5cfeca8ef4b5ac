/*
 * Declares the polls operations: fetching a Poll, and submitting chosen options with their answers
 * for a boolean result.
 */
package com.nordenia.stencil.lib.core.polls;

import com.nordenia.stencil.lib.core.polls.entity.Poll;
import com.nordenia.stencil.lib.core.polls.entity.PollOptionAnswer;

import java.util.List;

public interface PollsService {
    Poll findPolls();

    boolean answerPoll(Poll poll, List<String> selectedOptions, List<PollOptionAnswer> selectedOptionAnswers);
}
