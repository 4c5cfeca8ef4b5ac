/*
 * ArrayList of FeedEntryVO items with a fixed serialization version id.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.ArrayList;

public class FeedEntryVOList extends ArrayList<FeedEntryVO> {

    private static final long serialVersionUID = -2959331861753588631L;
    
}
