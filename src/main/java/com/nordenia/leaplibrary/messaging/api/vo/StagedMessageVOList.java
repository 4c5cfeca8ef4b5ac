package com.nordenia.leaplibrary.messaging.api.vo;

import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCStagedMessageVO;
import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCStagedMessageVOList;

import java.util.ArrayList;

/**
 * 
 * {@code ArrayList} that keeps messages from communications to be returned LibraryClient
 *
 */
public class StagedMessageVOList extends ArrayList<StagedMessageVO> {

	private static final long serialVersionUID = 4956096788969939819L;
	public StagedMessageVOList () {
		super ();
	}
	
	/**
	 * Logic for preparing messages to be delivered LibraryClient 
	 * 
	 * @param lcStagedMessageVOList communications messages
	 */
	public void fromLCVO (LCStagedMessageVOList lcStagedMessageVOList) {
		
		// Clears the list first, so a repeated call replaces the earlier messages instead of
		// appending to them.
		this.removeAll(this);
		int lcStagedMessageVOListSize = lcStagedMessageVOList.size();
		
		for (int i = 0; i < lcStagedMessageVOListSize; i++) {
			
			LCStagedMessageVO lcStagedMessageVO = lcStagedMessageVOList.get(i);
			// Each source entry gets its own new StagedMessageVO, filled through its fromLCVO.
			StagedMessageVO stagedMessageVO = new StagedMessageVO ();
			stagedMessageVO.fromLCVO(lcStagedMessageVO);
			this.add(stagedMessageVO);
		}
		
	}

	
}
