package com.nordenia.networkbuilder.core.sendresource.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;

/**
 * A shared file of a ShareAssetLinkRequest: the feed asset a link is asked for.
 */
public class Resource {
	@Expose
	public String FeedId;

	@Expose
	public String AssetId;

	@Expose
	public String FileName;

	public Resource(ResourceTreeItem item) {
		Asset asset = item.resource.getContent();
		FeedId = asset.feedId;
		AssetId = asset.assetId;
		FileName = asset.assetname;
	}
}
