/*
 * Orders feed entries by their sequence strings parsed as int, so "9" sorts before "10"; a null or
 * non-numeric sequence throws NumberFormatException.
 */
package com.nordenia.leaplibrary.feeding.communication.vo;

import java.util.Comparator;

class LCFeedEntryVOListComparator implements Comparator<LCFeedEntryVO> {

	@Override
	public int compare(LCFeedEntryVO lchs1, LCFeedEntryVO lchs2) {
		if (Integer.parseInt(lchs1.sequenceNumber) > Integer.parseInt(lchs2.sequenceNumber))
			return 1;
		else if (Integer.parseInt(lchs1.sequenceNumber) < Integer.parseInt(lchs2.sequenceNumber))
			return -1;
		else
			return 0;
	}

}
