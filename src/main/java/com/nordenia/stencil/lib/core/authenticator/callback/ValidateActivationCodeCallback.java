/*
 * Reports the outcome of an activation-code validation in one of three forms: a boolean status, a
 * PIN string, or a LeapError.
 */
package com.nordenia.stencil.lib.core.authenticator.callback;

import com.nordenia.leaplibrary.commons.error.LeapError;

public interface ValidateActivationCodeCallback {
    
    void validateActivationCodeSuccessful(boolean status);
    
    void validateActivationCodeSuccessfulWithPin(String pin);

    void validateActivationCodeFailed(LeapError error);
    
}
