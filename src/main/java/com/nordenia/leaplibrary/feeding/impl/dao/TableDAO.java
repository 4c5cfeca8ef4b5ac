/*
 * Declares the operations on table feeds: a cleaned flag, transaction begin and end, processing
 * feed entries, querying rows as a TableVO or a raw Cursor, handling unobserved records, reading
 * column metadata, and checking whether a feed is already stored.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import android.database.Cursor;

import com.nordenia.leaplibrary.feeding.api.vo.TableVO;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedEntry;
import com.nordenia.leaplibrary.feeding.impl.entities.HeaderList;

import java.util.Vector;

public interface TableDAO {
	
	public void setCleaned( boolean cleaned);
	
	public boolean isCleaned();
	
	public void beginTransaction() ;
	
	public void endTransaction() ;
	
	/**
	 * 
	 * Gets the records not observed of a table
	 * 
	 * @param idTable table id
	 * @param subscribedId  subscriber id 
	 * @return tablevo
	 * @throws DataAccessException
	 */
	TableVO getUnobservedTableRecords(String idTable, String subscribedId) throws DataAccessException;
	
	/**
	 * SubscribedFeedDAOImpl's save overloads call this for each feed of type "Table" and only
	 * print any exception it throws.
	 */
	public void process(FeedEntry feedEntry) throws DataAccessException;
	public void clean(String tableName) throws Exception;
	public TableVO query(String namecolumn, String where, String value, String type, String orderBy) throws DataAccessException;
	public void processUnobserved(String idfeed, String subscriberId) throws DataAccessException;
	public void processCancelUnobserved (String idfeed, String subscriberId) throws DataAccessException;
	public void dropTable(String value) throws DataAccessException;
	 HashTableFeed getColumnsInfo(String type, Vector<String> columnsNamesVector) throws DataAccessException ;
	public Cursor queryCursor(String namecolumn, String where, String value, String type, String orderBy) throws DataAccessException;
	public HeaderList getColumns(String feedId) throws DataAccessException;
	/**
	 * SubscribedFeedDAOImpl.save(Feed) seeds a status record only when this check and the asset
	 * store's check both report the feed absent.
	 */
	public boolean existFeed (String idFeed)  throws DataAccessException;
	

	
}
