/*
 * Adds a content file reference to AssetInfo; the entity doubles as its own AssetVO.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.AssetVO;

public class Asset extends AssetInfo implements AssetVO {

	public String contentFile;

	@Override
	public String getContentFile() {
		return contentFile;
	}

	@Override
	public void setContentFile(String contentFile) {
		this.contentFile = contentFile;
	}

	/**
	 * Returns this object itself, not a copy.
	 */
	public AssetVO toVO() {
		return this;
	}

}
