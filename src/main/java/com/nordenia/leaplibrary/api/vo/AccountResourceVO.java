/*
 * Getter and setter contract for an account resource described by key value, type, name and file
 * name.
 */
package com.nordenia.leaplibrary.api.vo;

/**
 * The AccountResource generic value object.
 * 
 *
 */
public interface AccountResourceVO {

	String getKeyValue();
	void setKeyValue(String keyValue);
	
	String getKeyType();
	void setKeyType(String keyType);
	
	String getKeyName();
	void setKeyName(String keyName);
	
	String getFileName();
	void setFileName(String fileName);
	
}
