package com.nordenia.leaplibrary.impl.entities;

import com.nordenia.leaplibrary.impl.communications.vo.LCHashedPasswordVO;

/**
 * MD5 hash of the PIN digits left visible by a mask, kept to check the PIN offline.
 */
public class HashedPassword
{
	public int sequence;
	public String mask;
	public String hash;

	public HashedPassword()
	{
	}

	public HashedPassword(HashedPassword original)
	{
		this.sequence = original.sequence;
		this.mask = original.mask;
		this.hash = original.hash;
	}

	public void fromVO(LCHashedPasswordVO sourceVO)
	{
		this.sequence = sourceVO.sequence;
		this.mask = sourceVO.mask;
		this.hash = sourceVO.hash;
	}

	public LCHashedPasswordVO toLCVO()
	{
		LCHashedPasswordVO retVal = new LCHashedPasswordVO();

		retVal.sequence = this.sequence;
		retVal.mask = this.mask;
		retVal.hash = this.hash;

		return retVal;
	}
}
