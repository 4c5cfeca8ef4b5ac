/*
 * Sends a tagged query to each module in list order and returns the first non-null answer; null
 * means no module answered or the list is empty.
 */
package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.Module;

import java.util.List;

class QueryManager {

	private List<Module> modules;

	public QueryManager(List<Module> modules) {
		this.modules = modules;
	}

	public Object executeQuery(String tag, Object queryObject) {
		int size = this.modules.size();
		Object result = null;
		for (int i = 0; i < size; i++) {
			Module module = this.modules.get(i);
			result = module.handleQuery(tag, queryObject);
			if (result != null) {
				return result;
			}
		}
		return null;
	}
}
