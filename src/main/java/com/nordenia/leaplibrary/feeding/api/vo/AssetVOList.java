/*
 * ArrayList of AssetVO items with a fixed serialization version id.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.ArrayList;

public class AssetVOList extends ArrayList<AssetVO> {

    private static final long serialVersionUID = 7261744222215118341L;

}
