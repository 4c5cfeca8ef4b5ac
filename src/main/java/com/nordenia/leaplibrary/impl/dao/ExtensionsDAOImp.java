package com.nordenia.leaplibrary.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * It represents the specific data access object for the leap extension entity
 */
class ExtensionsDAOImp implements ExtensionsDAO{
	
	private DataBaseHelper databaseHelper=DataBaseHelper.getInstance();
	
	private static final String TABLE_NAME="Extensions";
	
	public ExtensionsDAOImp(){}
	
	
	/**
	 * It creates the table for the the leap extension entity and 
	 * all the fields  necessaries
	 * @throws DataAccessException
	 */
	@Override
	public void create() throws DataAccessException {
		try {

			// The key combines application, key, accountCode and subscriberId. The same key name
			// can therefore exist once per application, account and subscriber. SQLite only
			// enforces the foreign key to Profiles when foreign key support is switched on.
			String query = "CREATE TABLE IF NOT EXISTS " + " " + TABLE_NAME
					+ " (" + "application" + " TEXT , " + "key" + " TEXT, "
					+ "value" + " TEXT , " + "type" + " TEXT , "
					+ "accountCode" + " TEXT , " + "subscriberId"
					+ " TEXT, PRIMARY KEY (" + "application" + " , " + "key"
					+ " , " + "accountCode" + ", " + "subscriberId"
					+ ") , FOREIGN KEY(" + "subscriberId"
					+ ") REFERENCES Profiles(" + "subscriberId" + ")) ";
			databaseHelper.getDataBase().execSQL(query);
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	
	/**
	 * It removes the table for the the leap extension entity
	 * @throws DataAccessException
	 */
	@Override
	public void drop() throws DataAccessException {
		try{
			// Without IF EXISTS, this throws when the table is missing, and the error reaches the
			// caller as DataAccessException.
			String query="DROP TABLE "+TABLE_NAME;
			databaseHelper.getDataBase().execSQL(query);
		}catch(Exception e){
			throw new DataAccessException(e);
		}
	}

	
	/**
	 * It finds all the extensions of a subscriber
	 * @param subscriberId It is the identifier of the profile of user 
	 * @return List<Extension> It is a list of the leap extensions
	 * @throws DataAccessException It is fired in case there happens an access data error
	 */
	public List <Extension> findBySubscriberId(String subscriberId) throws DataAccessException{
		
		// A subscriber with no rows gets an empty list, never null.
		List<Extension> extensions=new ArrayList<Extension>();
		Cursor cursor=null;
		
		try{
			// subscriberId is bound as a parameter instead of being concatenated into the SQL.
			String query="SELECT "+getSelectFields()+" FROM "+TABLE_NAME+" WHERE subscriberId=?";
			
			//Realizamos la consulta
			cursor=databaseHelper.getDataBase().rawQuery(query, new String[]{subscriberId});
			
			Profile profile=new Profile();
			while(cursor.moveToNext()){
				//Cargamos informacion del objeto de transferencia
				int i=0;
				// One Profile instance acts as the factory for every row, and its result is cast
				// to Extension.
				Extension extension=(Extension) profile.createExtensionVO();
				
				// Columns are read by index in getSelectFields order: application, key, value,
				// type, accountCode. The sixth column, subscriberId, is not read.
				extension.application=cursor.getString(i++);
				extension.key=cursor.getString(i++);
				extension.value=cursor.getString(i++);
				extension.type=cursor.getString(i++);
				extension.accountCode=cursor.getString(i++);
				//El subscriber ID no se incorpora al VO
				extensions.add(extension);
			}
			
		}catch(Exception e){
			throw new DataAccessException(e);
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return extensions;
	}
	
	
	/**
	 * It removes all the leap extension of all the profiles
	 * @throws DataAccessException
	 */
	@Override
	public void removeAll() throws DataAccessException {
		try{
			// Clears the rows of every subscriber but keeps the table.
			String query="DELETE FROM "+TABLE_NAME;
			databaseHelper.getDataBase().execSQL(query);
		}catch(Exception e){
			throw new DataAccessException(e);
		}
		
	}
	
	
	/**
	 * It removes all the extension from a profile of user.
	 * @param subscriberId It is the identifier of the profile of user 
	 * @throws DataAccessException It is fired in case there happens an access data error
	 */
	@Override
	public void removeBySubscriberId(String subscriberId)
			throws DataAccessException {
		try{
			// Returns normally whether or not any rows matched.
			databaseHelper.getDataBase().delete(TABLE_NAME,"subscriberId=?", new String[]{subscriberId});
		}catch(Exception e){
			throw new DataAccessException(e);
		}		
	}
	
	
	
	/**
	 * It removes all the extensions of a profile and after creates it. 
	 * @param subscriberId It is the identifier of the profile of user 
	 * 
	 * @throws DataAccessException It is fired in case there happens an access data error
	 */
	@Override
	public void save(List<Extension> extensions,String subscriberId) throws DataAccessException {
		//Eliminamos relacion con el perfil
		removeBySubscriberId(subscriberId);
		boolean created=false;
		Cursor cursor=null;
		// The subscriber's old rows are already deleted at this point. The inserts share no
		// transaction with that delete, so a failure part way through leaves only the entries
		// inserted before it. An empty list simply clears the subscriber's extensions.
		try{
			//Guardamos
			for(Extension extension: extensions){
				ContentValues values = new ContentValues();
				values.put("application", extension.application);
				values.put("key", extension.key);
				values.put("value", extension.value);
				values.put("type", extension.type);
				values.put("accountCode", extension.accountCode);
				values.put("subscriberId", subscriberId);
				databaseHelper.getDataBase();
				// CONFLICT_REPLACE means that list entries sharing application, key and
				// accountCode keep only the last one. For example, two entries for the same
				// application and key under one account end up as a single row.
				databaseHelper.getDataBase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
		}catch(Exception e){
			throw new DataAccessException(e);
		}finally{
			if(created){
				cursor.close();
				cursor=null;
			}
		}
		
	}
	
	/**
	 * This column order is the index order that findBySubscriberId reads.
	 */
	private String getSelectFields() {
		String fields = "";

		fields += "application, "
				+"key, "
				+"value, "
				+"type, "
				+"accountCode, "
				+"subscriberId";

		return fields;
	}

}
