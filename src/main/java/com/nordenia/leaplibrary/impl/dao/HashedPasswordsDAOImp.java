package com.nordenia.leaplibrary.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.nordenia.leaplibrary.impl.entities.HashedPassword;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * It represents the specific data access object for the hashed password entity
 */
class HashedPasswordsDAOImp implements HashedPasswordsDAO{
	private static final String TABLE_NAME="HashedPasswords";
	private DataBaseHelper databaseHelper=DataBaseHelper.getInstance();
	
	public HashedPasswordsDAOImp(){
		super();
	}

	/**
	 * It creates the table for the the hashed password entity and 
	 * all the fields  necessaries
	 * @throws DataAccessException
	 */
	@Override
	public void create() throws DataAccessException {
		try {
			// One row per sequence and subscriberId pair. SQLite only enforces the foreign key to
			// Profiles when foreign key support is switched on.
			String query = "CREATE TABLE IF NOT EXISTS HashedPasswords"
					+ " (sequence INTEGER, mask TEXT , hash TEXT ,subscriberId TEXT,PRIMARY KEY ("
					+ "sequence, subscriberId) , FOREIGN KEY("
					+ "subscriberId) REFERENCES Profiles(subscriberId)) ";
			databaseHelper.getDataBase().execSQL(query);

		} catch (Exception exception) {
			throw new DataAccessException(exception);
		}
	}

	
	/**
	 * It removes the table for the the hashed password entity
	 * @throws DataAccessException
	 */
	@Override
	public void drop() throws DataAccessException {
		try{
			String query="DROP TABLE "+TABLE_NAME;
			databaseHelper.getDataBase().execSQL(query);
		}catch(Exception e){
			throw new DataAccessException(e);
		}		
	}

	
	/**
	 * It finds all the hashed passwords of a profile
	 * @param subscriberId It is the identifier of the profile of user 
	 * @return List<HashedPassword> It is a list of the hashed passwords
	 * @throws DataAccessException It is fired in case there happens an access data error
	 */
	public List <HashedPassword> findBySubscriberId(String subscriberId) throws DataAccessException{
		
		// A subscriber with no rows gets an empty list, never null.
		List<HashedPassword> hashedPasswords=new ArrayList<HashedPassword>();
		Cursor cursor=null;
		
		try{
			String query="SELECT "+getSelectFields()+" FROM "+TABLE_NAME+" WHERE subscriberId=?";
			
			//Realizamos la consulta
			cursor=databaseHelper.getDataBase().rawQuery(query, new String[]{subscriberId});
						
			while (cursor.moveToNext()) {
				//Cargamos informacion del objeto de transferencia		
				HashedPassword hashedPassword=new HashedPassword();
				int i=0; 
				// Columns are read by index in getSelectFields order: sequence, mask, hash. The
				// selected subscriberId column is not read.
				hashedPassword.sequence=cursor.getInt(i++);
				hashedPassword.mask=cursor.getString(i++);
				hashedPassword.hash=cursor.getString(i++);
				//El subscriber ID no se incorpora al VO
				hashedPasswords.add(hashedPassword);
			}
		}catch(Exception e){
			throw new DataAccessException(e);
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}		
		return hashedPasswords;		
	}

	
	
	/**
	 * It removes all the hashed passwords of all the profiles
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
	 * It removes all the hashed passwords from a profile of user.
	 * @param subscriberId It is the identifier of the profile of user 
	 * @throws DataAccessException It is fired in case there happens an access data error
	 */
	@Override
	public void removeBySubscriberId(String subscriberId)
			throws DataAccessException {
		try{
			// subscriberId is bound as a parameter instead of being concatenated into the SQL.
			databaseHelper.getDataBase().delete(TABLE_NAME,"subscriberId =?", new String[]{subscriberId});
		}catch(Exception e){
			throw new DataAccessException(e);
		}			
	}

	
	/**
	 * It removes all the hashed passwords of a profile and after creates it. 
	 * @param subscriberId It is the identifier of the profile of user 
	 * @throws DataAccessException It is fired in case there happens an access data error
	 */
	@Override
	public void save(List<HashedPassword> hashedPassword,String subscriberId)
			throws DataAccessException {
		//Eliminamos relacion con el perfil
		removeBySubscriberId(subscriberId);
		boolean created=false;
		Cursor cursor=null;
		// The subscriber's old rows are already deleted at this point. The inserts share no
		// transaction with that delete, so a failure part way through leaves only the entries
		// inserted before it.
		try{
			//Guardamos
			for(HashedPassword password: hashedPassword){
				ContentValues values = new ContentValues();
				values.put("sequence", password.sequence);
				values.put("mask", password.mask);
				values.put("hash", password.hash);
				values.put("subscriberId", subscriberId);
				
				// This is a plain insert, not a replace. A second entry with the same sequence
				// breaks the primary key; SQLiteDatabase.insert reports that by returning -1
				// rather than throwing, so no exception reaches this method.
				databaseHelper.getDataBase().insert(TABLE_NAME, null, values);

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
	private String getSelectFields(){
		String fields="";
		fields +="sequence, "
				+"mask, "
				+"hash, ";
		fields +="subscriberId";
		return fields;		
	}
}
