/*
 * Guice bindings for the library layer: each library module manager is obtained from its own
 * provider class, while the helper, configuration, director and two infrastructure classes are
 * singletons. DirectorService is a singleton, so every injection shares one module list and one
 * started flag.
 */
package com.nordenia.stencil.lib.core.director;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.clickthrough.api.ClickthroughModuleManager;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.virtualtables.VirtualTablesModuleManager;
import com.nordenia.stencil.lib.core.configuration.StencilConfiguration;
import com.nordenia.stencil.lib.core.director.guice.ClickthroughModuleProvider;
import com.nordenia.stencil.lib.core.director.guice.ConfigurationProvider;
import com.nordenia.stencil.lib.core.director.guice.FeedingModuleProvider;
import com.nordenia.stencil.lib.core.director.guice.LiteContentModuleProvider;
import com.nordenia.stencil.lib.core.director.guice.MessagingModuleProvider;
import com.nordenia.stencil.lib.core.director.guice.MobileLibraryProvider;
import com.nordenia.stencil.lib.core.director.guice.VirtualTableModuleProvider;
import com.nordenia.stencil.lib.core.executor.Executor;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;

public class GuiceModule extends AbstractModule {

    @Override
	protected void configure() {

        // Mobile library engine
	    bind(MobileLibraryManager.class).toProvider(MobileLibraryProvider.class);
	    // These manager bindings have no scope, so Guice asks the provider on every injection; any
	    // sharing depends on the provider itself.
	    bind(FeedingModuleManager.class).toProvider(FeedingModuleProvider.class);
	    bind(MessagingModuleManager.class).toProvider(MessagingModuleProvider.class);
	    bind(LiteContentMModuleManager.class).toProvider(LiteContentModuleProvider.class);
	    bind(VirtualTablesModuleManager.class).toProvider(VirtualTableModuleProvider.class);
	    bind(ClickthroughModuleManager.class).toProvider(ClickthroughModuleProvider.class);

	    // Every TTAHelper injection resolves to one shared TTAHelperImp instance.
	    bind(TTAHelper.class).to(TTAHelperImp.class).in(Scopes.SINGLETON);
	    
	    bind(StencilConfiguration.class).toProvider(ConfigurationProvider.class).in(Scopes.SINGLETON);

        // Interfaces
        bind(DirectorService.class).to(DirectorServiceImpl.class).in(Scopes.SINGLETON);

        // Others
        bind(DatabaseOpenHelper.class).in(Scopes.SINGLETON);
        // Untargeted bindings like this one and the DatabaseOpenHelper one above let Guice
        // construct the concrete class itself, once per injector.
        bind(Executor.class).in(Scopes.SINGLETON);

    }

}
