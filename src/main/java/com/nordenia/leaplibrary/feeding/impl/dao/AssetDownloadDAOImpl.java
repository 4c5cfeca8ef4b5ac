/*
 * Stores and queries a per-subscriber queue of asset downloads in one SQLite table, keyed by feed,
 * asset and subscriber and reached through the shared DataBaseHelper singleton. save inserts or
 * updates a row and sets its downloadable flag from the incoming values, the stored on-demand flag
 * and a session preference; applyPermissions later rewrites that flag from clearance strings. The
 * next-pending lookups pick the oldest check-in among downloadable rows whose download manager id
 * is below 1. getDownloadedOnBackground asks the system DownloadManager which rows already handed
 * to it have completed, and finishDownload removes a row. Every full-row read goes through
 * getSelectFields and the cursor mapper, which must list columns in the same order.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetDownload;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

import java.util.ArrayList;
import java.util.List;

public class AssetDownloadDAOImpl implements AssetDownloadDAO {

	/**
	 * Table name used by every statement here; it is package-visible, so other classes in this
	 * package can refer to it.
	 */
	static final String TABLE_NAME = "AssetsDownload";
	/**
	 * Captured once when the object is built; each statement calls getDataBase() on it again
	 * rather than keeping the database in a field.
	 */
	private DataBaseHelper databaseHelper = DataBaseHelper.getInstance();

	/**
	 * Reports whether the table holds any row, for any subscriber; a query failure is wrapped in
	 * DataAccessException and the cursor is closed either way.
	 */
	@Override
	public boolean isEmpty() throws DataAccessException {
		Cursor cursor = null;
		boolean isEmpty = true;
		try {
			cursor = databaseHelper.getDataBase().rawQuery("SELECT " + ColumnsAssetDownload.FEED_ID + " FROM " +
					TABLE_NAME, null );
			isEmpty = !cursor.moveToFirst();
		} catch(Exception ex) {
			throw new DataAccessException(ex);
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
		return isEmpty;
	}
	
	/**
	 * Upsert keyed by feed, asset and subscriber. The lookup also reads the stored onDemand value
	 * so that the downloadable flag can depend on how that value changes.
	 */
	@Override
	public void save(AssetDownload assetDownload) throws DataAccessException {
		Cursor cursor = null;
		try {
			boolean isNew = true;
			cursor = databaseHelper.getDataBase().rawQuery("SELECT " + ColumnsAssetDownload.FEED_ID + ", " +
					ColumnsAssetDownload.ON_DEMAND  + " FROM " + TABLE_NAME +
					" WHERE " + ColumnsAssetDownload.FEED_ID + "=? " +
					" AND " + ColumnsAssetDownload.ASSET_ID + "=? "  + 
					" AND " + ColumnsAssetDownload.SUBSCRIBER_ID + "=?", new String[]{assetDownload.feedId, assetDownload.assetId, assetDownload.subscriberId});
			
			// A matching row means update and no match means insert; every column except
			// downloable is written the same way in both cases.
			isNew = !cursor.moveToFirst();
			ContentValues cv = new ContentValues();
			cv.put(ColumnsAssetDownload.FEED_ID, assetDownload.feedId);
			cv.put(ColumnsAssetDownload.ASSET_ID, assetDownload.assetId);
			cv.put(ColumnsAssetDownload.CHECKIN, assetDownload.checkIn);
			cv.put(ColumnsAssetDownload.FAILED_C, assetDownload.failedCount);
			cv.put(ColumnsAssetDownload.FEEDENTRY, assetDownload.feedEntry);
			cv.put(ColumnsAssetDownload.URL, assetDownload.url);
			cv.put(ColumnsAssetDownload.ON_DEMAND, assetDownload.onDemand);
			cv.put(ColumnsAssetDownload.SUBSCRIBER_ID, assetDownload.subscriberId);
			cv.put(ColumnsAssetDownload.ONLY_WIFI, assetDownload.onlyWifi);
			// The boolean is stored as 1 or 0, which is what the OPTIMIZED = 1 filter in the
			// optimized next-pending lookups expects.
			cv.put(ColumnsAssetDownload.OPTIMIZED, assetDownload.optimized ? 1 : 0);
			cv.put(ColumnsAssetDownload.SIZE, assetDownload.size);
			cv.put(ColumnsAssetDownload.CHECKSUM, assetDownload.checksum);
			cv.put(ColumnsAssetDownload.DM_ID, assetDownload.downloadManagerId);
			cv.put(ColumnsAssetDownload.CLEARANCES, assetDownload.clearances);
			SharedPreferences sp = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session", Context.MODE_PRIVATE);
			// The preference is stored as a string. When it is missing, parseBoolean(null) gives
			// false, so on-demand assets are not auto-accepted.
			boolean autoAcceptOnDemand = Boolean.parseBoolean(sp.getString("autoAcceptOnDemand", null));
			if(isNew) {
				// A new row is downloadable only when the caller says so and the asset is either
				// not on demand or auto-accept is on. Example: downloable true, onDemand 1 and
				// preference false give 0; with the preference true the result is 1.
				cv.put(ColumnsAssetDownload.DOWNLOABLE, (assetDownload.downloable && (assetDownload.onDemand!=1 ||  (assetDownload.onDemand==1 && autoAcceptOnDemand) )) ? 1 : 0);
				databaseHelper.getDataBase().insert(TABLE_NAME,null, cv);
			} else {
				// Stored onDemand is 1 and incoming is 0, so the asset is no longer on demand and
				// the caller's flag applies directly.
				if(cursor.getInt(cursor.getColumnIndexOrThrow(ColumnsAssetDownload.ON_DEMAND))==1 && assetDownload.onDemand == 0 ) {
					cv.put(ColumnsAssetDownload.DOWNLOABLE, assetDownload.downloable ? 1 : 0);
				} else if(cursor.getInt(cursor.getColumnIndexOrThrow(ColumnsAssetDownload.ON_DEMAND))== 0 && assetDownload.onDemand == 1) {
					if(autoAcceptOnDemand) {
						cv.put(ColumnsAssetDownload.DOWNLOABLE, assetDownload.downloable ? 1 : 0);
					} else {
						cv.put(ColumnsAssetDownload.DOWNLOABLE,  0 );
					}
				} else {
					// Any other combination, including an unchanged onDemand, takes the caller's
					// flag as given. The on-demand gate applies only on insert and on the 0-to-1
					// change.
					cv.put(ColumnsAssetDownload.DOWNLOABLE, assetDownload.downloable ? 1 : 0);
				
				}
				// The update uses the same three-column key as the lookup; with the composite
				// primary key, that matches at most one row.
				databaseHelper.getDataBase().update(TABLE_NAME, cv, ColumnsAssetDownload.FEED_ID  + "=? " +
						" AND " + ColumnsAssetDownload.ASSET_ID + "=? "  + 
						" AND " + ColumnsAssetDownload.SUBSCRIBER_ID + "=?", new String[]{assetDownload.feedId, assetDownload.assetId, assetDownload.subscriberId});
			}		
		} catch(Exception ex) {
			throw new DataAccessException(ex);
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Changes only the downloadable flag of an existing row. The select first makes this a no-op
	 * when no row matches, so this method never creates a row.
	 */
	@Override
	public void setDownloadAsset(String feedId, String assetId, String subscriberId, boolean downloable) throws DataAccessException {

		Cursor cursor = null;
		try {
			cursor = databaseHelper.getDataBase().rawQuery("SELECT " + ColumnsAssetDownload.FEED_ID + " FROM " +
					TABLE_NAME + " WHERE " + ColumnsAssetDownload.FEED_ID  + "=? " +
					" AND " + ColumnsAssetDownload.ASSET_ID + "=? "  + 
					" AND " + ColumnsAssetDownload.SUBSCRIBER_ID + "=?", new String[]{feedId, assetId, subscriberId});
			ContentValues cv = new ContentValues();
			cv.put(ColumnsAssetDownload.DOWNLOABLE, downloable ? 1 : 0);
			if(cursor.moveToFirst()) {
				databaseHelper.getDataBase().update(TABLE_NAME, cv, ColumnsAssetDownload.FEED_ID  + "=? " +
						" AND " + ColumnsAssetDownload.ASSET_ID + "=? "  + 
						" AND " + ColumnsAssetDownload.SUBSCRIBER_ID + "=?", new String[]{feedId, assetId, subscriberId});
			}
		} catch(Exception ex) {
			throw new DataAccessException(ex);
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
	
		
	}

	/**
	 * Deletes the row with the given key; the single-row lookup also calls it to remove duplicate
	 * rows.
	 */
	@Override
	public void finishDownload(AssetDownload assetDownload) throws DataAccessException {
		try {
			databaseHelper.getDataBase().delete(TABLE_NAME, ColumnsAssetDownload.FEED_ID  + "=? " +
					" AND " + ColumnsAssetDownload.ASSET_ID + "=? "  + 
					" AND " + ColumnsAssetDownload.SUBSCRIBER_ID + "=?", new String[]{assetDownload.feedId, assetDownload.assetId, assetDownload.subscriberId});
		} catch(Exception ex) {
			throw new DataAccessException(ex);		}
	}

	/**
	 * Declares the composite primary key on feed, asset and subscriber, which is why lookups,
	 * updates and deletes filter on those three values. IF NOT EXISTS lets this run more than once
	 * without error.
	 */
	@Override
	public void createTable() throws DataAccessException {
		try {
			databaseHelper.getDataBase().execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + ColumnsAssetDownload.FEED_ID + " TEXT," + "" 
					+ ColumnsAssetDownload.ASSET_ID + " TEXT," + ""
					+ ColumnsAssetDownload.CHECKIN + " NUMERIC ," + ""
					+ ColumnsAssetDownload.FAILED_C + " INTEGER, " +""
					+ ColumnsAssetDownload.URL + " TEXT,"
					+ ColumnsAssetDownload.FEEDENTRY + " TEXT, " + ""
					+ ColumnsAssetDownload.ON_DEMAND + " INTEGER, "  + ""
					+ ColumnsAssetDownload.SUBSCRIBER_ID + " TEXT, "	
					+ ColumnsAssetDownload.DOWNLOABLE + " INTEGER, "	
					+ ColumnsAssetDownload.ONLY_WIFI + " INTEGER, "
					+ ColumnsAssetDownload.OPTIMIZED + " INTEGER, "
					+ ColumnsAssetDownload.SIZE + " NUMERIC, "
					+ ColumnsAssetDownload.CHECKSUM + " TEXT, "
					+ ColumnsAssetDownload.DM_ID + " INTEGER, "
					+ ColumnsAssetDownload.CLEARANCES  + " TEXT, "
					+" PRIMARY KEY (" + ColumnsAssetDownload.FEED_ID + ", " + ColumnsAssetDownload.ASSET_ID + ", " + ColumnsAssetDownload.SUBSCRIBER_ID + "))");
		}  catch(Exception ex) {
			throw new DataAccessException(ex);
		}
	}

	@Override
	public void dropTable() throws DataAccessException {
		try {
			// There is no IF EXISTS here, so dropping a missing table raises an error, which
			// reaches the caller as DataAccessException.
			databaseHelper.getDataBase().execSQL("DROP TABLE " + TABLE_NAME);
		} catch(Exception ex) {
			throw new DataAccessException(ex);
		}
	}

	/**
	 * Reads columns by position, so these indices must follow getSelectFields exactly: feedId 0,
	 * subscriberId 1, assetId 2, up to clearances 14. This order differs from createTable's column
	 * order, which is harmless only because each select names its columns.
	 */
	private AssetDownload getAssetDownload(Cursor cursor) {
		AssetDownload assetDownload = new AssetDownload();
		assetDownload.feedId = cursor.getString(0);
		assetDownload.subscriberId = cursor.getString(1);
		assetDownload.assetId = cursor.getString(2);
		assetDownload.checkIn = cursor.getLong(3);
		assetDownload.failedCount = cursor.getInt(4);
		assetDownload.feedEntry = cursor.getString(5);
		assetDownload.url = cursor.getString(6);
		assetDownload.onDemand = cursor.getInt(7);
		assetDownload.onlyWifi = cursor.getInt(8);
		assetDownload.downloable = cursor.getInt(9)==1;
		assetDownload.optimized = cursor.getInt(10)==1;
		assetDownload.size = cursor.getLong(11);
		assetDownload.checksum = cursor.getString(12);
		assetDownload.downloadManagerId = cursor.getLong(13);
		assetDownload.clearances = cursor.getString(14);
		return assetDownload;	
	}

	/**
	 * Returns null when no row matches. Unlike most methods here, a failure is printed and
	 * swallowed rather than rethrown, so the caller gets null or the last row mapped before the
	 * error.
	 */
	@Override
	public AssetDownload getAssetDownload(String feedId,
			String assetId, String subscriberId)
			throws DataAccessException {
		Cursor cursor = null;
		AssetDownload assetDownload = null;
		try {
			cursor = databaseHelper.getDataBase().rawQuery("SELECT " + getSelectFields() + " FROM " +
					TABLE_NAME + " WHERE " + ColumnsAssetDownload.FEED_ID  + "=? " +
					" AND " + ColumnsAssetDownload.ASSET_ID + "=? "  + 
					" AND " + ColumnsAssetDownload.SUBSCRIBER_ID + "=?", new String[]{feedId, assetId, subscriberId});
			boolean isEmpty = true;
			isEmpty = !cursor.moveToFirst();
			if (!isEmpty) {
				if (cursor.moveToFirst())
					do {
						assetDownload = getAssetDownload(cursor);
						// only the last matching row is kept; earlier duplicates are deleted
						if (!cursor.isLast()) {
							finishDownload(assetDownload);
						}
					} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally{
			if(cursor != null) {
				cursor.close();	
			}
		}
		return assetDownload;
	}

	/**
	 * Returns null for a null subscriber without querying.
	 */
	@Override
	public AssetDownload getNextPendingDownload(String subscriberId)
			throws DataAccessException {
		if(subscriberId == null) {
			return null;
		}		
		Cursor cursor = null;
		AssetDownload assetDownload = null;
		try {
			// Picks a row the subscriber owns that is downloadable, has a download manager id
			// below 1 and has the oldest check-in. LIMIT 1 means the loop below runs at most once.
			cursor = databaseHelper.getDataBase().rawQuery( "SELECT " + getSelectFields() + " FROM " +
					TABLE_NAME + " WHERE " + ColumnsAssetDownload.DM_ID + " < 1 AND " +ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND "+ ColumnsAssetDownload.DOWNLOABLE + "=1 "   +
					"ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC LIMIT 1", new String[]{subscriberId});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (cursor.moveToFirst()) 
				do {
					assetDownload = getAssetDownload(cursor);
				} while (cursor.moveToNext());
		} catch (Exception ex) {
			throw new DataAccessException(ex);
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
		return assetDownload;
	}
	
	/**
	 * Applies the same selection as the one-argument version but skips rows from feedIdToIgnore. A
	 * null feed to ignore switches to the optimized lookup, which excludes no feed.
	 */
	@Override
	public AssetDownload getNextPendingDownload(String subscriberId, String feedIdToIgnore)
			throws DataAccessException {
		if(feedIdToIgnore == null) {
			return getNextPendingDownloadOptimized(subscriberId);
		}
		if(subscriberId == null) {
			return null;
		}		
		Cursor cursor = null;
		AssetDownload assetDownload = null;
		try {
			cursor = databaseHelper.getDataBase().rawQuery( "SELECT " + getSelectFields() + " FROM " +
					TABLE_NAME + " WHERE " + ColumnsAssetDownload.DM_ID + " < 1 AND " +ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND " + ColumnsAssetDownload.FEED_ID+ " <> ? AND " + ColumnsAssetDownload.DOWNLOABLE + "=1 "   +
					"ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC LIMIT 1", new String[]{subscriberId, feedIdToIgnore});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (cursor.moveToFirst()) 
				do {
					assetDownload = getAssetDownload(cursor);
				} while (cursor.moveToNext());
		} catch (Exception ex) {
			throw new DataAccessException(ex);
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
		return assetDownload;
	}
	
	/**
	 * Two-stage pick: an optimized row first, then the subscriber's own oldest downloadable row
	 * only as a fallback.
	 */
	@Override
	public AssetDownload getNextPendingDownloadOptimized(String subscriberId) throws DataAccessException {
		if(subscriberId == null) {
			return null;
		}		
		Cursor cursorOpt = null;
		Cursor cursor = null;
		AssetDownload assetDownload = null;
		try {
			// This first query has no subscriber filter, so an optimized, downloadable,
			// not-yet-started row of any subscriber wins over the caller's own rows.
			cursorOpt = databaseHelper.getDataBase().rawQuery( "SELECT " + getSelectFields() + " FROM " +
					TABLE_NAME + " WHERE " + ColumnsAssetDownload.DM_ID + " < 1 AND " +ColumnsAssetDownload.OPTIMIZED + " = 1 AND "+ ColumnsAssetDownload.DOWNLOABLE + "=1 "   +
					"ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC LIMIT 1", null);

			// isEmptyOpt also decides below whether the second query's row may replace the result.
			boolean isEmptyOpt = !cursorOpt.moveToFirst();
			if (!isEmptyOpt) {
				do {
					assetDownload = getAssetDownload(cursorOpt);
				} while (cursorOpt.moveToNext());
			} 
			cursor = databaseHelper.getDataBase().rawQuery("SELECT " + getSelectFields() + " FROM " +
					TABLE_NAME + " WHERE " + ColumnsAssetDownload.DM_ID + " < 1 AND " +ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND "+ ColumnsAssetDownload.DOWNLOABLE + "=1 "   +
					"ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC LIMIT 1", new String[]{subscriberId});
			boolean isEmpty = cursor.moveToFirst() ? false : true;
			// The second query's row is used only when the first found nothing; otherwise that row
			// is read but ignored. Example: an optimized row for subscriber B with check-in 5 and
			// a plain row for A with check-in 1 give B's row when called for A.
			if(!isEmpty && isEmptyOpt) {
				do {
					assetDownload = getAssetDownload(cursor);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			throw new DataAccessException(ex);
		} finally {
			if(cursorOpt!=null) {
				cursorOpt.close();
			}
			if(cursor!=null) {
				cursor.close();
			}
		}
		return assetDownload;
	}
	
	
	/**
	 * Uses the same two-stage pick as the one-argument version, with both queries also skipping
	 * rows from feedIdToIgnore.
	 */
	@Override
	public AssetDownload getNextPendingDownloadOptimized(String subscriberId, String feedIdToIgnore) throws DataAccessException {
		if(subscriberId == null) {
			return null;
		}		
		Cursor cursorOpt = null;
		Cursor cursor = null;
		AssetDownload assetDownload = null;
		try {
			cursorOpt = databaseHelper.getDataBase().rawQuery( "SELECT " + getSelectFields() + " FROM " +
					TABLE_NAME + " WHERE " + ColumnsAssetDownload.DM_ID + " < 1 AND " +ColumnsAssetDownload.OPTIMIZED + " = 1 AND " + ColumnsAssetDownload.FEED_ID+ " <> ? AND "+ ColumnsAssetDownload.DOWNLOABLE + "=1 "   +
					"ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC LIMIT 1", new String[]{feedIdToIgnore});

			boolean isEmptyOpt = !cursorOpt.moveToFirst();
			if (!isEmptyOpt) {
				do {
					assetDownload = getAssetDownload(cursorOpt);
				} while (cursorOpt.moveToNext());
			} 
			cursor = databaseHelper.getDataBase().rawQuery("SELECT " + getSelectFields() + " FROM " +
					TABLE_NAME + " WHERE " + ColumnsAssetDownload.DM_ID + " < 1 AND " +ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND " + ColumnsAssetDownload.FEED_ID+ " <> ? AND " + ColumnsAssetDownload.DOWNLOABLE + "=1 "   +
					"ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC LIMIT 1", new String[]{subscriberId, feedIdToIgnore});
			boolean isEmpty = cursor.moveToFirst() ? false : true;
			if(!isEmpty && isEmptyOpt) {
				do {
					assetDownload = getAssetDownload(cursor);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			throw new DataAccessException(ex);
		} finally {
			if(cursorOpt!=null) {
				cursorOpt.close();
			}
			if(cursor!=null) {
				cursor.close();
			}
		}
		return assetDownload;
	}



	/**
	 * Returns all of the subscriber's downloadable rows with at most 10 failures, oldest check-in
	 * first, including rows already handed to DownloadManager. Rows that failed more than 10 times
	 * appear in getPendingFailedDownload instead.
	 */
	@Override
	public ArrayList<AssetDownload> getPendingDownload(String subscriberId) throws DataAccessException {
		if(subscriberId == null) {
			return null;
		}
		ArrayList<AssetDownload> pending = new ArrayList<AssetDownload>();
		Cursor cursor = databaseHelper.getDataBase().rawQuery("SELECT " + getSelectFields() + " FROM " +
				TABLE_NAME + " WHERE " +ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND "+ ColumnsAssetDownload.DOWNLOABLE + "=1 AND " + ColumnsAssetDownload.FAILED_C + "<=10 " +
				"ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC", new String[]{subscriberId});
		try {
			if(cursor.moveToFirst()) {
				do {
					AssetDownload assetDownload = getAssetDownload(cursor);
					pending.add(assetDownload);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			throw new DataAccessException(ex);
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
		return pending;
	}
	/**
	 * Returns every row of one feed across all subscribers, with no downloadable or failure
	 * filter. The list is never null but may be empty.
	 */
	@Override
	public ArrayList<AssetDownload> getFeedPendingDownload(String feedId) throws DataAccessException {
		ArrayList<AssetDownload> pending = new ArrayList<AssetDownload>();
		Cursor cursor = databaseHelper.getDataBase().rawQuery("SELECT " + getSelectFields() + " FROM " +
				TABLE_NAME + " WHERE " + ColumnsAssetDownload.FEED_ID  + "=? " +
				"ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC", new String[]{feedId});
		try {
			if(cursor.moveToFirst()) {
				do {
					AssetDownload assetDownload = getAssetDownload(cursor);
					pending.add(assetDownload);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			throw new DataAccessException(ex);
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
		return pending;
	}
	/**
	 * Returns the subscriber's on-demand rows with at most 10 failures, whether or not they are
	 * downloadable yet.
	 */
	@Override
	public ArrayList<AssetDownload> getPendingOnDemandDownload(String subscriberId) throws DataAccessException {
		if(subscriberId == null) {
			return null;
		}
		ArrayList<AssetDownload> pending = new ArrayList<AssetDownload>();
		Cursor cursor = databaseHelper.getDataBase().rawQuery("SELECT " + getSelectFields() + " FROM " +
				TABLE_NAME + " WHERE " +ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND " + ColumnsAssetDownload.FAILED_C + "<=10 AND " + ColumnsAssetDownload.ON_DEMAND + "=1 " +
				"ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC", new String[]{subscriberId});
		try {
			if(cursor.moveToFirst()) {
				do {
					AssetDownload assetDownload = getAssetDownload(cursor);
					pending.add(assetDownload);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			throw new DataAccessException(ex);
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
		return pending;
	}
	
	/**
	 * Considers only rows already handed to DownloadManager (id above 0) and looks up each id
	 * there. A row is returned only when that download reports STATUS_SUCCESSFUL, so ids
	 * DownloadManager does not know, and downloads still running or failed, are left out.
	 */
	@Override
	public List<AssetDownload> getDownloadedOnBackground(String subscriberId) throws DataAccessException {
		if(subscriberId == null) {
			return null;
		}        
		List<AssetDownload> assetsDownloadFinished = new ArrayList<AssetDownload>();
		Cursor cursor = databaseHelper.getDataBase().rawQuery("SELECT " + getSelectFields() + " FROM " +
                		TABLE_NAME + " WHERE " + ColumnsAssetDownload.DM_ID + " > 0 AND " + ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND " + ColumnsAssetDownload.DOWNLOABLE + "=1 " +
                		"ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC", new String[]{subscriberId});
		try {
			if(cursor.moveToFirst()) {
				// The system service is fetched once, and only when at least one row matched.
				DownloadManager dm = (DownloadManager) MobileLibraryFactory.getInstance().getContext().getSystemService(Context.DOWNLOAD_SERVICE);
				do {
					AssetDownload assetDownload = getAssetDownload(cursor);
					Cursor mCursor = dm.query(new  DownloadManager.Query().setFilterById(assetDownload.downloadManagerId));
					if (mCursor.moveToFirst()) {
						int mStatusIndex = mCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
						int status = mCursor.getInt(mStatusIndex);
						mCursor.close();
						if (status == DownloadManager.STATUS_SUCCESSFUL) {
							assetsDownloadFinished.add(assetDownload);
						}
					}

				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			throw new DataAccessException(ex);
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}        
		return assetsDownloadFinished;
	} 

	
	/**
	 * Narrower than the one-argument overload: one feed only, and only on-demand rows still marked
	 * not downloadable.
	 */
	@Override
	public ArrayList<AssetDownload> getPendingOnDemandDownload(String subscriberId, String feedId) throws DataAccessException {
		if(subscriberId == null) {
			return null;
		}
		ArrayList<AssetDownload> pending = new ArrayList<AssetDownload>();
		Cursor cursor = databaseHelper.getDataBase().rawQuery("SELECT " + getSelectFields() + " FROM " +
				TABLE_NAME + " WHERE " +ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND " + ColumnsAssetDownload.FEED_ID + "=? AND "+ ColumnsAssetDownload.DOWNLOABLE + "=0 AND " + ColumnsAssetDownload.ON_DEMAND + "=1 " +
				"ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC", new String[]{subscriberId, feedId});
		try {
			if(cursor.moveToFirst()) {
				do {
					AssetDownload assetDownload = getAssetDownload(cursor);
					pending.add(assetDownload);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			throw new DataAccessException(ex);
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
		return pending;
	}

	/**
	 * True when the subscriber has at least one on-demand row with downloadable 0; the ORDER BY
	 * has no effect on the answer.
	 */
	@Override
	public boolean isThereAnyOnDemandAsset(String subscriberId) throws DataAccessException {
		Cursor cursor = databaseHelper.getDataBase().rawQuery("SELECT " + ColumnsAssetDownload.ON_DEMAND + " FROM " +
				TABLE_NAME + " WHERE " + ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND " + ColumnsAssetDownload.ON_DEMAND + "=1 AND "+ ColumnsAssetDownload.DOWNLOABLE + "=0 " +
				"ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC", new String[]{subscriberId});
		boolean isOnDemand = true;
		try {
			if(cursor.moveToFirst()) {
				isOnDemand = true;
			} else {
				isOnDemand = false;
			}
		} catch (Exception ex) {
			throw new DataAccessException(ex);
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
		return isOnDemand;
	}

	/**
	 * True when any of the subscriber's rows, downloadable or not, has onlyWifi set to 1.
	 */
	@Override
	public boolean isThereAnyOnlyWifiAsset(String subscriberId) throws DataAccessException {
		Cursor cursor = databaseHelper.getDataBase().rawQuery("SELECT " + ColumnsAssetDownload.ONLY_WIFI + " FROM " +
				TABLE_NAME + " WHERE " + ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND " + ColumnsAssetDownload.ONLY_WIFI + "=1 " +
				"ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC", new String[]{subscriberId});
		boolean isOnlyWifi = true;
		try {
			if(cursor.moveToFirst()) {
				isOnlyWifi = true;
			} else  {
				isOnlyWifi = false;
			}
		} catch (Exception ex) {
			throw new DataAccessException(ex);
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
		return isOnlyWifi;
	}

	/**
	 * Runs the same only-wifi check, limited to one feed.
	 */
	@Override
	public boolean isThereAnyOnlyWifiAsset(String subscriberId, String feedId) throws DataAccessException {
		Cursor cursor = databaseHelper.getDataBase().rawQuery("SELECT " + ColumnsAssetDownload.ONLY_WIFI + " FROM " +
				TABLE_NAME + " WHERE " + ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND " + ColumnsAssetDownload.FEED_ID + "=? AND " + ColumnsAssetDownload.ONLY_WIFI + "=1 " +
				"ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC", new String[]{subscriberId,feedId});
		boolean isOnlyWifi = true;
		try {
			if(cursor.moveToFirst()) {
				isOnlyWifi = true;
			} else  {
				isOnlyWifi = false;
			}
		} catch (Exception ex) {
			throw new DataAccessException(ex);
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
		return isOnlyWifi;
	}

	/**
	 * Counts every row of the subscriber regardless of state. count(*) always yields one row, so
	 * an empty set gives 0.
	 */
	@Override
	public int countAssets(String subscriberId) throws DataAccessException {
		Cursor cursor = null;
		int count = 0;
		try {
			cursor = databaseHelper.getDataBase().rawQuery("SELECT count(*) FROM " +
					TABLE_NAME + " WHERE " +ColumnsAssetDownload.SUBSCRIBER_ID + "=?", new String[]{subscriberId} );
			if(cursor.moveToFirst())	{
				count = cursor.getInt(0);
			}
		} catch(Exception ex) {
			throw new DataAccessException(ex);
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
		return count;
	}
	
	
	/**
	 * Sums the size column over all of the subscriber's rows; with no matching rows, SQL sum
	 * yields NULL rather than 0.
	 */
	@Override
	public long sumAssetsSize(String subscriberId) throws DataAccessException {
		Cursor cursor = null;
		long sum = 0;
		try {
			cursor = databaseHelper.getDataBase().rawQuery("SELECT sum(" + ColumnsAssetDownload.SIZE + ") FROM " +
					TABLE_NAME + " WHERE " +ColumnsAssetDownload.SUBSCRIBER_ID+ "=?", new String[]{subscriberId});
			if(cursor.moveToFirst()) {
				sum = cursor.getLong(0);  
			}
		} catch(Exception ex) {
			throw new DataAccessException(ex);
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return sum;
	}

	/**
	 * Returns rows that are not downloadable and have failed more than 10 times, the complement of
	 * the at-most-10 threshold in the pending queries.
	 */
	@Override
	public ArrayList<AssetDownload> getPendingFailedDownload(String subscriberId) throws DataAccessException {
		if(subscriberId == null) {
			return null;
		}
		ArrayList<AssetDownload> pending = new ArrayList<AssetDownload>();
		Cursor cursor = databaseHelper.getDataBase().rawQuery("SELECT " + getSelectFields() + " FROM " +
				TABLE_NAME + " WHERE " +ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND "+ ColumnsAssetDownload.DOWNLOABLE + "=0 AND " + ColumnsAssetDownload.FAILED_C + ">10 " +
				"ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC", new String[]{subscriberId});
		try {
			if(cursor.moveToFirst()) {
				do {
					AssetDownload assetDownload = getAssetDownload(cursor);
					pending.add(assetDownload);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			throw new DataAccessException(ex);
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
		return pending;
	}
	

	/**
	 * Returns rows that are not downloadable, have failed at most 10 times and are not on demand.
	 * Rows held back by the on-demand gate are excluded here and come from
	 * getPendingOnDemandDownload(subscriberId, feedId) instead.
	 */
	@Override
	public ArrayList<AssetDownload> getPendingPausedDownload(String subscriberId) throws DataAccessException {
		if(subscriberId == null) {
			return null;
		}
		ArrayList<AssetDownload> pending = new ArrayList<AssetDownload>();
		Cursor cursor = databaseHelper.getDataBase().rawQuery("SELECT " + getSelectFields() + " FROM " +
				TABLE_NAME + " WHERE " +ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND "+ ColumnsAssetDownload.DOWNLOABLE + "=0 AND " + ColumnsAssetDownload.FAILED_C + "<=10 AND " + ColumnsAssetDownload.ON_DEMAND + "=0 " +
				"ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC", new String[]{subscriberId});
		try {
			if(cursor.moveToFirst()) {
				do {
					AssetDownload assetDownload = getAssetDownload(cursor);
					pending.add(assetDownload);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			throw new DataAccessException(ex);
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
		return pending;
	}
	/**
	 * Builds the column list for every full-row select; its order is the positional contract that
	 * getAssetDownload(Cursor) relies on.
	 */
	private String getSelectFields() {
		String fields = "";
		fields += ColumnsAssetDownload.FEED_ID + ", ";
		fields += ColumnsAssetDownload.SUBSCRIBER_ID + ", ";
		fields += ColumnsAssetDownload.ASSET_ID + ", ";
		fields += ColumnsAssetDownload.CHECKIN + ", ";
		fields += ColumnsAssetDownload.FAILED_C + ", ";
		fields += ColumnsAssetDownload.FEEDENTRY + ", ";
		fields += ColumnsAssetDownload.URL + ", ";
		fields += ColumnsAssetDownload.ON_DEMAND + ", ";
		fields += ColumnsAssetDownload.ONLY_WIFI + ", ";
		fields += ColumnsAssetDownload.DOWNLOABLE + ", ";
		fields += ColumnsAssetDownload.OPTIMIZED + ", ";
		fields += ColumnsAssetDownload.SIZE  + ", ";
		fields += ColumnsAssetDownload.CHECKSUM + ", ";
		fields += ColumnsAssetDownload.DM_ID + ", ";
		fields += ColumnsAssetDownload.CLEARANCES ;
		return fields;
	}
	
	
	/**
	 * Column names shared by the schema, the select list, ContentValues keys and WHERE clauses.
	 */
	public interface ColumnsAssetDownload {
		String FEED_ID = "feedId";
		String ASSET_ID = "assetId";
		String SUBSCRIBER_ID = "subscriberId";
		String CHECKIN = "checkIn";
		String FAILED_C = "failedCount";
		String FEEDENTRY = "feedEntry";
		String URL = "url";
		String ON_DEMAND = "onDemand";
		String DOWNLOABLE = "downloable";
		String ONLY_WIFI = "onlyWifi";
		String OPTIMIZED = "optimized";
		String SIZE = "size";
		String CHECKSUM = "checksum";
		String DM_ID = "downloadManagerId";
		String CLEARANCES = "clearances";
	}
	 
	/**
	 * Returns every row of every subscriber, unfiltered and in no stated order.
	 */
	@Override
	public ArrayList<AssetDownload> getPendingDownload()
			throws DataAccessException {
		ArrayList<AssetDownload> pending = new ArrayList<AssetDownload>();
		Cursor cursor = databaseHelper.getDataBase().rawQuery("SELECT " + getSelectFields() + " FROM " +
				TABLE_NAME, null);
		try {
			if(cursor.moveToFirst()) {
				do {
					AssetDownload assetDownload = getAssetDownload(cursor);
					pending.add(assetDownload);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			throw new DataAccessException(ex);
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
		return pending;
	}

	/**
	 * Recomputes the downloadable flag of each of the subscriber's rows from its stored clearances
	 * and the given list, and writes every row back. Returns true if any row's flag changed.
	 */
	@Override
	public boolean applyPermissions(String subscriberId,
			ClearanceLevelVOList clearanceLevelVOList)
			throws DataAccessException {
		Cursor cursor = databaseHelper.getDataBase().rawQuery("SELECT " + ColumnsAssetDownload.ASSET_ID + ","+ ColumnsAssetDownload.CLEARANCES  + "," + ColumnsAssetDownload.DOWNLOABLE +  " " +
				" FROM " + TABLE_NAME + 
				" WHERE "+ ColumnsAssetDownload.SUBSCRIBER_ID + " = ?" ,
				new String[]{subscriberId} );
		boolean changeOfPermissions = false;
		// On a fresh cursor, moveToNext steps to the first row, so no separate moveToFirst is
		// needed.
		while(cursor.moveToNext()) {
			String clearances = cursor.getString(1);
			boolean downloable = true;
			// A row skips the check and stays downloadable only when the given list is empty and
			// the row has no clearances; otherwise it starts at false and must match an entry
			// below.
			if(clearanceLevelVOList.size()!=0 || (clearances !=null && !clearances.equals(""))) {
				downloable = false;
				// clearances are stored as "realm|ring" entries separated by ';'
				String[] clrCruds = clearances == null ? new String[]{} : clearances.split(";");
				int idx  = -1;
				// Example: clearances "A|2;B|3" and a list holding realm "b" with ring 3. Entry
				// "B|3" splits into "B" and "3", both compare equal ignoring case, so the row
				// becomes downloadable.
				for(int i = 0; i<clrCruds.length ; i++) {
					String clrCRUD = clrCruds[i];
					idx = clrCRUD.indexOf("|");
					// An entry without '|' ends the scan and leaves idx at -1.
					if(idx<=-1) {
						break;
					} else {
						String real = clrCRUD.substring(0,idx);
						String ring = clrCRUD.substring(idx+1,clrCRUD.length());
						for(int j = 0 ; j<clearanceLevelVOList.size() ;j++) {
							ClearanceLevelVO clvo = clearanceLevelVOList.get(j);
							if(clvo.realm.equalsIgnoreCase(real) && (clvo.ring +"").equalsIgnoreCase(ring) ) {
								downloable = true;
							} 
						}
					}
				}
				// idx is -1 when no entry was examined (null clearances give an empty array) or
				// when the scan stopped at an entry without '|'. Either way the row counts as
				// downloadable, even if earlier entries matched nothing.
				if(idx==-1) {
					downloable = true;
				}
			}
			ContentValues cv = new ContentValues();
			String assetId = cursor.getString(0);
			if(downloable) {
				cv.put(ColumnsAssetDownload.DOWNLOABLE, 1);
				// Column 2 holds the flag as it was before this call; comparing it with the new
				// value is what sets the return value.
				if(cursor.getInt(2)==0) {
					changeOfPermissions=true;
				}
			} else {
				cv.put(ColumnsAssetDownload.DOWNLOABLE, 0);
				if(cursor.getInt(2)==1) {
					changeOfPermissions=true;
				}
			}
			// The update key is asset and subscriber without feed, so every row of that asset for
			// the subscriber takes this row's flag. When the same asset sits in two feeds, the row
			// processed last decides.
			databaseHelper.getDataBase().update(TABLE_NAME, cv, ColumnsAssetDownload.ASSET_ID + "=? AND "+ ColumnsAssetDownload.SUBSCRIBER_ID + "=?",new String[]{assetId,subscriberId});
		}
		cursor.close();
		return changeOfPermissions;
	}
}
