/*
 * Declares storage operations for Profile records: table create and drop, lookup by subscriberId,
 * by email or of the first profile, listing all, counting, removing one or all, and saving a
 * profile.
 */
package com.nordenia.leaplibrary.impl.dao;

import com.nordenia.leaplibrary.impl.entities.Profile;

import java.util.List;

public interface ProfileDAO {

	public void create() throws DataAccessException;

	public void drop() throws DataAccessException;

	public List<Profile> findAll() throws DataAccessException;
	
	public Profile find(String subscriberId) throws DataAccessException;

	public Profile findByEmail(String email) throws DataAccessException;

	public Profile findFirstProfile() throws DataAccessException;

	public int getNumProfiles() throws DataAccessException;

	public void remove(String subscriberId) throws DataAccessException;
	
	public void removeAll() throws DataAccessException;

	public void save(Profile profile) throws DataAccessException;

}
