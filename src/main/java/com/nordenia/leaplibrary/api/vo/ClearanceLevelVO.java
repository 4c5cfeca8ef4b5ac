/*
 * Holds one clearance level as public realm, ring and expiry fields, filled by copying from an
 * LCClearanceLevelVO.
 */
package com.nordenia.leaplibrary.api.vo;

import com.nordenia.leaplibrary.impl.communications.vo.LCClearanceLevelVO;

import java.util.Date;

public class ClearanceLevelVO {

	public String realm;
	public int ring;
	public Date expiresAt;
	
	public void fromLCVO(LCClearanceLevelVO lCClearanceLevel) {
		
		this.realm = lCClearanceLevel.realm;
		this.ring = lCClearanceLevel.ring;
		this.expiresAt = lCClearanceLevel.expiresAt;
	}
}
