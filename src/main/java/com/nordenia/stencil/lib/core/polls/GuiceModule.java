/*
 * Registers PollsServiceImpl as the one shared instance Guice injects wherever PollsService is
 * requested.
 */
package com.nordenia.stencil.lib.core.polls;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class GuiceModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(PollsService.class).to(PollsServiceImpl.class).in(Scopes.SINGLETON);
    }
}
