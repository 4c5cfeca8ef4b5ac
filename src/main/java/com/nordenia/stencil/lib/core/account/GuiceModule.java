/*
 * Binds AccountService to AccountServiceImpl as a singleton, so every injection gets the same
 * instance.
 */
package com.nordenia.stencil.lib.core.account;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class GuiceModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(AccountService.class).to(AccountServiceImpl.class).in(Scopes.SINGLETON);
    }
}
