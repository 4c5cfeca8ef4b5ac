/*
 * Getter and setter contract for a key/value extension tied to an account code, type and
 * application, plus shared constants for a default account and the secret question and answer
 * keys.
 */
package com.nordenia.leaplibrary.api.vo;

/**
 * The extension generic value object.
 * 
 *
 */
public interface ExtensionVO {

	final String DEFAULT_ACCOUNT = "LeapShell";
	
	final String SECRET_QUESTION = "secretQuestion";
	final String SECRET_ANSWER = "secretAnswer";
	
	String getAccountCode();
	void setAccountCode(String accountCode);
	
	String getKey();
	void setKey(String key);
	
	String getValue();
	void setValue(String value);
	
	String getType();
	void setType(String type);
	
	String getApplication();
	void setApplication(String application);
}
