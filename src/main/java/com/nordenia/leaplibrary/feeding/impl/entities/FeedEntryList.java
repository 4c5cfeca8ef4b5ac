/*
 * List of feed entries that can be rebuilt from a communication-layer list and converted to the
 * API list, with FeedEntry handling each element in order.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVOList;
import com.nordenia.leaplibrary.feeding.communication.vo.LCFeedEntryVO;
import com.nordenia.leaplibrary.feeding.communication.vo.LCFeedEntryVOList;

import java.util.ArrayList;

public class FeedEntryList extends ArrayList<FeedEntry> {

	private static final long serialVersionUID = 8002996975682648517L;

	/**
	 * Clears the list first, so each call replaces the previous contents. Each source item becomes
	 * a new FeedEntry filled by fromLCVO, which logs content parse errors rather than throwing
	 * them.
	 */
	public void fromLCVO(LCFeedEntryVOList feedEntryList) {
		this.removeAll(this);
		int size = feedEntryList.size();
		for (int i = 0; i < size; i++) {
			LCFeedEntryVO lcFeedEntry = feedEntryList.elementAt(i);
			FeedEntry feedEntry = new FeedEntry();
			feedEntry.fromLCVO(lcFeedEntry);
			this.add(feedEntry);
		}
	}

	public FeedEntryVOList toVO() {
		FeedEntryVOList feedEntryVOList = new FeedEntryVOList();
		int size = size();
		for (int i = 0; i < size; i++) {
			FeedEntry feedEntry = get(i);
			FeedEntryVO feedEntryVO = feedEntry.toVO();
			feedEntryVOList.add(feedEntryVO);
		}
		return feedEntryVOList;
	}

}
