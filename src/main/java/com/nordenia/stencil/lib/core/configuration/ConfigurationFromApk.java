/*
 * Loads a Java properties file from the app's bundled assets and answers key lookups from it, so
 * it can serve as a StencilConfiguration. A caller must run load with a context and an asset name
 * before get returns anything. A missing file or an I/O failure is only logged, which leaves the
 * table as it was and makes every get return null for keys not already present.
 */
package com.nordenia.stencil.lib.core.configuration;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationFromApk extends Properties implements StencilConfiguration {
	private static final long serialVersionUID = 2028104262318355821L;
	private static final Logger LOG = LoggerFactory.getLogger(ConfigurationFromApk.class);

    public void load(Context appContext, String file) {
        Resources resources = appContext.getResources();
        AssetManager assetManager = resources.getAssets();

        try {
            // Only the top level of the assets is listed, so a name that includes a subdirectory
            // is never found and the load is skipped.
            if (!Arrays.asList(assetManager.list("")).contains(file)) {
                LOG.trace("Couldn't find {}", file);

                return;
            }
        } catch (IOException e) {
            LOG.error("Error loading options", e);
            return;
        }

        try {
            InputStream is = assetManager.open(file);
            load(is);
        } catch (IOException e) {
            LOG.error("Error loading properties file " + file, e);
        }
    }

    @Override
    public String get(String key) {
        return getProperty(key);
    }
}
