/*
 * Guice bindings for resources: ResourcesService resolves to one shared ResourcesServiceImpl per
 * injector.
 */
package com.nordenia.stencil.lib.core.resources;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class GuiceModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(ResourcesService.class).to(ResourcesServiceImpl.class).in(Scopes.SINGLETON);
	}

}
