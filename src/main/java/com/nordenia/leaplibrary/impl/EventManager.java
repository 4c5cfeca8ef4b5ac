package com.nordenia.leaplibrary.impl;

import java.util.List;

import com.nordenia.leaplibrary.api.Module;

/**
 * Simple EventManager class
 * 
 */
class EventManager {

	/**
	 * The {@link Module}s that receive events
	 */
	private List<Module> modules;

	/**
	 * @param modules
	 */
	public EventManager(List<Module> modules) {
		this.modules = modules;
	}

	/**
	 * Dispatch an event to every registered {@link Module}
	 * 
	 * @param eventName
	 * @param data
	 */
	public void executeEvent(String eventName, Object data) {
		// Size is read once, so removing a module during dispatch throws. An exception from one
		// module stops delivery to the rest.
		int modulesCount = modules.size();
		for (int i = 0; i < modulesCount; i++) {
			Module module = modules.get(i);

			module.handleEvent(eventName, data);
		}
	}
}
