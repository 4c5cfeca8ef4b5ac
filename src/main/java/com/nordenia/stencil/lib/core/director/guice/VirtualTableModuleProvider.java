/*
 * Guice provider for the virtual tables module manager; each get() returns whatever
 * VirtualTablesModuleFactory.getInstance() gives.
 */
package com.nordenia.stencil.lib.core.director.guice;

import com.google.inject.Provider;
import com.nordenia.leaplibrary.virtualtables.VirtualTablesModuleManager;
import com.nordenia.leaplibrary.virtualtables.impl.VirtualTablesModuleFactory;

public class VirtualTableModuleProvider implements Provider<VirtualTablesModuleManager> {

	@Override
	public VirtualTablesModuleManager get() {
		
		return VirtualTablesModuleFactory.getInstance();
	}

}
