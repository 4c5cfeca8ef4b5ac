package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.ArrayList;

/**
 * ArrayList of FeedVO items with a fixed serialization version id.
 */
public class FeedVOList extends ArrayList<FeedVO> {
    private static final long serialVersionUID = 1749291337891909650L;
}
