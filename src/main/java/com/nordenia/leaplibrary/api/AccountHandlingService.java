/*
 * Declares account operations for the logged subscriber: activating, deactivating and selecting
 * the current account, reading clearance levels and named account resources, and checking an
 * activation code. The blocking forms return their result or throw LeapException. Every operation
 * except getCurrentAccount also has a void overload ending in an AccountHandlingServiceDelegate,
 * which takes the same arguments but returns no value and declares no exception.
 */
package com.nordenia.leaplibrary.api;

import com.nordenia.leaplibrary.api.delegates.AccountHandlingServiceDelegate;
import com.nordenia.leaplibrary.api.vo.AccountResourceVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.error.LeapException;

/**
 * The accounts the logged subscriber is subscribed to.
 */
public interface AccountHandlingService {

	void activateAccount(String accountCode, String activationCode, String corporateId) throws LeapException;

	void deactivateAccount(String accountCode, String activationCode) throws LeapException;

	String getCurrentAccount() throws LeapException;

	ClearanceLevelVOList getClearances(String accountCode) throws LeapException;

	AccountResourceVO accountResource(String keyName) throws LeapException;

	void setCurrentAccount(String accountCode) throws LeapException;

	/**
	 * The argument order is activationCode first, then accountCode, which is the reverse of
	 * activateAccount and deactivateAccount.
	 */
	boolean validateActivationCode(String activationCode, String accountCode) throws LeapException;

	void activateAccount(String accountCode, String activationCode, String corporateId,
			AccountHandlingServiceDelegate delegate);

	void deactivateAccount(String accountCode, String activationCode, AccountHandlingServiceDelegate delegate);

	void setCurrentAccount(String accountCode, AccountHandlingServiceDelegate delegate);

	void getClearances(String accountCode, AccountHandlingServiceDelegate delegate);

	void accountResource(String keyName, AccountHandlingServiceDelegate delegate);

	void validateActivationCode(String activationCode, String accountCode, AccountHandlingServiceDelegate delegate);
}
