package com.nordenia.leaplibrary.messaging.api.vo;

import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCStagedMessageIdVOList;

import java.util.ArrayList;

/**
 * 
 * {@code ArrayList} that keeps the Ids of the incoming messages from the communications part.
 *
 */
public class StagedMessageIdVOList extends ArrayList<String> {

	private static final long serialVersionUID = 1L;
	
	public StagedMessageIdVOList () {
		super();
	}
	
	/**
	 * Serving of messages to be retrieved in LibraryClient 
	 * 
	 * @param lcStagedMessageIdVOList communications Ids Messages's List
	 */
	public void fromLCVO (LCStagedMessageIdVOList lcStagedMessageIdVOList) {
		// removeAll(this) empties the list first, so calling this again replaces the previous ids
		// instead of appending to them.
		this.removeAll(this);
		
		int lcStagedMessageIdVOListSize = lcStagedMessageIdVOList.size();
		
		// Ids are copied in the same order as in the source list.
		for (int i = 0; i < lcStagedMessageIdVOListSize; i++) {
			this.add(lcStagedMessageIdVOList.get(i));
		}
		
	}

}
