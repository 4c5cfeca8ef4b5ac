/*
 * List of Feed entities that works like FeedEntryList: it is rebuilt from an LCFeedVOList and
 * converted to a FeedVOList element by element.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.communication.vo.LCFeedVO;
import com.nordenia.leaplibrary.feeding.communication.vo.LCFeedVOList;

import java.util.ArrayList;

public class FeedList extends ArrayList<Feed> {

	private static final long serialVersionUID = -2278077591541654495L;

	/**
	 * Removing every element first makes repeated loads replace the list instead of appending to
	 * it. An empty source leaves the list empty.
	 */
	public void fromLCVO(LCFeedVOList feedList) {
		this.removeAll(this);
		int size = feedList.size();
		for (int i = 0; i < size; i++) {
			LCFeedVO lcFeed = feedList.get(i);
			Feed feed = new Feed();
			feed.fromLCVO(lcFeed);
			this.add(feed);
		}
	}

	public FeedVOList toVO() {
		FeedVOList feedVOList = new FeedVOList();
		int size = size();
		for (int i = 0; i < size; i++) {
			Feed feed = get(i);
			FeedVO feedVO = feed.toVO();
			feedVOList.add(feedVO);
		}
		return feedVOList;
	}

}
