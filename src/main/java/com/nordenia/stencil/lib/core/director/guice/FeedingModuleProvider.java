/*
 * Guice provider for the feeding module manager; each get() returns
 * FeedingModuleFactory.getInstance().
 */
package com.nordenia.stencil.lib.core.director.guice;

import com.google.inject.Provider;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.impl.FeedingModuleFactory;

public class FeedingModuleProvider implements Provider<FeedingModuleManager> {

	@Override
	public FeedingModuleManager get() {
		return FeedingModuleFactory.getInstance();
	}

}
