/*
 * Wraps any authenticator failure as a DirectorException, so callers can catch it together with
 * other director errors.
 */
package com.nordenia.stencil.lib.core.authenticator;

import com.nordenia.stencil.lib.core.director.DirectorException;

public class AuthenticatorException extends DirectorException {

    private static final long serialVersionUID = -2489489926935046104L;

    public AuthenticatorException(Throwable throwable) {
        super(throwable);
    }
}
