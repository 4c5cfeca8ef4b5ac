/*
 * Wraps an Asset with catalog display state: download progress, read flag, dynamic and book flags,
 * and a preview image path. The first factory looks the preview up through the lite-content
 * service, and the second derives it from the asset's content path. Both factories build the
 * preview name from the asset id with getPreviewFilename.
 */
package com.nordenia.stencil.lib.core.catalogs.entity;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.stencil.lib.core.assets.entity.Asset;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Catalog {
	private Asset asset;
	private float downloadProgress;
	private boolean wasRead;
	private String previewImagePath;
	private boolean isDynamic;
	private boolean isBookDynamic;
	private boolean isBookWithProducts;
	private boolean hasResources;

	public static Catalog create(Asset asset, float progress, String appId,
			LiteContentMModuleManager lcmmm) {
		Catalog catalog = new Catalog();
		catalog.asset = asset;
		catalog.downloadProgress = progress;
		catalog.wasRead = false;
		catalog.isDynamic = false;
		catalog.isBookDynamic = false;
		catalog.isBookWithProducts = false;
		// hasResources is not set by this factory, so it keeps its default of false.
		catalog.previewImagePath = "";

		AssetContentVO assetContentVO;
		String previewFileName = getPreviewFilename(asset.assetId);
		// A LeapException or a null result leaves previewImagePath as the empty string set above;
		// the error is only printed.
		try {
			assetContentVO = lcmmm.getLiteContentMService().getAsset(appId,
					previewFileName);
			if(assetContentVO!=null){
				catalog.previewImagePath = assetContentVO.getContentPath();
			}
		} catch (LeapException e) {
			System.out.println(e);
		}

		return catalog;
	}

	public static Catalog create(Asset asset, boolean wasRead,
			boolean isDynamic, boolean isBookDynamic,
			boolean isBookWithProducts, boolean hasResources) {
		Catalog catalog = new Catalog();
		catalog.asset = asset;
		// A catalog built this way counts as fully downloaded, so isDownloading returns false
		// until setProgress lowers it.
		catalog.downloadProgress = 1.0f;
		catalog.wasRead = wasRead;
		catalog.isDynamic = isDynamic;
		catalog.isBookDynamic = isBookDynamic;
		catalog.isBookWithProducts = isBookWithProducts;
		String previewFileName = asset.assetId;
		// Only the first literal occurrence of the asset id in the content path is replaced; quote
		// and quoteReplacement keep regex or $ characters in the id from being interpreted.
		catalog.previewImagePath = asset.contentPath.replaceFirst(
				Pattern.quote(previewFileName), Matcher.quoteReplacement(getPreviewFilename(previewFileName)));

		catalog.hasResources = hasResources;

		return catalog;
	}

	/**
	 * Drops the text from the last dot onward and adds a prefix and suffix. For example, a.ziplf
	 * becomes FP_a.jpglf, a.pdf becomes --T--a.jpglf, and a name without a dot is kept whole.
	 */
	private static String getPreviewFilename(String fileName) {

		int posExtension = fileName.lastIndexOf('.');
		String filePrefix = "--T--";
		String fileExtension = ".jpglf";

		if (fileName.endsWith(".ziplf")) {
			filePrefix = "FP_";
			fileExtension = ".jpglf";
		}

		return filePrefix + fileName.substring(0, posExtension < 0 ? fileName.length() : posExtension)
				+ fileExtension;
	}

	public Asset getContent() {
		return asset;
	}

	public boolean isReaded() {
		return wasRead;
	}

	public boolean isDownloading() {
		return downloadProgress < 1;
	}

	public float getDownloadProgress() {
		return downloadProgress;
	}

	public String getPreviewImagePath() {
		return previewImagePath;
	}

	public void setProgress(float progress) {
		downloadProgress = progress;
	}

	public long getDate() {
		Date date = null;

		if (asset.updateAt != null) {
			date = asset.updateAt;
		} else {
			date = asset.creationDate;
		}

		return date.getTime();
	}

	public boolean isDynamic() {
		return isDynamic;
	}

	public boolean isBookDynamic() {
		return isBookDynamic;
	}

	public boolean isBookWithProducts() {
		return isBookWithProducts;
	}

	public boolean hasReources() {
		return hasResources;
	}

	public Asset getAsset() {
		return asset;
	}
}
