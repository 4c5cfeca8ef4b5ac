/*
 * Stores the accounts a subscriber is subscribed to in the SubscribedAccounts table, one row per
 * account code and subscriber. Each row holds a corporate id and an active flag kept as TRUE or
 * FALSE text. ProfileDAOImp uses it to load the list with a profile and to replace it when the
 * profile is saved. It also creates, empties or drops the table together with Profiles.
 */
package com.nordenia.leaplibrary.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The class is package-private, so only code in this package can construct it.
 */
class SubscribedAccountsDAOImp implements SubscribedAccountsDAO {
    private static final String TABLE_NAME = "SubscribedAccounts";
    private DataBaseHelper databaseHelper;

    public SubscribedAccountsDAOImp() {
        databaseHelper = DataBaseHelper.getInstance();
    }

    @Override
    public void create() throws DataAccessException {
        try {
            SQLiteDatabase db = databaseHelper.getDataBase();

            // The column is spelled corporatedId while the entity field is corporateId. The key
            // allows one account code under many subscribers, but only once per subscriber.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " +
                    "accountCode TEXT, " +
                    "corporatedId TEXT , " +
                    "active TEXT , " +
                    "subscriberId TEXT, " +
                    "PRIMARY KEY (accountCode, subscriberId) , " +
                    "FOREIGN KEY(subscriberId) REFERENCES Profiles(subscriberId)" +
                    ")");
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
    public List<SubscribedAccount> findBySubscriberId(String subscriberId) throws DataAccessException {
        List<SubscribedAccount> subscribedAccounts = new ArrayList<SubscribedAccount>();
        Cursor result = null;
        try {
            SQLiteDatabase db = databaseHelper.getDataBase();

            result = db.rawQuery("SELECT " + getSelectFields() + " FROM " + TABLE_NAME + " WHERE subscriberId=?",
                    new String[]{subscriberId});

            // The Profile serves only as the factory for createSubscribedAccountVO, whose result
            // is cast to SubscribedAccount.
            Profile profile = new Profile();
            while (result.moveToNext()) {
                SubscribedAccount subscribedAccount = (SubscribedAccount) profile.createSubscribedAccountVO();
                subscribedAccount.accountCode = result.getString(0);
                subscribedAccount.corporateId = result.getString(1);
                // The match on TRUE ignores case, so any other stored text reads as inactive.
                subscribedAccount.active = result.getString(2).compareToIgnoreCase("TRUE") == 0;
                subscribedAccounts.add(subscribedAccount);
            }
            // An id with no stored accounts gives an empty list.
            return subscribedAccounts;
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
    public void save(List<SubscribedAccount> subscribedAccounts, String subscriberId) throws DataAccessException {
        Cursor result = null;
        // The subscriber's rows are deleted first, so the list replaces them; an empty list leaves
        // none stored.
        removeBySubscriberId(subscriberId);
        for (SubscribedAccount subscribedAccount : subscribedAccounts) {
            try {
                SQLiteDatabase db = databaseHelper.getDataBase();
                // Because this subscriber's rows were just deleted, the lookup finds a row only
                // when an earlier entry in the same list had this accountCode. For accounts A, B,
                // A: the first A and B are inserted and the second A updates the first, so the
                // last A's values win.
                result = db.rawQuery("SELECT subscriberId FROM " + TABLE_NAME + " WHERE subscriberId=? and accountCode=?",
                        new String[]{subscriberId, subscribedAccount.accountCode});
                boolean create = !result.moveToFirst();
                ContentValues initialValues = new ContentValues();
                initialValues.put("accountCode", subscribedAccount.accountCode);
                initialValues.put("corporatedId", subscribedAccount.corporateId);
                initialValues.put("active", subscribedAccount.active ? "TRUE" : "FALSE");
                initialValues.put("subscriberId", subscriberId);
                if (create) {
                    db.insert(TABLE_NAME, null, initialValues);
                } else {
                    db.update(TABLE_NAME, initialValues, "subscriberId=? and accountCode=?",
                            new String[]{subscriberId, subscribedAccount.accountCode});
                }
            } catch (Exception e) {
                throw new DataAccessException(e);
            } finally {
                // The cursor is closed at the end of each pass, and the next pass assigns a new
                // one.
                if (result != null) {
                    result.close();
                }
            }
        }
    }

    /**
     * This order must match the indexes read in findBySubscriberId, which reads the first three
     * and ignores subscriberId.
     */
    private String getSelectFields() {
        String fields = "";

        fields += "accountCode, ";
        fields += "corporatedId, ";
        fields += "active, ";
        fields += "subscriberId";

        return fields;
    }
}
