/*
 * Public-field record of a subscriber, in which subscriberType holds one of the six constants 0 to
 * 5, each pairing a scope with named or anonymous.
 */
package com.nordenia.leaplibrary.api.vo;

/**
 * The information value object pertaining to the subscriber.
 * 
 *
 */
public class SubscriberInfoVO {

	public static final int SYSTEM_WIDE_NAMED = 0;
	public static final int ACCOUNT_NAMED = 1;
	public static final int APP_SPECIFIC_NAMED = 2;
	public static final int SYSTEM_WIDE_ANONYMOUS = 3;
	public static final int ACCOUNT_ANONYMOUS = 4;
	public static final int APP_SPECIFIC_ANONYMOUS = 5;
	
	public String accountCode;
	public String anonymousId;
	public String email;
	/**
	 * Not checked against the constants, so any int can be stored.
	 */
	public int subscriberType;	
	
}
