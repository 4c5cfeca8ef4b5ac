/*
 * Keeps one visibility flag per feed, asset and subscriber in the SQLite table AssetsVisibility
 * through the database from DataBaseHelper. Every query binds its ids as ? arguments, closes its
 * Cursor in a finally block and wraps failures in DataAccessException. createTable must run before
 * the other methods, which assume the table exists. save chooses between insert and update after a
 * lookup, and visibility treats a missing row as visible.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

public class AssetVisibilityDAOImpl implements AssetVisibilityDAO {
	private static final String TABLE_NAME = "AssetsVisibility";
	/**
	 * Helper obtained from DataBaseHelper.getInstance() when the DAO is created; each call asks it
	 * for the database again.
	 */
	private DataBaseHelper databaseHelper = DataBaseHelper.getInstance();

	/**
	 * @see com.nordenia.leaplibrary.feeding.impl.dao.AssetVisibilityDAO#exist(java.lang.String)
	 */
	public boolean exist(String feedId) throws DataAccessException {
		Cursor cursor = null;
		boolean exists = false;
		try {
			cursor = databaseHelper.getDataBase().rawQuery("SELECT "
					+ ColumnsAssetVisibility.VISIBILITY
					+ " FROM " + TABLE_NAME + " WHERE "
					+ ColumnsAssetVisibility.FEED_ID + "=? ",
					new String[] { feedId });
			// moveToFirst is true when at least one row matched, so this reports whether any
			// subscriber has a flag stored for the feed, whatever its value.
			exists = cursor.moveToFirst();
		} catch (Exception exception) {
			throw new DataAccessException(exception);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return exists;
	}

	/**
	 * @see com.nordenia.leaplibrary.feeding.impl.dao.AssetVisibilityDAO#exist(java.lang.String,
	 *      java.lang.String)
	 */
	public boolean exist(String feedId, String subscriberId)
			throws DataAccessException {
		Cursor cursor = null;
		boolean exists = false;
		try {
			cursor = databaseHelper.getDataBase().rawQuery("SELECT "
					+ ColumnsAssetVisibility.VISIBILITY
					+ " FROM " + TABLE_NAME + " WHERE "
					+ ColumnsAssetVisibility.FEED_ID
					+ "=? AND "
					+ ColumnsAssetVisibility.SUBSCRIBER_ID
					+ "=? ", new String[] { feedId, subscriberId });
			// Same test limited to one subscriber; a row holding visibility 0 still counts as
			// existing.
			exists = cursor.moveToFirst();
		} catch (Exception exception) {
			throw new DataAccessException(exception);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return exists;
	}

	/**
	 * @see com.nordenia.leaplibrary.feeding.impl.dao.AssetVisibilityDAO#visibility(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public boolean visibility(String feedId, String assetId, String subscriberId)
			throws DataAccessException {
		Cursor cursor = null;
		// Defaults to true, so an asset with no stored row is visible and only a stored 0 hides
		// it: after save(f, a, s, false) this returns false, and after remove(f, a, s) it returns
		// true again.
		boolean visibility = true;
		try {
			cursor = databaseHelper.getDataBase().rawQuery("SELECT "
					+ ColumnsAssetVisibility.VISIBILITY
					+ " FROM " + TABLE_NAME + " WHERE "
					+ ColumnsAssetVisibility.FEED_ID
					+ "=? AND "
					+ ColumnsAssetVisibility.ASSET_ID
					+ "=? AND "
					+ ColumnsAssetVisibility.SUBSCRIBER_ID
					+ "=? ", new String[] { feedId, assetId, subscriberId });
			if (cursor.moveToFirst()) {
				// exist row for current feed, asset and subscriber
				visibility = cursor.getInt(0) == 1 ? true : false;
			}
		} catch (Exception exception) {
			throw new DataAccessException(exception);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return visibility;
	}

	/**
	 * @see com.nordenia.leaplibrary.feeding.impl.dao.AssetVisibilityDAO#save(java.lang.String,
	 *      java.lang.String, java.lang.String, boolean)
	 */
	public void save(String feedId, String assetId, String subscriberId,
			boolean visibility) throws DataAccessException {
		Cursor cursor = null;
		try {
			cursor = databaseHelper.getDataBase().rawQuery("SELECT "
					+ ColumnsAssetVisibility.VISIBILITY
					+ " FROM " + TABLE_NAME + " WHERE "
					+ ColumnsAssetVisibility.FEED_ID
					+ "=? AND "
					+ ColumnsAssetVisibility.ASSET_ID
					+ "=? AND "
					+ ColumnsAssetVisibility.SUBSCRIBER_ID
					+ "=? ", new String[] { feedId, assetId, subscriberId });
			// The lookup decides between insert and update; without it a second save for the same
			// feed, asset and subscriber would collide with the primary key and the flag would not
			// change.
			boolean isEmpty = !cursor.moveToFirst();
			ContentValues contentValues = new ContentValues();
			contentValues.put(
					ColumnsAssetVisibility.FEED_ID, feedId);
			contentValues.put(
					ColumnsAssetVisibility.ASSET_ID, assetId);
			contentValues.put(
					ColumnsAssetVisibility.SUBSCRIBER_ID,
					subscriberId);
			// Stored as 1 or 0 because SQLite has no boolean type; visibility reads 1 as true and
			// any other number as false.
			contentValues.put(
					ColumnsAssetVisibility.VISIBILITY,
					visibility ? 1 : 0);

			// The update rewrites all four columns, but the key columns receive the values they
			// already hold, so only the flag changes.
			if (isEmpty) {
				// First time
				databaseHelper.getDataBase().insert(TABLE_NAME, null,
						contentValues);
			} else {
				// Already exists
				databaseHelper.getDataBase().update(
						TABLE_NAME,
						contentValues,
						ColumnsAssetVisibility.FEED_ID
								+ "=? AND "
								+ ColumnsAssetVisibility.ASSET_ID
								+ "=? AND "
								+ ColumnsAssetVisibility.SUBSCRIBER_ID
								+ "=?",
						new String[] { feedId, assetId, subscriberId });
			}
		} catch (Exception exception) {
			throw new DataAccessException(exception);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * @see com.nordenia.leaplibrary.feeding.impl.dao.AssetVisibilityDAO#remove(java.lang.String,
	 *      java.lang.String)
	 */
	public void remove(String feedId, String subscriberId)
			throws DataAccessException {
		try {
			// Deletes every asset row of the feed for that subscriber; rows of other subscribers
			// stay.
			databaseHelper.getDataBase().delete(
					TABLE_NAME,
					ColumnsAssetVisibility.FEED_ID
							+ "=? AND "
							+ ColumnsAssetVisibility.SUBSCRIBER_ID
							+ "=?", new String[] { feedId, subscriberId });
		} catch (Exception exception) {
			throw new DataAccessException(exception);
		}
	}

	/**
	 * @see com.nordenia.leaplibrary.feeding.impl.dao.AssetVisibilityDAO#remove(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public void remove(String feedId, String assetId, String subscriberId)
			throws DataAccessException {
		try {
			databaseHelper.getDataBase().delete(
					TABLE_NAME,
					ColumnsAssetVisibility.FEED_ID
							+ "=? AND "
							+ ColumnsAssetVisibility.ASSET_ID
							+ "=? AND "
							+ ColumnsAssetVisibility.SUBSCRIBER_ID
							+ "=?",
					new String[] { feedId, assetId, subscriberId });
		} catch (Exception exception) {
			throw new DataAccessException(exception);
		}
	}

	/**
	 * @see com.nordenia.leaplibrary.feeding.impl.dao.AssetVisibilityDAO#removeAll()
	 */
	public void removeAll() throws DataAccessException {
		try {
			SQLiteDatabase dataBase = databaseHelper.getDataBase();
			// Empties the table but keeps it, unlike dropTable; afterwards every visibility call
			// returns true.
			dataBase.execSQL("DELETE FROM " + TABLE_NAME);
		} catch (Exception exception) {
			throw new DataAccessException(exception);
		}

	}

	/**
	 * @see com.nordenia.leaplibrary.feeding.impl.dao.AssetVisibilityDAO#createTable()
	 */
	public void createTable() throws DataAccessException {
		// Not wrapped in try, so a failure surfaces as an unchecked SQLite exception rather than
		// DataAccessException. IF NOT EXISTS lets repeated calls pass without error, and the
		// composite primary key allows one row per feed, asset and subscriber.
		SQLiteDatabase dataBase = databaseHelper.getDataBase();
		dataBase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ " ("
				+ ColumnsAssetVisibility.FEED_ID
				+ " TEXT, "
				+ ColumnsAssetVisibility.ASSET_ID
				+ " TEXT, "
				+ ColumnsAssetVisibility.SUBSCRIBER_ID
				+ " TEXT, "
				+ ColumnsAssetVisibility.VISIBILITY
				+ " INTEGER"
				+ ", PRIMARY KEY("
				+ ColumnsAssetVisibility.FEED_ID
				+ ", "
				+ ColumnsAssetVisibility.ASSET_ID
				+ ", "
				+ ColumnsAssetVisibility.SUBSCRIBER_ID
				+ "))");
	}

	/**
	 * @see com.nordenia.leaplibrary.feeding.impl.dao.AssetVisibilityDAO#dropTable()
	 */
	@Override
	public void dropTable() throws DataAccessException {
		try {
			SQLiteDatabase dataBase = databaseHelper.getDataBase();
			// Has no IF EXISTS, so dropping a missing table fails and is rethrown as
			// DataAccessException; createTable is needed again before further use.
			dataBase.execSQL("DROP TABLE " + TABLE_NAME);
		} catch (Exception exception) {
			throw new DataAccessException(exception);
		}
	}

	/**
	 * Column names shared by the table definition and every query; renaming one changes the
	 * schema, so tables already created would no longer match.
	 */
	public static interface ColumnsAssetVisibility {
		/**
		 * @uml.property  name="FEED_ID"
		 */
		public static final String FEED_ID = "feedId";
		/**
		 * @uml.property  name="ASSET_ID"
		 */
		public static final String ASSET_ID = "assetId";
		/**
		 * @uml.property  name="SUBSCRIBER_ID"
		 */
		public static final String SUBSCRIBER_ID = "subscriberId";
		/**
		 * @uml.property  name="VISIBILITY"
		 */
		public static final String VISIBILITY = "visibility";

	}
}
