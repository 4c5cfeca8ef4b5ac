/*
 * Declares table setup and per-subscriber lookup, removal and saving for HashedPassword entries;
 * the SQLite implementation's save deletes the subscriber's existing rows before inserting the
 * list.
 */
package com.nordenia.leaplibrary.impl.dao;

import com.nordenia.leaplibrary.impl.entities.HashedPassword;

import java.util.List;

public interface HashedPasswordsDAO {

	public void create() throws DataAccessException;
	public void drop() throws DataAccessException;
	public List <HashedPassword> findBySubscriberId(String subscriberId) throws DataAccessException;
	public void removeBySubscriberId(String subscriberId) throws DataAccessException;
	public void removeAll() throws DataAccessException;
	public void save(List<HashedPassword> hashedPassword,String subscriberId) throws DataAccessException;

}
