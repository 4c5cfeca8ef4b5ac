/*
 * Getter and setter contract for an account subscription: account code, corporate ID and an active
 * flag.
 */
package com.nordenia.leaplibrary.api.vo;

/**
 * Subscribed account value object. 
 * 
 *
 */
public interface SubscribedAccountVO {

	String getAccountCode();
	void setAccountCode(String accountCode);
	
	String getCorporateId();
	void setCorporateId(String corporateId);
	
	boolean isActive();
	void setActive(boolean active);
}
