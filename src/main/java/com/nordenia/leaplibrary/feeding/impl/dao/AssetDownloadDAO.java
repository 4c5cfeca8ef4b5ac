/*
 * Declares the storage operations for AssetDownload records, which are addressed by feed, asset
 * and subscriber identifiers. It covers table setup and removal, saving and finishing records,
 * lookups of pending, on-demand, failed and paused entries, clearance checks and aggregate
 * queries. Every method declares the checked DataAccessException, so callers such as
 * NotificationManager must catch it; AssetDownloadDAOImpl is the implementation that class
 * constructs.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetDownload;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface of Data Base Helper of AssetDownload Table, this helper show the
 * interface to create and manage database table for AssetDownload objects
 * 
 */
public interface AssetDownloadDAO {

	public void save(AssetDownload assetDownload) throws DataAccessException;

	public AssetDownload getNextPendingDownload(String subscriberId)
			throws DataAccessException;

	public AssetDownload getNextPendingDownload(String subscriberId,
			String feedId) throws DataAccessException;

	public AssetDownload getNextPendingDownloadOptimized(String subscriberId)
			throws DataAccessException;

	public AssetDownload getNextPendingDownloadOptimized(String subscriberId,
			String feedId) throws DataAccessException;

	/**
	 * The keys come in the order feedId, assetId, subscriberId, the same order as
	 * getAssetDownload; because all three are Strings, swapped arguments still compile.
	 */
	public void setDownloadAsset(String feedId, String assetId,
			String subscriberId, boolean downloaded)
			throws DataAccessException;

	public void finishDownload(AssetDownload assetDownload)
			throws DataAccessException;

	public ArrayList<AssetDownload> getPendingDownload(String subscriberId)
			throws DataAccessException;

	/**
	 * This is the only pending-list lookup that takes no argument, so it is not narrowed to one
	 * subscriber or feed.
	 */
	public ArrayList<AssetDownload> getPendingDownload()
			throws DataAccessException;

	public ArrayList<AssetDownload> getFeedPendingDownload(String feedId)
			throws DataAccessException;

	public ArrayList<AssetDownload> getPendingOnDemandDownload(
			String subscriberId) throws DataAccessException;

	public ArrayList<AssetDownload> getPendingOnDemandDownload(
			String subscriberId, String feedId) throws DataAccessException;

	public ArrayList<AssetDownload> getPendingFailedDownload(
			String subscriberId) throws DataAccessException;

	public ArrayList<AssetDownload> getPendingPausedDownload(
			String subscriberId) throws DataAccessException;

	public void createTable() throws DataAccessException;

	public void dropTable() throws DataAccessException;

	public AssetDownload getAssetDownload(String feedId, String assetId,
			String subscriberId) throws DataAccessException;

	public boolean applyPermissions(String subscriberId,
			ClearanceLevelVOList clearanceLevels) throws DataAccessException;

	public boolean isEmpty() throws DataAccessException;

	/**
	 * NotificationManager divides this total by 1024 and casts it to int, so any value below 1024
	 * is reported as 0, and the count alone then decides whether a notification is sent.
	 */
	public long sumAssetsSize(String subscriberId) throws DataAccessException;

	/**
	 * NotificationManager notifies whenever this count is positive, even if the scaled size is 0.
	 */
	public int countAssets(String subscriberId) throws DataAccessException;

	public boolean isThereAnyOnDemandAsset(String subscriberId)
			throws DataAccessException;

	public boolean isThereAnyOnlyWifiAsset(String subscriberId)
			throws DataAccessException;

	public boolean isThereAnyOnlyWifiAsset(String subscriberId, String feedId)
			throws DataAccessException;
	
	public List<AssetDownload> getDownloadedOnBackground(String subscriberId) throws DataAccessException; 
}
