/*
 * Wraps an underlying cause so account failures propagate as the director's exception type.
 */
package com.nordenia.stencil.lib.core.account;

import com.nordenia.stencil.lib.core.director.DirectorException;

public class AccountException extends DirectorException {

    private static final long serialVersionUID = 1114057549449724414L;

    public AccountException(Throwable cause) {
        super(cause);
    }

}
