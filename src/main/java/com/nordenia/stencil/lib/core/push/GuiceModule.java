/*
 * Guice bindings for push: PushService resolves to one shared PushServiceImpl per injector.
 */
package com.nordenia.stencil.lib.core.push;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class GuiceModule extends AbstractModule{

	@Override
	protected void configure() {
		bind(PushService.class).to(PushServiceImpl.class).in(Scopes.SINGLETON);
	}

}
