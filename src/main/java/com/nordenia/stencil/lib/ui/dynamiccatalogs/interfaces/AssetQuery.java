/*
 * Column list and matching indices for asset queries. The indices follow PROJECTION;
 * PROJECTION_SEARCH has no index constants of its own.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces;

public interface AssetQuery {
    String[] PROJECTION = {
            "assets.assetid",
            "assets.contentpath",
            "assets.custom9",
    };
    int ASSETID = 0;
    int CONTENTPATH = 1;
    int CUSTOM9 = 2;

    String[] PROJECTION_SEARCH = {
            "assets.assetid",
            "assets.feedid",
            "assets.custom1",
    };
}
