/*
 * Holds one account a subscriber is subscribed to, exposing its code, corporate id and active flag
 * through SubscribedAccountVO. It converts to and from LCSubscribedAccountVO for Profile's list
 * conversions.
 */
package com.nordenia.leaplibrary.impl.entities;

import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCSubscribedAccountVO;

public class SubscribedAccount implements SubscribedAccountVO
{
	public String accountCode;
	public String corporateId;
	public boolean active;

	/**
	 * Package-private, so code outside this package gets instances through Profile's factory
	 * methods.
	 */
	SubscribedAccount()
	{
	}

    SubscribedAccount(SubscribedAccount original) {
        this.accountCode = original.accountCode;
        this.corporateId = original.corporateId;
        this.active = original.active;
    }

	public void setAccountCode(String aAccountCode)
	{
		accountCode = aAccountCode;
	}

	public String getAccountCode()
	{
		return accountCode;
	}

	public void setCorporateId(String aCorporateId)
	{
		corporateId = aCorporateId;
	}

	public String getCorporateId()
	{
		return corporateId;
	}

	public void setActive(boolean aIsActive)
	{
		active = aIsActive;
	}

	public boolean isActive()
	{
		return active;
	}

	public void fromLCVO(LCSubscribedAccountVO sourceVO)
	{
		this.accountCode = sourceVO.accountCode;
		// corporateId maps to the VO's alias field, in both directions.
		this.corporateId = sourceVO.alias;
		this.active = sourceVO.active;
	}

	public LCSubscribedAccountVO toLCVO()
	{
		LCSubscribedAccountVO retVal = new LCSubscribedAccountVO();

		retVal.accountCode = this.accountCode;
		retVal.alias = this.corporateId;
		retVal.active = this.active;

		return retVal;
	}

	public void fromVO(SubscribedAccountVO origAccount)
	{
		this.accountCode = origAccount.getAccountCode();
		this.corporateId = origAccount.getCorporateId();
		this.active = origAccount.isActive();
	}

	/**
	 * Returns this object itself, not a copy.
	 */
	public SubscribedAccountVO toVO()
	{
		return this;
	}

}
