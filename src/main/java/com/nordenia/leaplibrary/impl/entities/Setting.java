/*
 * Subscriber setting entity (key, value, type, application) converted to and from the
 * communications-layer LCSubscriberSettingVO, whose fields are named keyName, keyValue, keyType
 * and application, and copied from any SettingVO through its getters. Creation is limited to the
 * entities package by the package-private constructors.
 */
package com.nordenia.leaplibrary.impl.entities;

import com.nordenia.leaplibrary.api.vo.SettingVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCSubscriberSettingVO;

public class Setting implements SettingVO
{
	public String key;
	public String value;
	public String type;
	public String application;

	Setting()
	{
	}

	/**
	 * All fields are immutable Strings, so copying the references yields an independent copy.
	 */
	Setting(Setting original)
	{
		this.key = original.key;
		this.value = original.value;
		this.type = original.type;
		this.application = original.application;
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

	public void fromLCVO(LCSubscriberSettingVO sourceVO)
	{
		this.key = sourceVO.keyName;
		this.value = sourceVO.keyValue;
		this.type = sourceVO.keyType;
		this.application = sourceVO.application;
	}

	/**
	 * Returns a fresh LC object each call; editing it leaves this setting unchanged.
	 */
	public LCSubscriberSettingVO toLCVO()
	{
		LCSubscriberSettingVO retVal = new LCSubscriberSettingVO();

		retVal.keyName = this.key;
		retVal.keyValue = this.value;
		retVal.keyType = this.type;
		retVal.application = this.application;

		return retVal;
	}

	/**
	 * Overwrites all four fields from the getters of any SettingVO, another Setting included.
	 */
	public void fromVO(SettingVO origSetting)
	{
		this.key = origSetting.getKey();
		this.value = origSetting.getValue();
		this.type = origSetting.getType();
		this.application = origSetting.getApplication();
	}
}
