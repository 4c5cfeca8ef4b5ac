/*
 * Receives the outcome of reading the current user's messages: the message list on success, or a
 * LeapError on failure.
 */
package com.nordenia.stencil.lib.core.authenticator.callback;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVOList;

public interface ReadMessagesToUserCallback {

    void readMessagesToUserSuccessful(MessageForUserVOList messages);

    void readMessagesToUserFailed(LeapError error);
    
}
