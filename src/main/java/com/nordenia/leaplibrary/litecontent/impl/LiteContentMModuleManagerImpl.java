/*
 * Lite content module manager whose lifecycle, event and query hooks do nothing: it creates no
 * tables, answers every query with null and returns the feeding module's instance as its module.
 * Its only state is a LiteContentMService created on the first request and reused after that.
 */
package com.nordenia.leaplibrary.litecontent.impl;

import android.content.Context;

import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate;
import com.nordenia.leaplibrary.feeding.impl.FeedingModuleFactory;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMService;

import java.util.Hashtable;

class LiteContentMModuleManagerImpl implements LiteContentMModuleManager {
	private LiteContentMService liteContentMService;

    @Override
    public void startup(Context ctx,
                        Hashtable<String, String> config,
                        JSONRPCClient jsonRpcClient,
                        ModuleManagerDelegate moduleManagerDelegate) {
    }

    @Override
    public void dependencyInjection(Object object) {
    }

    @Override
    public void shutdown(ModuleManagerDelegate moduleManagerDelegate) {
    }

    /**
     * Returns null rather than an empty array, so a caller that iterates the result has to handle
     * null; getDBTableUpdate behaves the same.
     */
    @Override
    public String[] getDBTableCreate() {
        return null;
    }

    @Override
    public String[] getDBTableUpdate() {
        return null;
    }

    /**
     * Returns the feeding module singleton, not this manager.
     */
    @Override
    public Module getModule() {
        return FeedingModuleFactory.getInstance();
    }

    /**
     * Returns null whatever the query string and parameter.
     */
    @Override
    public Object handleQuery(String query, Object param) {
        return null;
    }

    @Override
    public void handleEvent(String event, Object param) {
    }

    @Override
    public LiteContentMService getLiteContentMService() {
		// Created on the first call; later calls return the same service object.
		if (liteContentMService == null) {
			liteContentMService = new LiteContentMServiceImpl();
		}
		return liteContentMService;
	}
}
