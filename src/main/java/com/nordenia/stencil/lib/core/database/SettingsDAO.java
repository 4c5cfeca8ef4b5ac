/*
 * Contract for a key/value settings store, with keys for clearances and the current version.
 */
package com.nordenia.stencil.lib.core.database;

public interface SettingsDAO {

	public static final String SETTINGKEY_CLEARANCES = "clearances";
	public static final String SETTINGKEY_CURRENTVERSION = "currentversion";

	void insert(String key, String value);
	void update(String key, String value);
	void delete(String key);
	String getValue(String key);
	String[] getValues(String key);

}
