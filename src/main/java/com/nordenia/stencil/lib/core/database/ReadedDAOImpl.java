/*
 * Keeps read marks as rows pairing an entity id with a subscriber id, in the table and columns
 * named by the ReadedTableInfo passed to each call. Marking inserts a row, the queries look rows
 * up or count them, and removal deletes by entity or by subscriber.
 */
package com.nordenia.stencil.lib.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadedDAOImpl implements ReadedDAO {

	private static final Logger LOG = LoggerFactory.getLogger(ReadedDAOImpl.class);

	private SQLiteDatabase db;

	public ReadedDAOImpl(SQLiteDatabase db) {
		this.db = db;
	}

	@Override
	public long markAsReaded(ReadedTableInfo table, String entityId, String subscriberId) {
		LOG.trace("markAsReaded");

		ContentValues values = new ContentValues();
		values.put(table.getEntityIdAttribute(), entityId);
		values.put(table.getSubscriberIdAttribute(), subscriberId);

		// SQLiteDatabase.insert returns the new row id, or -1 on error; calling twice for the same
		// pair adds a second row unless the schema prevents it.
		return db.insert(table.getTableName(), null, values);
	}

	@Override
	public boolean isReaded(ReadedTableInfo table, String entityId, String subscriberId) {
		LOG.trace("isReaded");

		String sql = "SELECT 1 FROM " + table.getTableName() +
					 " WHERE " + table.getEntityIdAttribute() + " = ?" +
					 " AND " + table.getSubscriberIdAttribute() + " = ?";

		Cursor cursor = null;
		try {

			cursor = db.rawQuery(sql, new String[] { entityId, subscriberId });
			// True when at least one matching row exists.
			return cursor.moveToFirst();

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public int countReadedEntities(ReadedTableInfo table, String subscriberId) {
		LOG.trace("countReadedEntities");

		String sql = "SELECT COUNT(*) FROM " + table.getTableName() + " WHERE " + table.getSubscriberIdAttribute() + " = ?";

		Cursor cursor = null;
		try {

			cursor = db.rawQuery(sql, new String[] { subscriberId });
			cursor.moveToFirst();
			// COUNT(*) always yields exactly one row, so the first row can be read without
			// checking moveToFirst.
			return cursor.getInt(0);

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void removeEntity(ReadedTableInfo table, String entityId) {
		LOG.trace("removeEntity");

		String WHERE = table.getEntityIdAttribute() + "=?";

		// Removes the entity's marks for every subscriber.
		db.delete(table.getTableName(), WHERE, new String[]{entityId});
	}

	@Override
	public void deleteByPoissonPill(ReadedTableInfo table, String subscriberId)	{
		LOG.trace("deleteByPoissonPill");

		int total = db.delete(table.getTableName(),	table.getSubscriberIdAttribute() + "=?", new String[]{subscriberId});
		// The count after the delete, normally 0, is only printed.
		int readed = countReadedEntities(table, subscriberId);

		System.out.println(">>> deleteByPoissonPill " + table.getTableName() + " " + total  + " " + readed);
	}

}
