/*
 * Profile extension entity (key, value, type, application, account code) that moves between the
 * communications-layer LCProfileExtensionVO, through fromLCVO and toLCVO, and any ExtensionVO,
 * through fromVO. The LC form names the first three fields keyName, keyValue and keyType, so each
 * conversion maps key to keyName, value to keyValue and type to keyType. The package-private
 * constructors keep creation inside the entities package.
 */
package com.nordenia.leaplibrary.impl.entities;

import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCProfileExtensionVO;

public class Extension implements ExtensionVO
{
	public String key;
	public String value;
	public String type;
	public String application;
	public String accountCode;

	Extension()
	{
	}

	/**
	 * Copying the references gives an independent copy because every field is an immutable String.
	 */
	Extension(Extension original)
	{
		this.key = original.key;
		this.value = original.value;
		this.type = original.type;
		this.application = original.application;
		this.accountCode = original.accountCode;
	}

	public String getAccountCode()
	{
		return accountCode;
	}

	public void setAccountCode(String aAccountCode)
	{
		accountCode = aAccountCode;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String aKey)
	{
		key = aKey;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String aValue)
	{
		value = aValue;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String aType)
	{
		type = aType;
	}

	public String getApplication()
	{
		return application;
	}

	public void setApplication(String aApplication)
	{
		application = aApplication;
	}

	public void fromLCVO(LCProfileExtensionVO sourceVO)
	{
		this.key = sourceVO.keyName;
		this.value = sourceVO.keyValue;
		this.type = sourceVO.keyType;
		this.application = sourceVO.application;
		this.accountCode = sourceVO.accountCode;
	}

	/**
	 * Builds a new LC object on each call, so changes to the result do not reach this entity.
	 */
	public LCProfileExtensionVO toLCVO()
	{
		LCProfileExtensionVO retVal = new LCProfileExtensionVO();

		retVal.keyName = this.key;
		retVal.keyValue = this.value;
		retVal.keyType = this.type;
		retVal.application = this.application;
		retVal.accountCode = this.accountCode;

		return retVal;
	}

	/**
	 * Accepts any ExtensionVO, including another Extension, and overwrites all five fields from
	 * its getters.
	 */
	public void fromVO(ExtensionVO origExtension)
	{
		this.key = origExtension.getKey();
		this.value = origExtension.getValue();
		this.type = origExtension.getType();
		this.application = origExtension.getApplication();
		this.accountCode = origExtension.getAccountCode();
	}
}
