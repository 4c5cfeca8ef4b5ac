/*
 * Binds AuthenticatorService to AuthenticatorServiceImpl as a singleton, so each injector hands
 * out one shared instance.
 */
package com.nordenia.stencil.lib.core.authenticator;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class GuiceModule extends AbstractModule {
    
    @Override
    protected void configure() {
        this.bind(AuthenticatorService.class).to(AuthenticatorServiceImpl.class).in(Scopes.SINGLETON);
    }
}
