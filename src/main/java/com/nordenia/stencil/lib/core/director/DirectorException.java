/*
 * Cause-wrapping StencilException whose Throwable constructor lets StencilException.translate
 * create it reflectively.
 */
package com.nordenia.stencil.lib.core.director;

public class DirectorException extends StencilException {

    private static final long serialVersionUID = 6718729655410488795L;

    public DirectorException(Throwable cause) {
        super(cause);
    }

}
