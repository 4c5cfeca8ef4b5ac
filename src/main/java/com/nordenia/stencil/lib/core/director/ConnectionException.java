/*
 * Stateless StencilException subtype produced when StencilException translates one specific
 * library error.
 */
package com.nordenia.stencil.lib.core.director;

public class ConnectionException extends StencilException {

    private static final long serialVersionUID = 3389609753173885313L;

}
