package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.ArrayList;

/**
 * ArrayList of HeaderVO items with a fixed serialization version id.
 */
public class HeaderVOList extends ArrayList<HeaderVO> {
    
    private static final long serialVersionUID = 1297288357226840927L;
    

}
