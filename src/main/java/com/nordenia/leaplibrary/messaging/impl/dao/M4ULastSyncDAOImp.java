/*
 * Stores one last-sync timestamp per subscriber id and account code pair in an SQLite table
 * reached through DataBaseHelper. create builds the table with that pair as its primary key. save
 * performs an upsert by querying for the pair and then inserting or updating, and the finders turn
 * rows back into M4ULastSync objects. Timestamps are kept as text written and parsed by this
 * instance's SimpleDateFormat. Every database or parsing error is rethrown wrapped in
 * DataAccessException, and cursors are closed in finally blocks.
 */
package com.nordenia.leaplibrary.messaging.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;
import com.nordenia.leaplibrary.messaging.impl.entities.M4ULastSync;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * This class provides access to manage the table M4ULastSyncs on device's database.
 * 
 *
 */
public class M4ULastSyncDAOImp implements M4ULastSyncDAO {

	private static final String TABLE_NAME = "M4ULastSyncs";
	private static final String SYNC = "lastSync";
	private static final String ACC = "accountCode";
	private static final String SUBS_ID = "subscriberId";
	/**
	 * One pattern, with milliseconds, is used both to write and to read lastSync. Changing it
	 * would make rows written earlier fail to parse in find and findAll.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",Locale.getDefault());
	DataBaseHelper databaseHelper;
	
	public M4ULastSyncDAOImp(){
		// Takes the helper once from getInstance; each method asks it for the database at call
		// time.
		databaseHelper = DataBaseHelper.getInstance();
	}
	
	@Override
	public M4ULastSync find(String subscriberId, String accountCode) throws DataAccessException {
		M4ULastSync sync = null;
		String query;
		Cursor cursor = null;
		SQLiteDatabase database;
		String[] params;
		
		
		try{
			database = this.databaseHelper.getDataBase();
			query = "SELECT "+SYNC+" FROM "+TABLE_NAME+" WHERE "+SUBS_ID+"=? AND "+ACC+"=?";
			params = new String[2];
			params[0] = subscriberId;
			params[1] = accountCode;
			cursor = database.rawQuery(query, params);
			// Only the first matching row is read. When no row matches, sync stays null and null
			// is returned, so callers must handle a missing record.
			if(cursor.moveToFirst()){
				sync = new M4ULastSync();
				sync.subscriberId=subscriberId;
				sync.accountCode=accountCode;
				sync.lastSync=(dateFormat.parse(cursor.getString(0)));
			}
			
			return sync;
			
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
	public ArrayList<M4ULastSync> findAll() throws DataAccessException {
		M4ULastSync sync;
		ArrayList<M4ULastSync> data =  new ArrayList<M4ULastSync>();
		SQLiteDatabase database;
		String query;
		Cursor cursor = null;
		
		try{
			database = this.databaseHelper.getDataBase();
			query = "SELECT * FROM "+TABLE_NAME;
			cursor = database.rawQuery(query, null);
			
			while(cursor.moveToNext()){
				sync = new M4ULastSync();
				// Reads by position, which matches the column order declared in create:
				// subscriberId, accountCode, then lastSync.
				sync.subscriberId=(cursor.getString(0));
				sync.accountCode=(cursor.getString(1));
				sync.lastSync=((dateFormat.parse(cursor.getString(2))));
				data.add(sync);
			}
			return data;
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
	public void save(M4ULastSync message) throws DataAccessException{
		SQLiteDatabase database;
		ContentValues content;
		String query;
		Cursor cursor = null;
		boolean insert;
		String[] params;
		
		try{
			database = this.databaseHelper.getDataBase();
			query = "SELECT "+SUBS_ID+" , "+ACC+" FROM "+TABLE_NAME+" WHERE "+SUBS_ID+"=? AND "+ACC+"=?";
			params = new String[2];
			params[0] = message.subscriberId;
			params[1] = message.accountCode;
			
			cursor = database.rawQuery(query, params);
			// The existence check chooses between insert and update, because inserting an existing
			// pair would conflict with the primary key.
			insert = !cursor.moveToFirst();
			
			content = new ContentValues();
			content.put(SUBS_ID, message.subscriberId);
			content.put(ACC, message.accountCode);
			// Formatting a null lastSync throws here, and the exception is reported as
			// DataAccessException.
			content.put(SYNC, dateFormat.format(message.lastSync));
			
			if(insert)
				database.insert(TABLE_NAME, null, content);
			else{
				query = SUBS_ID+"=? AND "+ACC+"=?";				
				// Rewrites all three columns of the matched row; the key columns receive the
				// values they already had.
				database.update(TABLE_NAME, content, query,new String[]{message.subscriberId,message.accountCode});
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
	public void remove(String subscriberId, String accountCode) throws DataAccessException{
		SQLiteDatabase database;
		String query;
		String[] params;
		try{
			database = this.databaseHelper.getDataBase();
			query = SUBS_ID+"=? AND "+ACC+"=?";
			params = new String[2];
			params[0]=subscriberId;
			params[1]=accountCode;
			// Deleting a pair that has no row is not an error; nothing changes.
			database.delete(TABLE_NAME, query, params);
		}
		catch(Exception exception){
			throw new DataAccessException(exception);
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
			// Builds CREATE TABLE IF NOT EXISTS M4ULastSyncs with three TEXT columns and a
			// composite primary key on subscriberId and accountCode. The IF NOT EXISTS clause lets
			// repeated calls succeed.
			query.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (")
			.append(SUBS_ID+" TEXT ").append(", ")
			.append(ACC+" TEXT ").append(",")
			.append(SYNC+" TEXT ").append(", ")
			.append("PRIMARY KEY").append(" (")
			.append(SUBS_ID).append(" , ")
			.append(ACC).append(")")
			.append(")");
			database.execSQL(query.toString());
		}
		catch(Exception exception){
			throw new DataAccessException(exception);
		}
	}
}
