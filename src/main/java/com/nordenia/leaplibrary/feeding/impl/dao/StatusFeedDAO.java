/*
 * Declares find by id, save, single and full removal, and table creation and removal for
 * StatusFeed records, each able to throw DataAccessException.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;

public interface StatusFeedDAO {
	public StatusFeed find(String id) throws DataAccessException;

	public void remove(StatusFeed obj) throws DataAccessException;

	public void removeAll() throws DataAccessException;

	public void save(StatusFeed obj) throws DataAccessException;

	public void createTable() throws DataAccessException;

	public void dropTable() throws DataAccessException;

}
