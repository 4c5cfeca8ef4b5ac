/*
 * Contract for storing use reports locally. It creates and drops the table, saves reports, reads
 * them back in capped batches, counts them and deletes them, all scoped by subscriber id and
 * account code.
 */
package com.nordenia.leaplibrary.clickthrough.impl.dao;

import com.nordenia.leaplibrary.clickthrough.impl.entities.UseReport;
import com.nordenia.leaplibrary.clickthrough.impl.entities.UseReportList;
import com.nordenia.leaplibrary.impl.dao.DataAccessException;

import java.util.Hashtable;

public interface UseReportDAO {
	
	public void create() throws DataAccessException;
	
	public void drop() throws DataAccessException;

	public void saveUseReport(UseReport useReport) throws DataAccessException;

	/**
	 * maxRecors caps how many reports are read, and the rows must match both the account code and
	 * the subscriber id.
	 */
	public UseReportList getUseReport(int maxRecors, String accountCode, String subscriberId) throws DataAccessException;
	
	public UseReportList getUseReportAccounts(int maxRecors, String subscriberId) throws DataAccessException;

	public int getUseReportSize(String accountCode, String subscriberId) throws DataAccessException;

	public int getUseReportFullSize() throws DataAccessException;

	public void cleanUseReport(UseReportList list) throws DataAccessException;

	public void cleanUseReport(String accountCode, String subscriberId) throws DataAccessException;

	/**
	 * Maps each account code to the number of stored reports it has for one subscriber.
	 */
	public Hashtable<String, Integer> countRecordsGroupByAccount(String subscriberId) throws DataAccessException;

}
