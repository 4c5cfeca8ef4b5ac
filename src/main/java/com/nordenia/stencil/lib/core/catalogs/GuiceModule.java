/*
 * Binds CatalogsService to CatalogsServiceImpl as a singleton, so each injector hands out one
 * shared instance.
 */
package com.nordenia.stencil.lib.core.catalogs;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class GuiceModule extends AbstractModule {
    
    @Override
    protected void configure() {
        this.bind(CatalogsService.class).to(CatalogsServiceImpl.class).in(Scopes.SINGLETON);
    }

}
