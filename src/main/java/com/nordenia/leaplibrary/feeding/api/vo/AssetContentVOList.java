/*
 * ArrayList of AssetContentVO items with a fixed serialization version id.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.ArrayList;

public class AssetContentVOList extends ArrayList<AssetContentVO> {

    private static final long serialVersionUID = 5940513928128946903L;

}
