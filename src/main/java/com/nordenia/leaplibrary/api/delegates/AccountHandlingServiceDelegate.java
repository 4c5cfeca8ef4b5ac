/*
 * Callback interface for account operations, covering activation, deactivation, setting the
 * current account, clearances, activation code checks and account resources; each operation has a
 * success method, some carrying a result, and a failure method that receives a LeapError.
 */
package com.nordenia.leaplibrary.api.delegates;

import com.nordenia.leaplibrary.api.vo.AccountResourceVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.error.LeapError;

/**
 * Account handling service delegate interface.
 * 
 *
 */
public interface AccountHandlingServiceDelegate {

	void activateAccountSuccessful();
	void activateAccountFailed(LeapError error);
	
	void deactivateAccountSuccessful();
	void deactivateAccountFailed(LeapError error);
	
	void setCurrentAccountSuccessful();
	void setCurrentAccountFailed(LeapError error);
	
	/**
	 * Receives the account's clearance levels as a list of realm, ring and expiry entries.
	 */
	void getClearancesSuccessful(ClearanceLevelVOList clearanceLevels);
	void getClearancesFailed(LeapError error);
	
	/**
	 * The flag reports whether the code was valid.
	 */
	void validateActivationCodeSuccessful(boolean activationCodeValid);
	void validateActivationCodeFailed(LeapError error);
	
	void accountResourceSuccessful(AccountResourceVO accountResourceExtensionVO);
	void accountResourceFailed(LeapError error);
}
