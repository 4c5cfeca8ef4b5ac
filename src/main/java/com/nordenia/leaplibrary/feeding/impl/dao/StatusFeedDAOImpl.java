/*
 * Keeps one row per feed status in the SQLite table "Feeds", keyed by idFeed. It uses the shared
 * DataBaseHelper database. find reads a row back into a StatusFeed, save inserts or updates it,
 * remove and removeAll delete rows, and createTable and dropTable manage the table itself.
 * Booleans are stored as 1/0 integers and dates as text through IsoDate. Failures reach callers as
 * DataAccessException.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

public class StatusFeedDAOImpl implements StatusFeedDAO {

    /**
     * Column names shared by the SQL strings and ContentValues keys, so the statements and saved
     * values always name the same columns.
     */
    public static interface ColumnsStatusFeed  {

        String ID_FEED          = "idFeed";
        String SEQUENCE         = "sequenceNumber";
        String NAME             = "name";
        String DESCRIPTION      = "description";
        String TYPE             = "type";
        String LASTSYNCHEDAT    = "lastSynchedAt";
        String OPTIMIZED        = "optimized";
        String CONCILIATE       = "conciliate";

    }

    private static final String TABLE_NAME = "Feeds";

    /**
     * Taken from the DataBaseHelper singleton when the object is created, so every instance of
     * this DAO works on the same database.
     */
    private DataBaseHelper databaseHelper = DataBaseHelper.getInstance();

    public StatusFeedDAOImpl() {   }

    /**
     * Returns null when no row has this idFeed. The loop keeps the last row read, but idFeed is
     * the primary key, so at most one row matches.
     */
    @Override
    public StatusFeed find(String document) throws DataAccessException {
        Cursor cursor = null;
        StatusFeed statusFeed = null;
        try {

            // A failed query is only printed here and leaves cursor null. The moveToFirst call
            // below then throws, and that is rethrown as DataAccessException.
            try {
                cursor = databaseHelper.getDataBase().rawQuery("SELECT " + getSelectFields() + " FROM " + TABLE_NAME + " WHERE idFeed=?", new String[] { document });            
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (cursor.moveToFirst()) {
                    do {                                    
                        statusFeed = new StatusFeed();
                        // The indexes follow the order built by getSelectFields (type at 3,
                        // description at 4), not the order of the CREATE TABLE columns.
                        statusFeed.idFeed           	= cursor.getString(0);
                        statusFeed.sequenceNumber   	= cursor.getString(1);
                        statusFeed.name             	= cursor.getString(2);
                        statusFeed.type             	= cursor.getString(3);
                        statusFeed.description      	= cursor.getString(4);
                        // Uses the same format argument, 3, as save, so dates read back the way
                        // they were written.
                        statusFeed.lastSynchedAt    	= IsoDate.stringToDate(cursor.getString(5), 3);
                        // Only a stored 1 reads as true, matching the 1/0 that save writes.
                        statusFeed.optimized			= cursor.getInt(6) == 1;
                        statusFeed.conciliate			= cursor.getInt(7) == 1;
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                throw new DataAccessException(e);
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return statusFeed;
    }    

    @Override
    public void save(StatusFeed aStatusFeed) throws DataAccessException {
        Cursor cursor = null;
        try {
            cursor = databaseHelper.getDataBase().rawQuery("SELECT " + ColumnsStatusFeed.ID_FEED + " FROM " + TABLE_NAME + " WHERE " + ColumnsStatusFeed.ID_FEED + "=?", new String[] { aStatusFeed.idFeed });

            // An empty result means no row has this idFeed yet, so the values are inserted;
            // otherwise the existing row is updated in place.
            boolean isNew = !cursor.moveToFirst();

            ContentValues values = new ContentValues();

            values.put(ColumnsStatusFeed.ID_FEED            , aStatusFeed.idFeed);
            values.put(ColumnsStatusFeed.SEQUENCE           , aStatusFeed.sequenceNumber);
            values.put(ColumnsStatusFeed.NAME               , aStatusFeed.name);
            values.put(ColumnsStatusFeed.TYPE               , aStatusFeed.type);
            values.put(ColumnsStatusFeed.DESCRIPTION        , aStatusFeed.description);
            values.put(ColumnsStatusFeed.LASTSYNCHEDAT      , IsoDate.dateToString(aStatusFeed.lastSynchedAt, 3));
            values.put(ColumnsStatusFeed.OPTIMIZED			, aStatusFeed.optimized ? 1 : 0);
            values.put(ColumnsStatusFeed.CONCILIATE			, aStatusFeed.conciliate ? 1 : 0);

            if (isNew) {
                databaseHelper.getDataBase().insert(TABLE_NAME, null, values);
            } else {
                databaseHelper.getDataBase().update(TABLE_NAME, values, ColumnsStatusFeed.ID_FEED + "=?", new String[] { aStatusFeed.idFeed });
            }

        } catch (Exception e) {
            throw new DataAccessException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }            
    }

    @Override
    public void remove(StatusFeed aStatusFeed) throws DataAccessException {
        try {
            // Deleting an idFeed that is not present removes nothing and raises no error.
            databaseHelper.getDataBase().delete(TABLE_NAME, ColumnsStatusFeed.ID_FEED + "=?", new String[] { aStatusFeed.idFeed });            
        } catch (Exception e) {
            throw new DataAccessException(e);
        } 
    }

    @Override
    public void removeAll() throws DataAccessException {
      try {
          // Empties the table but keeps its definition, unlike dropTable.
          databaseHelper.getDataBase().execSQL("DELETE FROM " + TABLE_NAME);            
      } catch (Exception e) {
          throw new DataAccessException(e);
      }
    }    

    @Override    
    public void createTable() throws DataAccessException {
        // IF NOT EXISTS makes repeated calls harmless; existing rows are left as they are.
        final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (idFeed TEXT PRIMARY KEY, sequenceNumber TEXT, name TEXT, description TEXT, type TEXT, lastSynchedAt TEXT, optimized INTEGER, conciliate INTEGER)";

        try {
            databaseHelper.getDataBase().execSQL(CREATE_TABLE);
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    @Override    
    public void dropTable() throws DataAccessException {
        // Has no IF EXISTS, so dropping a missing table fails and surfaces as DataAccessException.
        final String DROP_TABLE = "DROP TABLE " + TABLE_NAME;        

        try {
            databaseHelper.getDataBase().execSQL(DROP_TABLE);
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    /**
     * Builds the column list in the fixed order whose positions find reads by index; reordering
     * here means changing those indexes too.
     */
    private String getSelectFields() {
        String sql = "";
        sql += ColumnsStatusFeed.ID_FEED + ", ";  
        sql += ColumnsStatusFeed.SEQUENCE + ", ";
        sql += ColumnsStatusFeed.NAME + ", ";
        sql += ColumnsStatusFeed.TYPE + ", ";
        sql += ColumnsStatusFeed.DESCRIPTION + ", ";
        sql += ColumnsStatusFeed.LASTSYNCHEDAT + ", ";
        sql += ColumnsStatusFeed.OPTIMIZED + ", ";
        sql += ColumnsStatusFeed.CONCILIATE;
        
        return sql;
    }

}
