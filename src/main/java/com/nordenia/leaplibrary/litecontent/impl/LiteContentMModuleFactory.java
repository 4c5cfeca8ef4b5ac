package com.nordenia.leaplibrary.litecontent.impl;

import com.nordenia.leaplibrary.feeding.impl.FeedingModuleFactory;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;

public class LiteContentMModuleFactory {

    private static LiteContentMModuleManager instance;

    /**
     * It's the entry point method to obtain the Lite Content Management Module implementation.
     *
     * @return Composed Lite Content Management Module implementation
     */
    public static LiteContentMModuleManager getInstance() {

        if (instance == null) {
            instance = new LiteContentMModuleManagerImpl();
            // registers the lite content module as a client of the feeding module
            FeedingModuleFactory.getInstance().registerModule(0);
        }

        return instance;
    }

}
