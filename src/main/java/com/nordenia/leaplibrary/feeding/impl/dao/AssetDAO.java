/*
 * Declares the storage operations for feed assets, most of them scoped by feed id and subscriber
 * id: processing entries, dropping and checking feeds, asset lookups, download flags, unobserved
 * handling and permission filtering. Only signatures are given; an implementation decides how the
 * data is stored.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import android.database.Cursor;

import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVOList;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVOList;
import com.nordenia.leaplibrary.feeding.api.vo.AssetVOList;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetContent;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedEntry;

import java.io.IOException;

/**
 * DAO interface to manage all assets of feeds.
 * 
 */
public interface AssetDAO {
	public void process(FeedEntry feedEntry, String subscriberId)
			throws DataAccessException;

	public void dropTable(String feedId, String subscriberId)
			throws DataAccessException;

	public boolean existFeed(String feedId, String subscriberId)
			throws DataAccessException;

	public AssetContentVOList getAssets(String feedId, String subscriberId)
			throws DataAccessException;

	public AssetVOList getOnDemandAssets(String feedId, String subscriberId)
			throws DataAccessException;

	public AssetContentVOList getUnobservedAssetsInfo(String feedId,
			String subscriberId) throws DataAccessException;

	public AssetInfoVOList getAssetsInfo(String feedId, String subscriberId)
			throws DataAccessException;

	public AssetVOList getUnobservedAssets(String feedId, String subscriberId)
			throws DataAccessException;

	public AssetContentVO getAsset(String feedId, String assetId, String subscriberId)
			throws DataAccessException;

	public AssetInfoVO getAssetInfo(String feedId, String assetId, String subscriberId)
			throws DataAccessException;

	/**
	 * setDownloadAsset, deleteAssets, deleteAsset, isDownloable and accessible declare no checked
	 * exception, so implementations must handle database failures themselves or throw unchecked
	 * ones.
	 */
	public void setDownloadAsset(String feedId, String assetId,
			String subscriberId, boolean downloaded);

	public void deleteAssets(String feedId, String subscriberId);

	public void deleteAsset(String feedId, AssetContent assetContent, String subscriberId);

	public boolean isDownloable(FeedEntry feedEntry, String subscriberId, boolean isHomeFeed);


	public void processUnobserved(String feedId, String subscriberId)
			throws DataAccessException;

	public void processCancelUnobserved(String feedId, String subscriberId)
			throws DataAccessException;

	/**
	 * Declares IOException instead of DataAccessException, so callers catch a different checked
	 * exception here.
	 */
	public void saveAssetContent(FeedEntry feedEntry, String subscriberId)
			throws IOException;


	/**
	 * Returns an open Cursor to the caller; the DAO code shown closes each Cursor it opens in a
	 * finally block, and callers of this method need to do the same.
	 */
	public Cursor query(String tableName, String where, String selectionArg,
			String selectionArgs, String order) throws DataAccessException;

	/**
	 * Unlike the AssetDownloadDAO version, this also takes an account code, and it reports its
	 * outcome as a boolean while still able to throw DataAccessException.
	 */
	public boolean applyPermissions(String subscriberId,
			String accountCode, ClearanceLevelVOList clearanceLevels)
			throws DataAccessException;


	public boolean accessible(FeedEntry feedEntry,
			String subscriberId);

}
