/*
 * ArrayList of RowContentItemVO items with a fixed serialization version id.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.ArrayList;

public class RowContentItemVOList extends ArrayList<RowContentItemVO> {

	private static final long serialVersionUID = 6508788438271605013L;

}
