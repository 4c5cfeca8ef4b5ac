/*
 * Guice provider for the mobile library manager; each get() returns
 * MobileLibraryFactory.getInstance().
 */
package com.nordenia.stencil.lib.core.director.guice;

import com.google.inject.Provider;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;

public class MobileLibraryProvider implements Provider<MobileLibraryManager> {

	@Override
	public MobileLibraryManager get() {
		return MobileLibraryFactory.getInstance();
	}

}
