/*
 * Declares the storage operations for ReportAction records: reading all records or those of one
 * subscriber and account, saving one action, deleting by subscriber with or without an account,
 * clearing the table, and creating or dropping it. Failures surface as DataAccessException.
 */
package com.nordenia.leaplibrary.messaging.impl.dao;

import com.nordenia.leaplibrary.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.messaging.impl.entities.ReportAction;
import com.nordenia.leaplibrary.messaging.impl.entities.ReportActionList;

/**
 * Provides access to interact with reportAction object on database.
 * 
 *
 */
public interface ReportActionDAO {

	ReportActionList findAll() throws DataAccessException;

	ReportActionList findBySubscriber(String subscriberId, String accountCode) throws DataAccessException;

	void save(ReportAction reportAction) throws DataAccessException;

	void remove(String reportAction, String accountCode) throws DataAccessException;

	void removeAll() throws DataAccessException;

	void removeBySubscriber(String subscriberId) throws DataAccessException;

	void drop() throws DataAccessException;

	void create() throws DataAccessException;

}
