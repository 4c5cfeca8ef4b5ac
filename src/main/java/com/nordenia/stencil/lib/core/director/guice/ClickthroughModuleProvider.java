/*
 * Guice provider for the clickthrough module manager; each get() returns whatever
 * ClickthroughModuleFactory.getInstance() gives.
 */
package com.nordenia.stencil.lib.core.director.guice;

import com.google.inject.Provider;
import com.nordenia.leaplibrary.clickthrough.api.ClickthroughModuleManager;
import com.nordenia.leaplibrary.clickthrough.impl.ClickthroughModuleFactory;

public class ClickthroughModuleProvider  implements Provider<ClickthroughModuleManager>{

	@Override
	public ClickthroughModuleManager get() {
		return ClickthroughModuleFactory.getInstance();
	}

}
