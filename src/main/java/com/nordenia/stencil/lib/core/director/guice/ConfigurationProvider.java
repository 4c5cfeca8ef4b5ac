/*
 * Guice provider that builds a new configuration on each get() call, loading the leapconfig.prop
 * properties file through the injected Android Context, which must be injected before get() runs.
 */
package com.nordenia.stencil.lib.core.director.guice;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nordenia.stencil.lib.core.configuration.ConfigurationFromApk;
import com.nordenia.stencil.lib.core.configuration.StencilConfiguration;

public class ConfigurationProvider implements Provider<StencilConfiguration> {
	@Inject private Context context;
	private static final String CONFIGFILE = "leapconfig.prop";
	
	@Override
	public StencilConfiguration get() {
		ConfigurationFromApk config = new ConfigurationFromApk();
		//load the properties file.
		config.load(context,CONFIGFILE);
		return config;
	}

}
