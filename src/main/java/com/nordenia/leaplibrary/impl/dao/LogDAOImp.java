package com.nordenia.leaplibrary.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

import java.util.ArrayList;
import java.util.List;

public class LogDAOImp implements LogDAO {
	
	private static final String TABLE_NAME="Logs";	
	private DataBaseHelper databaseHelper=DataBaseHelper.getInstance();
	
	/**
	 * It removes the first logsToDelete logs of the database
	 * @param logsToDelete it is the number of logs that are going to be deleted
	 * @throws DataAccessException It is fired in case there happens an access data error
	 */
	public void cleanLogs(int logsToDelete) throws DataAccessException{
		try{
			// Deletes the logsToDelete oldest entries, lowest Id first. With Ids 1 to 10 and
			// logsToDelete 3, Ids 1, 2 and 3 are removed. A count above the row total removes
			// everything. SQLite treats a negative LIMIT as no limit, so a negative count also
			// removes everything.
			String query="DELETE FROM "+TABLE_NAME+" WHERE Id IN (SELECT Id FROM "+TABLE_NAME+" ORDER BY Id LIMIT "+String.valueOf(logsToDelete)+")";
			databaseHelper.getDataBase().execSQL(query);
		}catch(Exception e){
			throw new DataAccessException(e);
		}		
	}
	
	/**
	 * It creates the Logs table
	 * @throws DataAccessException It is fired in case there happens an access data error
	 */
	public void create() throws DataAccessException{
		try{
			// AUTOINCREMENT stops SQLite from reusing the Ids of deleted rows. Ordering by Id
			// therefore stays oldest first after cleanLogs.
			String query="CREATE TABLE IF NOT EXISTS Logs " +
					"(Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"Detail TEXT)";
			databaseHelper.getDataBase().execSQL(query);

		}catch(Exception e){
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * It drops the Logs table
	 * @throws DataAccessException It is fired in case there happens an access data error
	 */
	public void drop() throws DataAccessException{
		try{
			String query="DROP TABLE "+TABLE_NAME;
			databaseHelper.getDataBase().execSQL(query);
		}catch(Exception e){
			throw new DataAccessException(e);
		}
	}
	
	
	/**
	 * It obtains the first logNum logs of the database
	 * @param logNum it is the number of logs that are to obtain
	 * @return List<String> It is the list of the logs
	 * @throws DataAccessException It is fired in case there happens an access data error
	 */
	public List<String> find(int logNum) throws DataAccessException{
		List <String> logs= new ArrayList();
		Cursor cursor=null;
		
		try{			
			// Returns the logNum oldest entries. As in cleanLogs, a negative logNum means no
			// limit.
			String query="SELECT Detail FROM "+TABLE_NAME+" ORDER BY Id LIMIT "+String.valueOf(logNum);
			
			//Realizamos la consulta
			cursor=databaseHelper.getDataBase().rawQuery(query, null);
					
			while (cursor.moveToNext()) {
				//Cargamos informacion del objeto de transferencia
				
				String log=cursor.getString(0);
				
				logs.add(log);
			}
		}catch(Exception e){
			throw new DataAccessException(e);
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return logs;
	}
	
	
	/**
	 * It obtains the number of logs in the database
	 * @return the number of the logs in the database
	 * @throws DataAccessException It is fired in case there happens an access data error
	 */
	public int getLogSize() throws DataAccessException{
		int size=0;
		Cursor cursor=null;
		try{
			String query="SELECT COUNT(Id) FROM "+TABLE_NAME;
			cursor=databaseHelper.getDataBase().rawQuery(query,null);
			// COUNT always yields exactly one row; the moveToFirst check only guards the read.
			if (cursor.moveToFirst()) size=cursor.getInt(0);
		}catch(Exception e){
			throw new DataAccessException(e);
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return size;
	}
		
	
	
	/**
	 * It saves a new log in the database
	 * @throws DataAccessException It is fired in case there happens an access data error
	 */
	public void save(String detail) throws DataAccessException{
		ContentValues values= new ContentValues();
		values.put("Detail", detail);
		// Id is left out so that SQLite assigns the next increasing value.
		databaseHelper.getDataBase().insert(TABLE_NAME,null, values);
	}
	
}
