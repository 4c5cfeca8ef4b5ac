/*
 * Stateless StencilException subtype with only the implicit no-argument constructor.
 */
package com.nordenia.stencil.lib.core.director;

public class LFDKException extends StencilException {

    private static final long serialVersionUID = 1125788634459246679L;

}
