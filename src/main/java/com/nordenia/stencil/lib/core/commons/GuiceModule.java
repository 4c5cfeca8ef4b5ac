/*
 * Binds CommonsService to CommonsServiceImpl as a singleton, so every injection shares one
 * instance with its caches.
 */
package com.nordenia.stencil.lib.core.commons;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

/**
 * 
 * Guice module definition
 *
 */
public class GuiceModule extends AbstractModule  {
    
   @Override
   protected void configure() {
       bind(CommonsService.class).to(CommonsServiceImpl.class).in(Scopes.SINGLETON);
   }
}
