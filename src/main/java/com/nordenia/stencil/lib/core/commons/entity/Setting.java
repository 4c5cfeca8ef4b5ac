/*
 * Mutable key, value and type triple that the static factory fills in one step by copying its
 * three arguments into public fields.
 */
package com.nordenia.stencil.lib.core.commons.entity;

public class Setting {
	public String key;
	public String value;
	public String type;
	
	public static Setting create(String key, String value, String type) {
		Setting setting = new Setting();
		setting.key = key;
		setting.value = value;
		setting.type = type;
		
		return setting;
	}
}
