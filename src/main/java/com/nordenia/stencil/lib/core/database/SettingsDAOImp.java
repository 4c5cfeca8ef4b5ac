/*
 * Keeps settings as key/value rows in the settings table, with update, delete and both readers
 * matching on key. When no row has the key, the readers return empty strings instead of null.
 */
package com.nordenia.stencil.lib.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsDAOImp implements SettingsDAO {

	private static final Logger LOG = LoggerFactory.getLogger(SettingsDAOImp.class);
	private SQLiteDatabase db;

	public SettingsDAOImp(SQLiteDatabase db) {
		this.db = db;
	}

	@Override
	public void insert(String key, String value) {
		LOG.trace("insert");

		ContentValues values = new ContentValues();

		values.put("key", key);
		values.put("value", value);

		// No check for an existing key; a repeated insert may add a second row unless the schema
		// forbids it.
		db.insert(TableInfo.SettingsTableInfo.TABLENAME, null, values);


	}
	@Override
	public void update(String key, String value) {
		LOG.trace("update");

		ContentValues values = new ContentValues();

		values.put("value", value);

		// A key with no row changes nothing, so a new setting needs insert first.
		db.update(TableInfo.SettingsTableInfo.TABLENAME, values, "key=?", new String[] { key });

	}

	@Override
	public void delete(String key) {
		System.out.println();

		db.delete(TableInfo.SettingsTableInfo.TABLENAME, "key=?", new String[] { key });

	}

	@Override
	public String getValue(String key) {
		LOG.trace("getValue");

		Cursor cursor = null;
		String res = "";

		try {
			String stmtSetting = "SELECT value";
			stmtSetting += " FROM " + TableInfo.SettingsTableInfo.TABLENAME;
			stmtSetting +=  " WHERE key = ?";

			cursor = db.rawQuery(stmtSetting, new String[]{key});

			// If several rows share the key, the last one read wins.
			while (cursor.moveToNext()) {
				res = cursor.getString(0);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return res;
	}

	@Override
	public String[] getValues(String key) {
		LOG.trace("getValue");

		// Index 0 holds the key and index 1 the value.
		String[] values = new String[2];

		Cursor cursor = null;
		try {
			String stmtSetting = "SELECT key,value";
			stmtSetting += " FROM " + TableInfo.SettingsTableInfo.TABLENAME;
			stmtSetting +=  " WHERE key = ?";

			cursor = db.rawQuery(stmtSetting, new String[]{key});

			if (cursor.getCount() == 0) {
				values[0] = "";
				values[1] = "";
			} else {
				while (cursor.moveToNext()) {
					values[0] = cursor.getString(0);
					values[1] = cursor.getString(1);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return values;
	}



}
