package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.ArrayList;

/**
 * ArrayList of RowActionVO items with a fixed serialization version id.
 */
public class RowActionVOList extends ArrayList<RowActionVO> {

    private static final long serialVersionUID = -5475285820966880801L;

}
