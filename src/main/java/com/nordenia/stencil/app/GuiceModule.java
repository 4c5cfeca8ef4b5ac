/*
 * Guice bindings: one shared FactoryMenuImpl serves every FactoryMenu request and one
 * DrawerItemClickListenerImpl serves every DrawerItemClickListener request, so their state is
 * shared app-wide.
 */
package com.nordenia.stencil.app;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;

public class GuiceModule extends AbstractModule {
	@Override
	protected void configure() {
		bind(FactoryMenu.class).to(FactoryMenuImpl.class).in(Scopes.SINGLETON);
		bind(DrawerItemClickListener.class).to(DrawerItemClickListenerImpl.class).in(Scopes.SINGLETON);
	}
}
