/*
 * Persists report actions in an SQLite table obtained from DataBaseHelper, one row per action with
 * its application, item, action id, timestamps, message id and account code. save upserts by
 * looking for a row with the same subscriber, item, action id and moment, then inserting or
 * updating. findAll and findBySubscriber map rows back to ReportAction objects collected in a
 * ReportActionList. Removal works by subscriber, optionally narrowed to one account, or over the
 * whole table. Every failure is rethrown as DataAccessException, and cursors are closed in finally
 * blocks.
 */
package com.nordenia.leaplibrary.messaging.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;
import com.nordenia.leaplibrary.messaging.impl.entities.ReportAction;
import com.nordenia.leaplibrary.messaging.impl.entities.ReportActionList;

/**
 * This class provides access to manage the report action on device's database.
 * 
 *
 */
public class ReportActionDAOImp implements ReportActionDAO {

	private static final String TABLE_NAME = "RepoActions";
	private static final String MESS_ID = "messageId";
	private static final String ACTION_MOM = "actionMoment";
	private static final String ITEM_CRE = "itemCreation";
	private static final String ACTION_ID = "actionId";
	private static final String ITEM_ID = "itemId";
	private static final String APP_VER = "applicationVersion";
	private static final String APP = "application";
	private static final String ACC_CODE = "accountCode";
	private static final String SUBS_ID = "subscriberId";

	DataBaseHelper databaseHelper;
	
	public ReportActionDAOImp(){
		// Captures the helper once; the database itself is fetched on each call.
		databaseHelper = DataBaseHelper.getInstance();
	}
	
	@Override
	public ReportActionList findAll() throws DataAccessException {
		ReportActionList actions  = new ReportActionList(); 
		ReportAction action;
		SQLiteDatabase database;
		String query;
		Cursor cursor = null;
		try{
			database = this.databaseHelper.getDataBase();
			query = "SELECT * FROM "+TABLE_NAME;
			// Columns are read by position, so this mapping depends on the column order declared
			// in create. Adding or reordering columns there shifts every index here.
			cursor = database.rawQuery(query,null);			
			
			while(cursor.moveToNext()){
				action = new ReportAction();
				action.subscriberId = cursor.getString(0);
				action.application = cursor.getString(1);
				action.applicationVersion = cursor.getString(2);
				action.itemId = cursor.getString(3);
				// actionId is read as an int and the two time columns as longs, mirroring how save
				// stores them.
				action.actionId = cursor.getInt(4);
				action.itemCreation = cursor.getLong(5);
				action.actionMoment = (cursor.getLong(6));	
				action.messageId = (cursor.getString(7));
				action.accountCode = (cursor.getString(8));
				actions.add(action);
			}
			
		}
		catch(Exception exception){
			throw new DataAccessException(exception);
		}
		finally{
			if(cursor != null)
				cursor.close();
		}
		return actions;
	}

	@Override
	public void save(ReportAction action) throws DataAccessException{
		SQLiteDatabase database;
		ContentValues content;
		String query;
		Cursor cursor = null;
		boolean insert;
		String[] params;
		
		try{
			database = this.databaseHelper.getDataBase();
			// one row per action: the subscriber's item, action and moment
			query = "SELECT "+SUBS_ID+" FROM "+TABLE_NAME+" WHERE "+SUBS_ID+"=? AND "+ITEM_ID+"=? AND "+ACTION_ID+"=? AND "+ACTION_MOM+"=?";
			// Numeric fields are bound as decimal strings because rawQuery takes only string
			// arguments. The same array is reused as the update's where arguments, so both
			// statements address the same row.
			params = new String[]{action.subscriberId, action.itemId, String.valueOf(action.actionId), String.valueOf(action.actionMoment)};
			
			cursor = database.rawQuery(query, params);
			// An empty cursor means there is no matching row, so the action is inserted; otherwise
			// the existing row is overwritten in every column.
			insert = !cursor.moveToFirst();
			
			content = new ContentValues();
			content.put(SUBS_ID, action.subscriberId);
			content.put(APP, action.application);
			content.put(APP_VER, action.applicationVersion);
			content.put(ITEM_ID, action.itemId);
			content.put(ACTION_ID, action.actionId);
			content.put(ITEM_CRE, action.itemCreation);
			content.put(ACTION_MOM, action.actionMoment);
			content.put(MESS_ID, action.messageId);
			content.put(ACC_CODE, action.accountCode);
			
			if(insert)
				database.insert(TABLE_NAME, null, content);
			else{
				query = SUBS_ID+"=? AND "+ITEM_ID+"=? AND "+ACTION_ID+"=? AND "+ACTION_MOM+"=?";
				// This where clause lists the same four columns in the same order as the lookup,
				// which is what lets params be reused.
				database.update(TABLE_NAME, content, query, params);
			}
		}
		catch(Exception exception){
			throw new DataAccessException(exception);
		}
		finally{
			if(cursor != null)
				cursor.close();
		}
	}

	@Override
	public void removeAll() throws DataAccessException{
		SQLiteDatabase database;
		String query;
		try{
			database = this.databaseHelper.getDataBase();
			query = "DELETE FROM "+TABLE_NAME;
			database.execSQL(query);
		}
		catch(Exception exception){
			throw new DataAccessException(exception);
		}
	}
	
	@Override
	public void drop() throws DataAccessException{
		SQLiteDatabase database;
		String query;
		try{
			database = this.databaseHelper.getDataBase();
			query = "DROP TABLE "+TABLE_NAME;
			database.execSQL(query);
		}
		catch(Exception exception){
			throw new DataAccessException(exception);
		}
	}
	
	@Override
	public void create() throws DataAccessException{
		SQLiteDatabase database;
		StringBuilder query;
		
		try{
			database = this.databaseHelper.getDataBase();
			query = new StringBuilder();
			// The primary key spans subscriber, account, item, action id and moment, so one
			// subscriber can hold many actions. IF NOT EXISTS lets repeated calls succeed.
			query.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (")
			.append(SUBS_ID+" TEXT").append(", ")
			.append(APP+" TEXT").append(", ")
			.append(APP_VER+" TEXT").append(", ")
			.append(ITEM_ID+" INTEGER").append(", ")
			.append(ACTION_ID+" INTEGER").append(", ")
			.append(ITEM_CRE+" INTEGER").append(", ")
			.append(ACTION_MOM+" TEXT").append(", ")
			.append(MESS_ID+" TEXT").append(", ")
			.append(ACC_CODE+" TEXT").append(", ")
			.append("PRIMARY KEY ").append("(")
			.append(SUBS_ID).append(", ")
			.append(ACC_CODE).append(", ").append(ITEM_ID).append(", ").append(ACTION_ID).append(", ").append(ACTION_MOM).append(")")
			.append(")");
			database.execSQL(query.toString());
		}
		catch(Exception exception){
			throw new DataAccessException(exception);
		}
	}

	@Override
	public ReportActionList findBySubscriber(String subscriberId, String accountCode) throws DataAccessException {
		ReportActionList actions  = new ReportActionList(); 
		ReportAction action;
		SQLiteDatabase database;
		String query;
		Cursor cursor = null;
		String[] params;
		try{
			database = this.databaseHelper.getDataBase();
			// Selects every column except the two filter columns, so index 0 below is application.
			query = "SELECT " +APP+", "+APP_VER+", "+ITEM_ID+", "+ACTION_ID+", "+ITEM_CRE
					+", "+ACTION_MOM+", "+MESS_ID+" FROM "+TABLE_NAME+" WHERE "+SUBS_ID+"=? AND "+ACC_CODE+"=?";
			params = new String[2];
			params[0] = subscriberId;
			params[1] = accountCode;
			cursor = database.rawQuery(query,params);			
			
			while(cursor.moveToNext()){
				action = new ReportAction();
				// Filled from the arguments, which the where clause guarantees are equal to the
				// row's values.
				action.subscriberId = subscriberId;
				action.application = cursor.getString(0);
				action.applicationVersion = cursor.getString(1);
				action.itemId = cursor.getString(2);
				action.actionId = cursor.getInt(3);
				action.itemCreation = cursor.getLong(4);
				action.actionMoment = cursor.getLong(5);	
				action.messageId = (cursor.getString(6));
				action.accountCode = accountCode;
				actions.add(action);
			}
			
		}
		catch(Exception exception){
			throw new DataAccessException(exception);
		}
		finally{
			if(cursor != null)
				cursor.close();
		}
		// A subscriber with no rows yields an empty list, never null.
		return actions;
	}

	@Override
	public void remove(String reportAction, String accountCode) throws DataAccessException{
		SQLiteDatabase database;
		String query;
		String[] params;
		try{
			database = this.databaseHelper.getDataBase();
			// The parameter named reportAction is matched against the subscriberId column, so this
			// deletes every action of that subscriber under the given account.
			query = SUBS_ID+" = ? AND "+ACC_CODE+"=?";
			params = new String[2];
			params[0]=reportAction;
			params[1]=accountCode;
			database.delete(TABLE_NAME, query, params);
		}
		catch(Exception exception){
			throw new DataAccessException(exception);
		}
	}

	@Override
	public void removeBySubscriber(String reportAction) throws DataAccessException {
		SQLiteDatabase database;
		String query;
		try{
			database = this.databaseHelper.getDataBase();
			// Deletes the subscriber's actions across all accounts; an unknown subscriber deletes
			// nothing.
			query = SUBS_ID+" = ?";
			database.delete(TABLE_NAME, query, new String[]{reportAction});
		}
		catch(Exception exception){
			throw new DataAccessException(exception);
		}
	}
}
