/*
 * Converts a list of LCClearanceLevelVO entries into this ArrayList of ClearanceLevelVO, creating
 * one new element per source entry in source order.
 */
package com.nordenia.leaplibrary.api.vo;

import com.nordenia.leaplibrary.impl.communications.vo.LCClearanceLevelVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCClearanceLevelVOList;

import java.util.ArrayList;

public class ClearanceLevelVOList extends ArrayList<ClearanceLevelVO> {

	private static final long serialVersionUID = 21122243L;
	
	/**
	 * Appends rather than replaces, so calling it twice on a two-entry source leaves four
	 * elements.
	 */
	public void fromLCVO(LCClearanceLevelVOList lCClearanceLevels) {
		
		final int numElements = lCClearanceLevels.size();

		for(int idx = 0; idx < numElements; idx++) {
			
			LCClearanceLevelVO c = lCClearanceLevels.get(idx);
			ClearanceLevelVO cx = new ClearanceLevelVO();
			cx.fromLCVO(c);
			add(cx);
		}
	}
}
