/*
 * Declares the library lifecycle. startup receives a Context, string parameters, a JSON-RPC client
 * and a MobileLibraryManagerDelegate, shutdown receives the same delegate type, and registerModule
 * adds Module instances. The interface also exposes app settings, a conciliation flag, event
 * dispatch and activity tracking. It has getters for the profile, account-handling, utility and
 * named-account services, each of which declares LeapException instead of always returning a
 * service.
 */
package com.nordenia.leaplibrary.api;

import android.app.Activity;
import android.content.Context;

import com.nordenia.leaplibrary.api.delegates.MobileLibraryManagerDelegate;
import com.nordenia.leaplibrary.api.delegates.PoisonPillDelegate;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryManagerImpl;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;

import java.util.Hashtable;

/**
 * Entry point of the library: starts and shuts down its modules and
 * gives the account and profile services.
 */
public interface MobileLibraryManager {

	void startup(Context ctx, Hashtable<String, String> params, JSONRPCClient jsonRPCMock,
			MobileLibraryManagerDelegate delegate);

	void shutdown(MobileLibraryManagerDelegate delegate);

	void registerModule(Module module);

	void registerPoisonPill(PoisonPillDelegate poisonPillDelegate);

	boolean isInitialized();

	Context getContext();

	String getApplicationCode();

	Integer getApplicationVersion();

	String getLanguage();

	boolean isConciliationMode();

	void setInConciliationMode(boolean inConciliationMode);

	/**
	 * This takes the same pair of a String event name and an Object parameter that
	 * Module.handleEvent receives.
	 */
	void executeEvent(String event, Object param);

	ProfileService getProfileService() throws LeapException;

	AccountHandlingService getAccountHandlingService() throws LeapException;

	UtilityService getUtilityService() throws LeapException;

	AccountNamedService getAccountNamedService() throws LeapException;

	void trackActivityStart(Activity activity);

	void trackActivityStop(Activity activity);

	void setTimeoutListener(MobileLibraryManagerImpl.TimeOutListener timeoutListener);
}
