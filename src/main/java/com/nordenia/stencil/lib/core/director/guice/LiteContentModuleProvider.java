/*
 * Guice provider for the lite content module manager; each get() returns whatever
 * LiteContentMModuleFactory.getInstance() gives.
 */
package com.nordenia.stencil.lib.core.director.guice;

import com.google.inject.Provider;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.leaplibrary.litecontent.impl.LiteContentMModuleFactory;

public class LiteContentModuleProvider implements Provider<LiteContentMModuleManager> {

	@Override
	public LiteContentMModuleManager get() {
		return LiteContentMModuleFactory.getInstance();
	}

}
