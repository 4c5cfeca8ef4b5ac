/*
 * Guice module that makes MessagesServiceImpl the one shared instance injected wherever
 * MessagesService is requested.
 */
package com.nordenia.stencil.lib.core.messages;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class GuiceModule extends AbstractModule {

	@Override
	protected void configure() {

		bind(MessagesService.class).to(MessagesServiceImpl.class).in(
				Scopes.SINGLETON);
	}

}
