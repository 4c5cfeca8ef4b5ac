/*
 * Guice module that binds TimeZones to TimeZonesImpl as a singleton, so every injection shares one
 * instance.
 */
package com.nordenia.networkbuilder.core.timezones;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class GuiceModule extends AbstractModule {
	@Override
	protected void configure() {
		bind(TimeZones.class).to(TimeZonesImpl.class).in(Scopes.SINGLETON);
	}
}
