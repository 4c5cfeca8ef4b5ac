/*
 * List of Asset entities that converts, element by element and in order, to an AssetVOList.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.AssetVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetVOList;

import java.util.ArrayList;

public class AssetList extends ArrayList<Asset> {

	private static final long serialVersionUID = -1166658243285466919L;

	/**
	 * Each added VO is the Asset itself, because Asset.toVO returns this.
	 */
	public AssetVOList toVO() {
		AssetVOList assetVOList = new AssetVOList();
		int size = size();
		for (int i = 0; i < size; i++) {
			Asset asset = get(i);
			AssetVO assetVO = asset.toVO();
			assetVOList.add(assetVO);
		}

		return assetVOList;
	}

}
