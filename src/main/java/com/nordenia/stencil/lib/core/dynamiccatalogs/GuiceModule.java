/*
 * Binds DynamicCatalogService to DynamicCatalogServiceImpl in singleton scope, so every injection
 * shares one instance.
 */
package com.nordenia.stencil.lib.core.dynamiccatalogs;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class GuiceModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(DynamicCatalogService.class).to(DynamicCatalogServiceImpl.class).in(Scopes.SINGLETON);
	}

}
