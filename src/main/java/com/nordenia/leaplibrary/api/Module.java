package com.nordenia.leaplibrary.api;

import android.content.Context;

import com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;

import java.util.Hashtable;

/**
 * A module of the library: it is started and shut down by the
 * MobileLibraryManager and receives its events and queries.
 */
public interface Module {

	void startup(Context ctx, Hashtable<String, String> params, JSONRPCClient jsonRPCClient,
			ModuleManagerDelegate delegate);

	void shutdown(ModuleManagerDelegate delegate);

	/**
	 * @param dependencies a Hashtable&lt;String, Object&gt; holding the shared "proxy"
	 */
	void dependencyInjection(Object dependencies);

	Object handleQuery(String query, Object param);

	void handleEvent(String event, Object param);

	/**
	 * @return the module that is registered and started in place of this one
	 */
	Module getModule();

	String[] getDBTableCreate();

	String[] getDBTableUpdate();
}
