/*
 * Account resource entity with four string fields (key name, value, type and file name), filled
 * from the communications-layer LCAccountResourceVO and exposed through the AccountResourceVO
 * interface.
 */
package com.nordenia.leaplibrary.impl.entities;

import com.nordenia.leaplibrary.api.vo.AccountResourceVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCAccountResourceVO;

public class AccountResource implements AccountResourceVO
{
	public String keyName;
	public String keyValue;
	public String keyType;
	public String fileName;

	public String getKeyValue()
	{
		return keyValue;
	}

	public void setKeyValue(String aKeyValue)
	{
		keyValue = aKeyValue;
	}

	public String getKeyType()
	{
		return keyType;
	}

	public void setKeyType(String aKeyType)
	{
		keyType = aKeyType;
	}

	public String getKeyName()
	{
		return keyName;
	}

	public void setKeyName(String aKeyName)
	{
		keyName = aKeyName;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String aFileName)
	{
		fileName = aFileName;
	}

	/**
	 * Copies the four fields by reference; a null sourceVO throws NullPointerException.
	 */
	public void fromLCVO(LCAccountResourceVO sourceVO)
	{
		this.keyName = sourceVO.keyName;
		this.keyValue = sourceVO.keyValue;
		this.keyType = sourceVO.keyType;
		this.fileName = sourceVO.fileName;
	}

	/**
	 * Returns this same object, not a copy, so setter calls made through the returned VO change
	 * this entity.
	 */
	public AccountResourceVO toVO()
	{
		return this;
	}
}
