package com.nordenia.stencil.lib.core.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to get and properly manage different directories in the stencil application
 */
public class Directories {
    public static final String NORDENIA_DIRECTORY = "NordeNia";
    private static final String CATALOGS_DIRECTORY = "catalogs";
    public static final String TEMPORAL_DIRECTORY = "tmp";
    private static final Logger LOG = LoggerFactory.getLogger(Directories.class);

    /**
     * Create (if not exists) the NordeNia home directory for the given application,
     * and create (if not exists) a .nomedia file inside it, preventing its contents
     * from being visible in external applications
     *
     * @return the File representing the NordeNia directory
     */
    public static File getHomeDirectory(String applicationCode) {
        // This resolves to <external storage>/NordeNia/<applicationCode>; mkdirs also creates the
        // NordeNia parent when it is missing.
        File nordeNiaDir = new File(Environment.getExternalStorageDirectory(), NORDENIA_DIRECTORY+"/"+applicationCode);
        if (!nordeNiaDir.exists()) {
            nordeNiaDir.mkdirs();

        }
        // The .nomedia file is created whenever it is missing, even if the directory already
        // existed.
        File nordeNiaNoMedia = new File(nordeNiaDir, ".nomedia");
        if (!nordeNiaNoMedia.exists()) {
            try {
                nordeNiaNoMedia.createNewFile();
            } catch (IOException e) {
                // A failure is only logged, so the directory is still returned without the marker
                // file.
                LOG.error("getHomeDirectory exception: "+e);
            }
        }

        return nordeNiaDir;
    }

    /**
     * Create (if not exists) the NordeNia home/catalogs/nameCatalog directory
     * for the given application
     *
     * @return the File representing the catalog directory
     */
    public static File getHomeCatalogDirectory(String nameCatalog, String applicationCode) {
        // This resolves to <external storage>/NordeNia/<applicationCode>/catalogs/<nameCatalog>;
        // unlike getHomeDirectory, it creates no .nomedia file.
        File nordeNiaCatalogsDir = new File(Environment.getExternalStorageDirectory(),
                NORDENIA_DIRECTORY + File.separatorChar +
                        applicationCode + File.separatorChar +
                        CATALOGS_DIRECTORY + File.separatorChar +
                        nameCatalog);

        if (!nordeNiaCatalogsDir.exists()) {
            nordeNiaCatalogsDir.mkdirs();

        }
        return nordeNiaCatalogsDir;
    }

}
