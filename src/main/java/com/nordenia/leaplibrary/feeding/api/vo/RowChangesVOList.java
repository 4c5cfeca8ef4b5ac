package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.ArrayList;

/**
 * ArrayList of RowChangesVO items with a fixed serialization version id.
 */
public class RowChangesVOList extends ArrayList<RowChangesVO> {

    private static final long serialVersionUID = -5475285820966880801L;

}
