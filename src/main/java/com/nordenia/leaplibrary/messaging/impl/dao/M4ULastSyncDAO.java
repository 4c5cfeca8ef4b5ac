/*
 * Declares the operations on stored M4ULastSync records, which are keyed by subscriber id and
 * account code. It also declares table creation and removal. Every operation reports failure as
 * DataAccessException.
 */
package com.nordenia.leaplibrary.messaging.impl.dao;

import com.nordenia.leaplibrary.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.messaging.impl.entities.M4ULastSync;

import java.util.ArrayList;

/**
 * Provides access to interact with M4ULastSync objects on database.
 * 
 *
 */
public interface M4ULastSyncDAO {

	
	M4ULastSync find(String subscriberId, String accountCode) throws DataAccessException;

	ArrayList<M4ULastSync> findAll() throws DataAccessException;

	void save(M4ULastSync m4uLastSync)throws DataAccessException;

	void remove(String subscriberId, String accountCode)throws DataAccessException;

	void removeAll()throws DataAccessException;

	void drop()throws DataAccessException;

	void create()throws DataAccessException;

}
