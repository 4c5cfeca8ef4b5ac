/*
 * Reads and writes subscriber profiles in the SQLite table Profiles. Profile loads, saves,
 * removals and schema changes are passed on to four child DAOs, which hold the profile's settings,
 * extensions, subscribed accounts and hashed passwords, keyed by subscriberId. Every query takes
 * its column list from getSelectFields, and the private find(Cursor) maps a row by column
 * position, so the two must stay in the same order. Booleans are stored as the text TRUE or FALSE,
 * and dates as text in the yyyy-MM-dd HH:mm:ss pattern. Each public method rethrows any exception
 * as DataAccessException.
 */
package com.nordenia.leaplibrary.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProfileDAOImp implements ProfileDAO {
    /**
     * Text written for a true boolean and the value reads compare against, ignoring case, so any
     * other stored text reads back as false.
     */
    private final String boolean_true = "TRUE";
    /**
     * Text written for a false boolean; reads never compare against it, they only test for TRUE.
     */
    private final String boolean_false = "FALSE";
    /**
     * The same pattern formats updatedAt and dateOfBirth on save and parses them back in
     * find(Cursor), so changing it can make rows written under the old pattern fail to parse.
     */
    private SimpleDateFormat dateFormat;

    /**
     * The name is also written out in getNumProfiles' query and in the child tables' foreign keys,
     * so a rename has to reach those places too.
     */
    private final String TABLE_NAME = "Profiles";
    private DataBaseHelper databaseHelper;

    public ProfileDAOImp() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The child DAOs created by this class get their helper the same way, through
        // DataBaseHelper.getInstance().
        databaseHelper = DataBaseHelper.getInstance();
    }

    @Override
    public int getNumProfiles() throws DataAccessException {
        int numProfiles = 0;
        Cursor result = null;
        try {
            SQLiteDatabase db = databaseHelper.getDataBase();

            // COUNT(subscriberId) counts only rows whose subscriberId is not NULL. An aggregate
            // query returns one row even on an empty table, giving 0.
            result = db.rawQuery("SELECT COUNT(subscriberId) FROM Profiles", null);

            // If no row comes back, the moveToFirst guard leaves numProfiles at 0.
            if (result.moveToFirst()) {
                numProfiles = result.getInt(0);
            }
            return numProfiles;
        } catch (Exception e) {
            throw new DataAccessException(e);
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    /**
     * Builds a Profile from the cursor's current row, reading columns by index in getSelectFields
     * order (0 is subscriberId, 19 is applicationCode). It then loads the four child collections
     * for that subscriberId with one lookup each. The caller must already have positioned the
     * cursor, and it still owns the cursor and closes it.
     */
    private Profile find(Cursor result) throws ParseException, DataAccessException {
        Profile profile = new Profile();

        profile.subscriberId =              result.getString(0);
        // parse throws ParseException when the stored text does not fit the pattern; the public
        // callers wrap that in DataAccessException.
        profile.updatedAt =                 dateFormat.parse(result.getString(1));
        profile.firstName =                 result.getString(2);
        profile.lastName =                  result.getString(3);
        profile.mobilePhone =               result.getString(4);
        profile.homePhone =                 result.getString(5);
        profile.email =                     result.getString(6);
        profile.dateOfBirth =               dateFormat.parse(result.getString(7));
        profile.emergencyContactName =      result.getString(8);
        profile.emergencyContactEmail =     result.getString(9);
        profile.emergencyContactPhone =     result.getString(10);
        profile.gender =                    result.getString(11);
        profile.language =                  result.getString(12);
        profile.primaryZIP =                result.getString(13);
        // The match on TRUE ignores case, so "true" also reads as true and any other text reads as
        // false.
        profile.requiresOTP =               result.getString(14).compareToIgnoreCase(boolean_true) == 0;
        profile.requiresPwdChange =         result.getString(15).compareToIgnoreCase(boolean_true) == 0;
        profile.rememberPin =               result.getString(16).compareToIgnoreCase(boolean_true) == 0;
        profile.anonymousId =               result.getString(17);
        profile.accountCode =               result.getString(18);
        profile.applicationCode =           result.getString(19);

        // New child DAOs are made for every row, so findAll over N profiles runs 4 extra lookups
        // per profile, 4N in all.
        SettingDAOImp       settingDAO = new SettingDAOImp();
        ExtensionsDAOImp    extensionsDAO = new ExtensionsDAOImp();
        SubscribedAccountsDAOImp subscribedAccountsDAO = new SubscribedAccountsDAOImp();
        HashedPasswordsDAOImp hashedPasswordsDAO = new HashedPasswordsDAOImp();

        // Each child lookup is keyed only by the subscriberId read from column 0 above.
        profile.settings =              settingDAO.findBySubscriberId(profile.subscriberId);
        profile.extensions =            extensionsDAO.findBySubscriberId(profile.subscriberId);
        profile.subscribedAccounts =    subscribedAccountsDAO.findBySubscriberId(profile.subscriberId);
        profile.hashedPasswords =       hashedPasswordsDAO.findBySubscriberId(profile.subscriberId);

        return profile;
    }

    @Override
    public Profile find(String subscriberId) throws DataAccessException {
        Profile profile = null;
        Cursor result = null;
        try {
            SQLiteDatabase db = databaseHelper.getDataBase();

            // The id is a bound argument. If several rows share it, only the first returned row is
            // mapped. The method returns null when nothing matches.
            result = db.rawQuery("SELECT " + getSelectFields() + " FROM " + TABLE_NAME + " WHERE subscriberId=?",
                    new String[]{subscriberId});

            if (result.moveToFirst()) {
                profile = find(result);
            }
            return profile;
        } catch (Exception e) {
            throw new DataAccessException(e);
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    @Override
    public Profile findByEmail(String email) throws DataAccessException {
        Profile profile = null;
        Cursor result = null;
        try {
            SQLiteDatabase db = databaseHelper.getDataBase();

            // The email column has no collation clause, so the match is an exact, case-sensitive
            // text compare. When several profiles share an email, only the first row returned is
            // mapped; null means no match.
            result = db.rawQuery("SELECT " + getSelectFields() + " FROM " + TABLE_NAME + " WHERE email=?",
                    new String[]{email});

            if (result.moveToFirst()) {
                profile = find(result);
            }
            return profile;
        } catch (Exception e) {
            throw new DataAccessException(e);
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    @Override
    public Profile findFirstProfile() throws DataAccessException {
        Profile profile = null;
        Cursor result = null;
        try {
            SQLiteDatabase db = databaseHelper.getDataBase();

            // With no ORDER BY, SQL does not fix which row LIMIT 1 returns, so when there are
            // several profiles, callers cannot count on a particular one.
            result = db.rawQuery("SELECT " + getSelectFields() + " FROM " + TABLE_NAME + " LIMIT 1", null);

            if (result.moveToFirst()) {
                profile = find(result);
            }
            return profile;
        } catch (Exception e) {
            throw new DataAccessException(e);
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    @Override
    public List<Profile> findAll() throws DataAccessException {
        List<Profile> profiles = new ArrayList<>();
        Cursor result = null;
        try {
            SQLiteDatabase db = databaseHelper.getDataBase();

            result = db.rawQuery("SELECT " + getSelectFields() + " FROM " + TABLE_NAME, null);

            // moveToNext on a new cursor goes to the first row, so the loop visits every row. An
            // empty table gives an empty list, not null.
            while (result.moveToNext()) {
                Profile profile = find(result);
                profiles.add(profile);
            }
            return profiles;
        } catch (Exception e) {
            throw new DataAccessException(e);
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    @Override
    public void save(Profile profile) throws DataAccessException {
        Cursor result = null;
        try {
            SQLiteDatabase db = databaseHelper.getDataBase();

            // The id is looked up first to choose between insert and update, so saving a stored id
            // rewrites that row instead of adding a second one.
            result = db.rawQuery("SELECT subscriberId FROM " + TABLE_NAME + " WHERE subscriberId=?",
                    new String[]{profile.subscriberId});
            boolean create = !result.moveToFirst();
            ContentValues initialValues = new ContentValues();
            // Keys must equal the column names in create(); note that the column is updateAt while
            // the field is updatedAt.
            initialValues.put("subscriberId",           profile.subscriberId);
            // Formatted with the pattern find(Cursor) parses, so the value round-trips to the
            // second: milliseconds are dropped.
            initialValues.put("updateAt",               new String(dateFormat.format(profile.updatedAt)));
            initialValues.put("firstName",              profile.firstName);
            initialValues.put("lastName",               profile.lastName);
            initialValues.put("mobilePhone",            profile.mobilePhone);
            initialValues.put("homePhone",              profile.homePhone);
            initialValues.put("email",                  profile.email);
            initialValues.put("dateOfBirth",            dateFormat.format(profile.dateOfBirth));
            initialValues.put("emergencyContactName",   profile.emergencyContactName);
            initialValues.put("emergencyContactEmail",  profile.emergencyContactEmail);
            initialValues.put("emergencyContactPhone",  profile.emergencyContactPhone);
            initialValues.put("gender",                 profile.gender);
            initialValues.put("language",               profile.language);
            initialValues.put("primaryZip",             profile.primaryZIP);
            // Booleans are written as TRUE or FALSE so find(Cursor) can read them back with its
            // case-insensitive compare.
            initialValues.put("requiresOTP",            profile.requiresOTP ? boolean_true : boolean_false);
            initialValues.put("requiresPwdChange",      profile.requiresPwdChange ? boolean_true : boolean_false);
            initialValues.put("rememberPin",            profile.rememberPin ? boolean_true : boolean_false);
            // A null id or code is stored as an empty string and reads back as "" instead of null.
            initialValues.put("anonymousId",            profile.anonymousId == null ? "" : profile.anonymousId);
            initialValues.put("accountCode",            profile.accountCode == null ? "" : profile.accountCode);
            initialValues.put("applicationCode",        profile.applicationCode == null ? "" : profile.applicationCode);
            if (create) {
                db.insert(TABLE_NAME, null, initialValues);
            } else {
                // Profiles declares no key on subscriberId, so this update rewrites every row that
                // carries the id.
                db.update(TABLE_NAME, initialValues, "subscriberId=?", new String[]{profile.subscriberId});
            }

            SettingDAOImp settingDAO = new SettingDAOImp();
            ExtensionsDAOImp extensionDAO = new ExtensionsDAOImp();
            SubscribedAccountsDAOImp subscribedAccountsDAO = new SubscribedAccountsDAOImp();
            HashedPasswordsDAOImp hashedPasswordsDAO = new HashedPasswordsDAOImp();

            // The child saves run after the profile row is written, each as its own statements
            // with no enclosing transaction. If one throws, the profile row and the earlier child
            // saves stay written. The settings and subscribed-account saves delete the
            // subscriber's rows before inserting the given list.
            extensionDAO.save(profile.extensions, profile.subscriberId);
            settingDAO.save(profile.settings, profile.subscriberId);
            subscribedAccountsDAO.save(profile.subscribedAccounts, profile.subscriberId);
            hashedPasswordsDAO.save(profile.hashedPasswords, profile.subscriberId);
        } catch (Exception e) {
            throw new DataAccessException(e);
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    @Override
    public void remove(String subscriberId) throws DataAccessException {
        try {
            SettingDAOImp settingDAO = new SettingDAOImp();
            ExtensionsDAOImp extensionDAO = new ExtensionsDAOImp();
            SubscribedAccountsDAOImp subscribedAccountsDAO = new SubscribedAccountsDAOImp();
            HashedPasswordsDAOImp hashedPasswordsDAO = new HashedPasswordsDAOImp();

            // Child rows are deleted before the Profiles row their foreign keys reference. No
            // transaction wraps these steps, so a failure partway leaves the earlier deletions
            // applied.
            settingDAO.removeBySubscriberId(subscriberId);
            extensionDAO.removeBySubscriberId(subscriberId);
            subscribedAccountsDAO.removeBySubscriberId(subscriberId);
            hashedPasswordsDAO.removeBySubscriberId(subscriberId);

            SQLiteDatabase db = databaseHelper.getDataBase();

            db.delete(TABLE_NAME, "subscriberId=?", new String[]{subscriberId});

        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    @Override
    public void removeAll() throws DataAccessException {
        try {
            SettingDAOImp settingDAO = new SettingDAOImp();
            ExtensionsDAOImp extensionDAO = new ExtensionsDAOImp();
            SubscribedAccountsDAOImp subscribedAccountsDAO = new SubscribedAccountsDAOImp();
            HashedPasswordsDAOImp hashedPasswordsDAO = new HashedPasswordsDAOImp();

            // The four child tables are emptied before Profiles, in the same child-first order as
            // remove.
            settingDAO.removeAll();
            extensionDAO.removeAll();
            subscribedAccountsDAO.removeAll();
            hashedPasswordsDAO.removeAll();

            SQLiteDatabase db = databaseHelper.getDataBase();

            db.execSQL("DELETE FROM " + TABLE_NAME);

        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    @Override
    public void drop() throws DataAccessException {
        try {
            SettingDAOImp settingDAO = new SettingDAOImp();
            ExtensionsDAOImp extensionDAO = new ExtensionsDAOImp();
            SubscribedAccountsDAOImp subscribedAccountsDAO = new SubscribedAccountsDAOImp();
            HashedPasswordsDAOImp hashedPasswordsDAO = new HashedPasswordsDAOImp();

            // Child tables are dropped before Profiles, the table their foreign keys reference.
            // The DROP on Profiles has no IF EXISTS, so it throws when that table is absent.
            settingDAO.drop();
            extensionDAO.drop();
            subscribedAccountsDAO.drop();
            hashedPasswordsDAO.drop();

            SQLiteDatabase db = databaseHelper.getDataBase();

            db.execSQL("DROP TABLE " + TABLE_NAME);

        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    @Override
    public void create() throws DataAccessException {
        try {
            SettingDAOImp settingDAO = new SettingDAOImp();
            ExtensionsDAOImp extensionDAO = new ExtensionsDAOImp();
            SubscribedAccountsDAOImp subscribedAccountsDAO = new SubscribedAccountsDAOImp();
            HashedPasswordsDAOImp hashedPasswordsDAO = new HashedPasswordsDAOImp();

            SQLiteDatabase db = databaseHelper.getDataBase();

            // Profiles is created before the child tables because they declare foreign keys on
            // Profiles(subscriberId). IF NOT EXISTS lets repeat calls pass, but an existing table
            // keeps its old columns.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    "subscriberId TEXT, " +
                    "updateAt TEXT , " +
                    "firstName TEXT, " +
                    "lastName TEXT, " +
                    "mobilePhone TEXT, " +
                    "homePhone TEXT, " +
                    "email TEXT, " +
                    "dateOfBirth TEXT, " +
                    "emergencyContactName TEXT, " +
                    "emergencyContactEmail TEXT, " +
                    "emergencyContactPhone TEXT," +
                    "gender TEXT, " +
                    "language TEXT, " +
                    "primaryZip TEXT, " +
                    "requiresOTP TEXT, " +
                    "requiresPwdChange INTEGER, " +
                    "rememberPin TEXT, " +
                    "anonymousId TEXT , " +
                    "accountCode TEXT , " +
                    "applicationCode TEXT" + ")");

            // Child tables are created only after Profiles exists.
            settingDAO.create();
            extensionDAO.create();
            subscribedAccountsDAO.create();
            hashedPasswordsDAO.create();
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    /**
     * This order is the contract with find(Cursor), which reads by index, so adding or moving a
     * column means changing both places. The last entry has no trailing comma.
     */
    private String getSelectFields() {
        String fields = "";

        fields += "subscriberId, ";
        fields += "updateAt, ";
        fields += "firstName, ";
        fields += "lastName, ";
        fields += "mobilePhone, ";
        fields += "homePhone, ";
        fields += "email, ";
        fields += "dateOfBirth, ";
        fields += "emergencyContactName, ";
        fields += "emergencyContactEmail, ";
        fields += "emergencyContactPhone, ";
        fields += "gender, ";
        fields += "language, ";
        fields += "primaryZip, ";
        fields += "requiresOTP, ";
        fields += "requiresPwdChange, ";
        fields += "rememberPin, ";
        fields += "anonymousId, ";
        fields += "accountCode, ";
        fields += "applicationCode";

        return fields;
    }
}
