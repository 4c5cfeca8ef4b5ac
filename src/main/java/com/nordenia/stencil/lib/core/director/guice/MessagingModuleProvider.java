/*
 * Guice provider for the messaging module manager; each get() returns whatever
 * MessagingModuleFactory.getInstance() gives.
 */
package com.nordenia.stencil.lib.core.director.guice;

import com.google.inject.Provider;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.impl.MessagingModuleFactory;

public class MessagingModuleProvider  implements Provider<MessagingModuleManager>{

	@Override
	public MessagingModuleManager get() {
		return MessagingModuleFactory.getInstance();
	}

}
