/*
 * Declares a store of text log entries with four kinds of operation: appending, counting, reading
 * the first logNum entries and deleting the oldest ones.
 */
package com.nordenia.leaplibrary.impl.dao;

import java.util.List;

public interface LogDAO {
	public void cleanLogs(int logsToDelete) throws DataAccessException;
	public void create() throws DataAccessException;
	public void drop() throws DataAccessException;
	public List find(int logNum) throws DataAccessException;
	public int getLogSize() throws DataAccessException;
	public void save(String log) throws DataAccessException;
}
