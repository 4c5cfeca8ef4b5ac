/*
 * Declares storage for a subscriber's Extension entries: table create and drop, lookup and removal
 * by subscriberId, removal of all rows, and saving a list under one subscriberId.
 */
package com.nordenia.leaplibrary.impl.dao;

import com.nordenia.leaplibrary.impl.entities.Extension;

import java.util.List;

public interface ExtensionsDAO {
	
	public void create() throws DataAccessException;
	public void drop() throws DataAccessException;
	public List <Extension> findBySubscriberId(String subscriberId) throws DataAccessException;
	public void removeBySubscriberId(String subscriberId) throws DataAccessException;
	public void removeAll() throws DataAccessException;
	public void save(List<Extension> extension,String subscriberId) throws DataAccessException;
	
}
