package com.nordenia.leaplibrary.virtualtables.impl;

import com.nordenia.leaplibrary.feeding.impl.FeedingModuleFactory;
import com.nordenia.leaplibrary.virtualtables.VirtualTablesModuleManager;

public class VirtualTablesModuleFactory {

    private static VirtualTablesModuleManager instance;

    /**
     * It's the entry point method to obtain the Virtual Tables Module implementation.
     *
     * @return Composed Virtual Tables Module implementation
     */
    public static VirtualTablesModuleManager getInstance() {

        // The manager is built only on the first call, so registration with the feeding module
        // also happens once.
        if (instance == null) {
            instance = new VirtualTablesModuleManagerImpl();
            // registers the virtual tables module as a client of the feeding module
            FeedingModuleFactory.getInstance().registerModule(1);
        }

        return instance;
    }

}
