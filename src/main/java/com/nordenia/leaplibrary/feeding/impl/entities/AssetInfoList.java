/*
 * List of AssetInfo entities that converts to the API list type by calling toInfoVO on each
 * element in index order.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVOList;

import java.util.ArrayList;

public class AssetInfoList extends ArrayList<AssetInfo> {

	private static final long serialVersionUID = 2538014978040427586L;

	/**
	 * An empty list yields an empty AssetInfoVOList, and a null element would throw a
	 * NullPointerException.
	 */
	public AssetInfoVOList toVO() {
		AssetInfoVOList assetInfoVOList = new AssetInfoVOList();
		int size = size();
		for (int i = 0; i < size; i++) {
			AssetInfo assetInfo = get(i);
			AssetInfoVO assetInfoVO = assetInfo.toInfoVO();
			assetInfoVOList.add(assetInfoVO);
		}
		return assetInfoVOList;
	}
}
