/*
 * Getter and setter contract for a key/value setting with a type and an owning application.
 */
package com.nordenia.leaplibrary.api.vo;

/**
 * The setting generic value object.
 * 
 *
 */
public interface SettingVO {

	String getKey();
	void setKey(String key);
	
	String getValue();
	void setValue(String value);
	
	String getType();
	void setType(String type);
	
	String getApplication();
	void setApplication(String application);
}
