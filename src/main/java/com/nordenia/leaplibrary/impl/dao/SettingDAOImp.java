/*
 * Stores a subscriber's settings in the Settings table, one row per application, key and
 * subscriber, with the value and type kept as text. ProfileDAOImp drives it: it loads the list
 * when a profile is read and replaces it when a profile is saved. It also creates, empties or
 * drops the table together with Profiles.
 */
package com.nordenia.leaplibrary.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.entities.Setting;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The class is package-private, so only code in this package can construct it.
 */
class SettingDAOImp implements SettingDAO {
    private static final String TABLE_NAME = "Settings";
    private DataBaseHelper databaseHelper;

    public SettingDAOImp() {
        databaseHelper = DataBaseHelper.getInstance();
    }

    @Override
    public void create() throws DataAccessException {
        try {
            SQLiteDatabase db = databaseHelper.getDataBase();

            // The composite primary key allows one key under several applications or subscribers,
            // but rejects a second row with the same application, key and subscriberId.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                    " (" +
                    "application TEXT , " +
                    "key TEXT, " +
                    "value TEXT , " +
                    "type TEXT , " +
                    "subscriberId TEXT, " +
                    "PRIMARY KEY (application , key , subscriberId) , " +
                    "FOREIGN KEY(subscriberId) REFERENCES Profiles(subscriberId)" +
                    ") ");
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    @Override
    public void drop() throws DataAccessException {
        try {
            SQLiteDatabase db = databaseHelper.getDataBase();

            // There is no IF EXISTS, so this fails when the table is absent and the error comes
            // back as DataAccessException.
            db.execSQL("DROP TABLE " + TABLE_NAME);
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    @Override
    public List<Setting> findBySubscriberId(String subscriberId) throws DataAccessException {
        List<Setting> settings = new ArrayList<Setting>();
        Cursor result = null;
        try {
            SQLiteDatabase db = databaseHelper.getDataBase();

            // Five columns are selected but only the first four are read below; subscriberId is
            // not copied onto the Setting.
            result = db.rawQuery("SELECT " + getSelectFields() + " FROM " + TABLE_NAME + " WHERE subscriberId=?",
                    new String[]{subscriberId});
            // The Profile serves only as the factory for createSettingVO, whose result is cast to
            // Setting.
            Profile profile = new Profile();
            // An id with no stored settings gives an empty list.
            while (result.moveToNext()) {
                Setting setting = (Setting) profile.createSettingVO();
                setting.application = result.getString(0);
                setting.key = result.getString(1);
                setting.value = result.getString(2);
                setting.type = result.getString(3);
                settings.add(setting);
            }
            return settings;
        } catch (Exception e) {
            throw new DataAccessException(e);
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    @Override
    public void removeAll() throws DataAccessException {
        try {
            SQLiteDatabase db = databaseHelper.getDataBase();

            db.execSQL("DELETE FROM " + TABLE_NAME);
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    @Override
    public void removeBySubscriberId(String subscriberId) throws DataAccessException {
        try {
            SQLiteDatabase db = databaseHelper.getDataBase();

            db.delete(TABLE_NAME, "subscriberId=?", new String[]{subscriberId});
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    @Override
    public void save(List<Setting> settings, String subscriberId) throws DataAccessException {
        Cursor result = null;
        // Every stored setting for the subscriber is deleted first, so the list fully replaces
        // them; an empty list leaves none stored.
        removeBySubscriberId(subscriberId);
        for (Setting setting : settings) {
            try {
                SQLiteDatabase db = databaseHelper.getDataBase();
                ContentValues initialValues = new ContentValues();
                initialValues.put("application", setting.application);
                initialValues.put("key", setting.key);
                initialValues.put("value", setting.value);
                initialValues.put("type", setting.type);
                initialValues.put("subscriberId", subscriberId);
                // Two list entries with the same application and key collide on the primary key.
                // SQLiteDatabase.insert reports that by returning -1 instead of throwing, so the
                // later entry is not stored and the loop goes on.
                db.insert(TABLE_NAME, null, initialValues);
            } catch (Exception e) {
                throw new DataAccessException(e);
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        }
    }

    /**
     * This order must match the indexes read in findBySubscriberId.
     */
    private String getSelectFields() {
        String fields = "";

        fields += "application, ";
        fields += "key, ";
        fields += "value, ";
        fields += "type, ";
        fields += "subscriberId";

        return fields;
    }
}
