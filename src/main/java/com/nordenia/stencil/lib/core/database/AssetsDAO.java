/*
 * Storage contract for assets carried in feed entries: whole entries are inserted, updated or
 * deleted, and assets are read back per feed, filtered by a clearance string.
 */
package com.nordenia.stencil.lib.core.database;

import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.stencil.lib.core.assets.entity.Asset;

import java.util.List;

public interface AssetsDAO {

    public void insert(FeedEntryVO feedEntry);
    public void update(FeedEntryVO feedEntry);
    public void delete(FeedEntryVO feedEntry);
    public List<Asset> getAssetsList(String feedId, String clearences);
}
