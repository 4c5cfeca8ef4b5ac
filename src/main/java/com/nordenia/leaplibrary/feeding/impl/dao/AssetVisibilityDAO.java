/*
 * Declares storage of a visibility flag per feed, asset and subscriber, with existence checks,
 * single and per-feed removal, full clearing, and table creation and removal.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

public interface AssetVisibilityDAO {
	public boolean exist(String feedId) throws DataAccessException;

	public boolean exist(String feedId, String subscriberId)
			throws DataAccessException;

	public boolean visibility(String feedId, String assetId,
			String subscriberId) throws DataAccessException;

	public void save(String feedId, String assetId, String subscriberId,
			boolean visibility) throws DataAccessException;

	public void remove(String feedId, String subscriberId)
			throws DataAccessException;

	public void remove(String feedId, String assetId, String subscriberId)
			throws DataAccessException;

	public void removeAll() throws DataAccessException;

	public void createTable() throws DataAccessException;

	public void dropTable() throws DataAccessException;
}
