/*
 * Stores use reports in an SQLite table, one row per report, and reads them back as UseReportList
 * objects. Each method gets the database from the shared DataBaseHelper and wraps any failure in
 * DataAccessException. The other methods expect the table that create builds. Dates are kept as
 * text that one formatter both writes and parses. Each row carries the account code and subscriber
 * id that the queries filter and group by.
 */
package com.nordenia.leaplibrary.clickthrough.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.clickthrough.impl.entities.UseReport;
import com.nordenia.leaplibrary.clickthrough.impl.entities.UseReportList;
import com.nordenia.leaplibrary.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;

public class UseReportDAOImpl implements UseReportDAO {
	
	/**
	 * These table and column names are used both in the schema and in every query.
	 */
	public static final String TABLE_NAME  	= "UseReports";
	public static final String ID  		  	= "id";
	public static final String POSTED  		= "postedAt";
	public static final String VIEW  		= "view";
	public static final String ACTION  		= "action";	
	public static final String ACTION_PARAMS= "actionParameters";	
	public static final String ELEMENT	  	= "elementName";	
	public static final String NAVIG_TO		= "navigateTo";	
	public static final String NAVIG_FROM	= "navigateFrom";	
	public static final String LOCATION		= "location";
	public static final String ACC_CODE 	= "accountCode";
	public static final String SUBS_ID  	= "subscriberId";
	
	/**
	 * Writes postedAt as text with millisecond precision and parses it back with the same pattern,
	 * formatted under the device's default locale.
	 */
	private SimpleDateFormat dateFormat		= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
	
	DataBaseHelper databaseHelper			= DataBaseHelper.getInstance();
	
	
	/**
	 * IF NOT EXISTS makes repeated calls harmless once the table exists. Every column except the
	 * integer id is TEXT, and id is the primary key.
	 */
	@Override
	public void create() throws DataAccessException {
		try {
			String ddl = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + 
																			ID 				+ " INTEGER, " +
																			POSTED 			+ " TEXT, " +
																			VIEW			+ " TEXT, " +
																			ACTION 			+ " TEXT, " + 
																			ACTION_PARAMS 	+ " TEXT, " +
																			ELEMENT 		+ " TEXT, " +
																			NAVIG_TO 		+ " TEXT, " +
																			NAVIG_FROM 		+ " TEXT, " +
																			LOCATION 		+ " TEXT, " +																			
																			ACC_CODE 		+ " TEXT, " +
																			SUBS_ID 		+ " TEXT, " +
																			"PRIMARY KEY (" + ID + ")" +
																	")";	
			
			SQLiteDatabase dataBase = databaseHelper.getDataBase();
			dataBase.execSQL(ddl);
					
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
		
	}	
	
	/**
	 * Updates the row that has the report's id if one exists, and inserts a new row otherwise, so
	 * saving the same report twice leaves one row. The id always comes from the report, not from
	 * the database. A null postedAt makes the format call throw, and that surfaces as
	 * DataAccessException.
	 */
	@Override
	public void saveUseReport(UseReport table) throws DataAccessException {

		Cursor cursor = null;
		boolean isNewRecord = true;
		
		try {
			
			//Search if the row exists in the table
			cursor = databaseHelper.getDataBase().rawQuery
					("SELECT " + ID + " FROM " + TABLE_NAME +
					" WHERE " + ID + "=?", 
					new String[]{String.valueOf(table.id)});

			if (cursor.moveToFirst()) {
				isNewRecord = false;
			}

			//Insert or update if exists
			ContentValues values = new ContentValues();
			values.put(ID, table.id);
			values.put(POSTED, dateFormat.format(table.postedAt));
			values.put(VIEW, table.view);
			values.put(ACTION, table.action);
			values.put(ACTION_PARAMS, table.actionParameters);
			values.put(ELEMENT, table.elementName);
			values.put(NAVIG_TO, table.navigateTo);
			values.put(NAVIG_FROM, table.navigateFrom);
			values.put(LOCATION, table.location);
			values.put(ACC_CODE, table.accountCode);
			values.put(SUBS_ID, table.susbcriberId);

			if (isNewRecord) {
				databaseHelper.getDataBase().insert(TABLE_NAME, null, values);
			} else {
				databaseHelper.getDataBase().update(TABLE_NAME, values, ID + "=?", 
						new String[] {String.valueOf(table.id)});
			}

		}
		catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			// The lookup cursor is closed whether the write succeeded or failed.
			if (cursor != null) {
				cursor.close();
			}
		}

	}	
	
	/**
	 * Reads the reports of one account and subscriber in ascending id order. The account code and
	 * subscriber id of each result are copied from the arguments, because they are not selected.
	 */
	@Override
	public UseReportList getUseReport(int maxRecors, String accountCode,
			String subscriberId) throws DataAccessException {
		Cursor cursor = null;
		UseReportList list = new UseReportList(); 
		
		try {
		
			String sql = "SELECT " + ID + ", " + POSTED + ", " + VIEW + ", " + ACTION + ", " + ACTION_PARAMS + ", " + ELEMENT + ", " + NAVIG_TO + ", " + NAVIG_FROM + ", " + LOCATION + 
					" FROM " + TABLE_NAME + 
					" WHERE " + SUBS_ID + "=?" +
					" AND "   + ACC_CODE + "=?" +
					" ORDER BY " + ID;
			
			cursor = databaseHelper.getDataBase().rawQuery(sql, new String[] {subscriberId, accountCode});

			for (int i = 0; cursor.moveToNext() && i <= maxRecors; i++) {
				
				// A row that fails to convert is printed and skipped without ending the read, for
				// example postedAt text the pattern cannot parse. It still counts toward the
				// limit.
				try {
				
					UseReport useReport = new UseReport();
	
					useReport.id 				= cursor.getLong(0);
					useReport.postedAt 			= dateFormat.parse(cursor.getString(1));
					useReport.view 				= cursor.getString(2);
					useReport.action 			= cursor.getString(3);
					useReport.actionParameters 	= cursor.getString(4);
					useReport.elementName 		= cursor.getString(5);
					useReport.navigateTo 		= cursor.getString(6);
					useReport.navigateFrom 		= cursor.getString(7);
					useReport.location 			= cursor.getString(8);
	
					useReport.accountCode 		= accountCode;
					useReport.susbcriberId 		= subscriberId;
						
					list.add(useReport);
									
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return list;
	}
	
	/**
	 * Reads the reports of one subscriber across all accounts and takes each account code from its
	 * row. The query has no ORDER BY, so the rows come in whatever order SQLite returns. Rows that
	 * fail to convert are skipped as in getUseReport.
	 */
	@Override
	public UseReportList getUseReportAccounts(int maxRecors, String subscriberId) throws DataAccessException {
		Cursor cursor = null;
		UseReportList list = new UseReportList(); 
		
		try {
		
			String sql = "SELECT " + ID + ", " + POSTED + ", " + VIEW + ", " + ACTION + ", " + ACTION_PARAMS + ", " + ELEMENT + ", " + NAVIG_TO + ", " + NAVIG_FROM + ", " + LOCATION + ", " + ACC_CODE + 
					" FROM " + TABLE_NAME + 
					" WHERE " + SUBS_ID + "=?";
				
			cursor = databaseHelper.getDataBase().rawQuery(sql, new String[] {subscriberId});
			
			for (int i = 0; cursor.moveToNext() && i <= maxRecors; i++) {			
					
				
				try {
					
					UseReport useReport = new UseReport();
	
					useReport.id 				= cursor.getLong(0);
					useReport.postedAt 			= dateFormat.parse(cursor.getString(1));
					useReport.view 				= cursor.getString(2);
					useReport.action 			= cursor.getString(3);
					useReport.actionParameters 	= cursor.getString(4);
					useReport.elementName 		= cursor.getString(5);
					useReport.navigateTo 		= cursor.getString(6);
					useReport.navigateFrom 		= cursor.getString(7);
					useReport.location 			= cursor.getString(8);
	
					useReport.accountCode 		= cursor.getString(9);
					useReport.susbcriberId 		= subscriberId;
						
					list.add(useReport);
									
				} catch (Exception e) {
					e.printStackTrace();
				}
			}		
		
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return list;
	}	

	
	
	/**
	 * COUNT(*) always yields one row, so the result is the number of rows matching both the
	 * subscriber id and the account code, and 0 when none match.
	 */
	@Override
	public int getUseReportSize(String accountCode, String subscriberId) throws DataAccessException {
		
		Cursor cursor = null;
		int size = 0;
		
		try {

			String sql = "SELECT COUNT(*) " +
					" FROM " + TABLE_NAME + 
					" WHERE " + SUBS_ID + "=?" +
					" AND "   + ACC_CODE + "=?";
		
			cursor = databaseHelper.getDataBase().rawQuery(sql, new String[] {subscriberId, accountCode});
			
			if (cursor.moveToFirst()) {
				size = cursor.getInt(0);
			} 
			
			
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}		
		return size;
	}

	/**
	 * Counts every row in the table regardless of account or subscriber.
	 */
	@Override
	public int getUseReportFullSize() throws DataAccessException {
		
		Cursor cursor = null;
		int size = 0;
		
		try {

			String sql = "SELECT COUNT(*) " +
					" FROM " + TABLE_NAME ;
		
			cursor = databaseHelper.getDataBase().rawQuery(sql, null);
			
			if (cursor.moveToFirst()) {
				size = cursor.getInt(0);
			} 
			
			
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}		
		return size;
	}

	/**
	 * Without IF EXISTS, dropping a table that is not there fails and is rethrown as
	 * DataAccessException.
	 */
	@Override
	public void drop() throws DataAccessException {
		
		try {
			
			SQLiteDatabase dataBase = databaseHelper.getDataBase();
			
			String ddl = "DROP TABLE " + TABLE_NAME;	
			
			dataBase.execSQL(ddl);
					
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
		
	}

	/**
	 * Deletes the given reports one at a time by id, so a failure midway leaves the earlier
	 * reports already deleted. An id with no row deletes nothing.
	 */
	@Override
	public void cleanUseReport(UseReportList list) throws DataAccessException {

		SQLiteDatabase dataBase; 
		String whereClause;
		
		try {
			int size = list.size();
			
			for (int i = 0; i < size; i++) {
				UseReport report = list.get(i); 
				
				dataBase = databaseHelper.getDataBase();
				whereClause = ID + " = ?";
				dataBase.delete(TABLE_NAME, whereClause, new String[]{String.valueOf(report.id)});
			} 
		} catch (Exception e) {
			throw new DataAccessException(e);
		} 
	}
	
	/**
	 * Removes all reports of one account and subscriber in a single delete.
	 */
	@Override
	public void cleanUseReport( String accountCode, String subscriberId) throws DataAccessException {

		SQLiteDatabase dataBase; 
		String whereClause;
		
		try {
			
			dataBase = databaseHelper.getDataBase();
			whereClause = SUBS_ID + " = ? AND " + ACC_CODE + "=?";
			dataBase.delete(TABLE_NAME, whereClause, new String[]{subscriberId, accountCode});
			
		} catch (Exception e) {
			throw new DataAccessException(e);
		} 
	}

	
	/**
	 * GROUP BY yields one row per distinct account code, with its row count. Hashtable refuses
	 * null keys, so a group whose account code is null makes put throw, and that is rethrown as
	 * DataAccessException. A subscriber with no rows gets an empty table.
	 */
	@Override
	public Hashtable<String, Integer> countRecordsGroupByAccount(String subscriberId) throws DataAccessException {
		
		Cursor 					cursor 					= null; 
		Hashtable<String, Integer> response 			= new Hashtable<String, Integer>();
		
		try {
			
			String sql = "SELECT " + ACC_CODE + ", count(*) " +
					" FROM " + TABLE_NAME + 
					" WHERE " + SUBS_ID + "=?" +
					" GROUP BY " + ACC_CODE;
	
			cursor = databaseHelper.getDataBase().rawQuery(sql, new String[] {subscriberId});
			
			while(cursor.moveToNext()) {
				String accountCode = cursor.getString(0);
				Integer count = cursor.getInt(1);
				
				response.put(accountCode, count);
			}
		
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		
		return response;
	}	

}
