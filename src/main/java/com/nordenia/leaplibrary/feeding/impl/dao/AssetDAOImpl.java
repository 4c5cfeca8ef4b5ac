/*
 * Keeps the assets of subscribed feeds in SQLite and writes their decoded content to files on
 * external storage. Each feed gets a main table of asset metadata keyed by docId and a companion
 * "_unobserved" table holding read flags per docId and subscriberId. An incoming entry goes
 * through process: processHeaders creates both tables if they are missing, then processRowChanges
 * applies the add, update, delete or metadata action, stores the content file and sends the
 * acknowledgement. applyPermissions recomputes the accessible flag, and every read query filters
 * on it. The read methods also update the read flags as a side effect.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.nordenia.leaplibrary.api.AccountHandlingService;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVOList;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVOList;
import com.nordenia.leaplibrary.feeding.api.vo.AssetVOList;
import com.nordenia.leaplibrary.feeding.communication.CommunicationFeedingHubSync;
import com.nordenia.leaplibrary.feeding.impl.DkDownloadManager;
import com.nordenia.leaplibrary.feeding.impl.entities.Asset;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetContent;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetInfo;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedEntry;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;
import com.nordenia.leaplibrary.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.util.encoders.Base64;

public class AssetDAOImpl implements AssetDAO {

	/**
	 * Prefix for every main asset table name; the "_unobserved" companion table is named by
	 * appending SUFIX_UNOBSERVED to the full main table name.
	 */
	private static String PREFIX_TABLE = "FeedAsset_";
	private static String SUFIX_UNOBSERVED = "_unobserved";
	/**
	 * Chunk size, 4096 bytes, used when copying decoded content into the asset file.
	 */
	private static int BUFFER_SIZE = 4*1024;

	/**
	 * Shared database helper taken from DataBaseHelper.getInstance(); every query in this class
	 * goes through databaseHelper.getDataBase().
	 */
	private DataBaseHelper databaseHelper;

	/**
	 * Resolves the main table for a feed and subscriber; the result always starts with
	 * PREFIX_TABLE and has every '-' replaced by '_'. For example, feedId "ab-cd" with no stored
	 * status gives "FeedAsset_ab_cd".
	 */
	private String getTableName (String feedId, String subscriberId) {
		String tablePostfix = null;
		StatusFeedDAOImpl statusFeedDAO = new StatusFeedDAOImpl();
		
		try {
			StatusFeed statusFeed = statusFeedDAO.find(feedId);
			if(statusFeed != null) {
				// With a stored status, the optimized flag decides whether the table is shared by
				// all subscribers or belongs to one subscriber.
				tablePostfix = this.getTableName(feedId, subscriberId, statusFeed.optimized);
			} else {
				// With no status row, the table is named after the feed alone, so it is shared
				// across subscribers.
				tablePostfix = feedId;
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return PREFIX_TABLE + tablePostfix.replace('-', '_');
	}

	/**
	 * Builds the part of the name that follows the prefix: an optimized feed uses feedId
	 * unchanged, and any other feed uses GUID.string2GUID(feedId + subscriberId), which gives each
	 * subscriber its own table.
	 */
	private String getTableName (String feedId, String subscriberId, boolean isOptimized) {
		String tablePostfix = feedId;
		if(!isOptimized) {
			tablePostfix = GUID.string2GUID(feedId + subscriberId);
		}
		return tablePostfix.replace('-', '_');
	}


	/**
	 * Returns the text after the last dot, for example "pdf" for "report.final.pdf" and "" for
	 * "README"; a name ending in a dot also gives "".
	 */
	private String getExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public AssetDAOImpl() {
		databaseHelper = DataBaseHelper.getInstance();
	}

	
	/**
	 * Returns one accessible asset with its content path, or null if the docId is missing or not
	 * accessible. The subscriber's read flag for that docId is set to 1 before the lookup, so it
	 * is set even when null is returned.
	 */
	public AssetContentVO getAsset(String feedId, String subscriberId, String assetId) throws DataAccessException {
		AssetContentVO result = null;
		Cursor cursor = null;
		try {
			String table = this.getTableName(feedId, subscriberId);
			ContentValues cv = new ContentValues();
			cv.put(ColumnsAssetUnobserved.READ, String.valueOf(1));
			databaseHelper.getDataBase().update(table + SUFIX_UNOBSERVED, cv, ColumnsAssetUnobserved.SUBSCRIBER_ID + "=? AND " + ColumnsAssetUnobserved.DOC_ID + "=?", new String[]{subscriberId, assetId});
			// Columns come from getSelectColumns, so getAssetContent can read them by fixed
			// position.
			cursor = databaseHelper.getDataBase().rawQuery(
					"SELECT " + getSelectColumns() + " FROM " + table + " WHERE "+ColumnsAsset.DOC_ID+"=? and accessible=1",
					new String[]{assetId});
			if (cursor.moveToFirst()) {
				result = getAssetContent(cursor,subscriberId, feedId);
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Lists every accessible asset of the feed as AssetContent, skipping any entry that
	 * getAssetContent returns as null.
	 */
	public AssetContentVOList getAssets(String feedId, String subscriberId)
			throws DataAccessException {

		Cursor cursor = null;
		AssetContentVOList assets = new AssetContentVOList();


		try {
			String table = this.getTableName(feedId, subscriberId);
			// The update that follows has no docId or accessibility filter, so it sets read=1 on
			// every row this subscriber has in the unobserved table, including rows for
			// inaccessible assets.
			ContentValues cv = new ContentValues();
			cv.put(ColumnsAssetUnobserved.READ, String.valueOf(1));
			//Pone los como leidos
			databaseHelper.getDataBase().update(table + SUFIX_UNOBSERVED, cv, ColumnsAssetUnobserved.SUBSCRIBER_ID + "=?", new String[]{subscriberId});
			
			cursor = databaseHelper.getDataBase().rawQuery(
					"SELECT " + getSelectColumns() + "  FROM " + table + " where accessible=1",null);
			if (cursor.moveToFirst()) {
				do {


					AssetContent assetVO = this.getAssetContent(cursor, subscriberId, feedId);
					if(assetVO != null){
						assets.add(assetVO);
					}
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return assets;
	}

	
	/**
	 * Runs a caller-built query on the feed table, limited to accessible rows, and returns the
	 * open cursor; the caller must close it. where and orderBy must not be null: pass "" to leave
	 * either out. Before the select, every matching docId is marked read for the subscriber.
	 */
	public Cursor query(String feedId, String subscriberId, String columns, String where, String orderBy) throws DataAccessException  {
		try {
			String table = this.getTableName(feedId, subscriberId);
			
			// Turns the extra filter into a conjunction with accessible=1. For example, where
			// "category='x'" and orderBy "name" produce "... WHERE accessible=1 AND category='x'
			// ORDER BY name".
			if (where.length() > 0) {
				where = " AND " + where;
			}
			if (orderBy.length() > 0) {
				orderBy = " ORDER BY " + orderBy;
			}
			// The subselect applies the same filter as the final select, so the rows marked read
			// are the rows the caller receives.
			String sqlUpdate = "UPDATE " + table + SUFIX_UNOBSERVED + " " +
					"SET " + ColumnsAssetUnobserved.READ + " = 1 " +
					"WHERE " + ColumnsAssetUnobserved.SUBSCRIBER_ID + "=? " +
					"AND " + ColumnsAssetUnobserved.DOC_ID + " in " +
					"(SELECT " + ColumnsAssetUnobserved.DOC_ID + " FROM " + table + " " +
					"WHERE " + ColumnsAsset.ACCESSIBLE + "=1" + where + " " +
					")";
			databaseHelper.getDataBase().execSQL(sqlUpdate, new String[]{subscriberId});
			String sql = "SELECT " + columns + "  FROM " + table + " " +
					"WHERE " + ColumnsAsset.ACCESSIBLE + "=1" + where +
					orderBy;
			return databaseHelper.getDataBase().rawQuery(sql, null);
		} catch (Exception e) {
			throw new DataAccessException(e);
		} 
	}
			
	/**
	 * Lists accessible on-demand assets whose download flag is still 0, as Asset objects. Like
	 * getAssets, it first marks all of this subscriber's unobserved rows as read.
	 */
	public AssetVOList getOnDemandAssets(String feedId, String subscriberId)
			throws DataAccessException {

		Cursor cursor = null;
		AssetVOList assets = new AssetVOList();


		try {
			String table = this.getTableName(feedId, subscriberId);
			ContentValues cv = new ContentValues();
			cv.put(ColumnsAssetUnobserved.READ, String.valueOf(1));
			databaseHelper.getDataBase().update(table + SUFIX_UNOBSERVED, cv, ColumnsAssetUnobserved.SUBSCRIBER_ID + "=?", new String[]{subscriberId});

			cursor = databaseHelper.getDataBase().rawQuery(
					"SELECT " + getSelectColumns() + " FROM " + table + " where accessible=1 and onDemand=1 and download=0",
					null);
			if (cursor.moveToFirst()) {
				do {

					Asset assetVO = this.getAsset(cursor, subscriberId, feedId);
					if(assetVO != null){
						assets.add(assetVO);
					}
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return assets;
	}
	
	/**
	 * Lists accessible assets whose download flag is 1. Unlike the other list methods, it does not
	 * change any read flag; deleteAssets uses it to find the files to remove.
	 */
	public AssetInfoVOList getAssetsInfo(String feedId, String subscriberId) throws DataAccessException {
		Cursor cursor = null;
		AssetInfoVOList assets = new AssetInfoVOList();

		try {
			String table = this.getTableName(feedId, subscriberId);
			
			
			cursor = databaseHelper.getDataBase().rawQuery(
					"SELECT " + getSelectColumns() + " FROM " + table + " where accessible=1 and download=1",
					null);
			if (cursor.moveToFirst()) {
				do {


					AssetInfo assetVO = this.getAssetInfo(cursor, subscriberId, feedId);

					if(assetVO != null){
						assets.add(assetVO);
					}

				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return assets;
	}



	

	/**
	 * Looks up one accessible asset as AssetInfo and returns null if there is none. Parameters are
	 * in the order feedId, assetId, subscriberId, which differs from getAsset.
	 */
	public AssetInfoVO getAssetInfo(String feedId, String assetId, String subscriberId) throws DataAccessException {
		Cursor cursor = null;
		AssetInfo result = null;
		try{
			String table = this.getTableName(feedId, subscriberId);
			cursor = databaseHelper.getDataBase().rawQuery(
				"SELECT " + getSelectColumns() + " FROM " + table + " where accessible=1 and " + ColumnsAsset.DOC_ID + "=?",
				new String[]{assetId});
			if (cursor.moveToFirst()) {
				result = this.getAssetInfo(cursor, subscriberId, feedId);
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	
	/**
	 * Returns the assets that were unread at the previous call, as AssetContent. It uses a
	 * two-step protocol on readTemp. Rows flagged readTemp=1 by the previous call are promoted to
	 * read=1. Then every row still at read=0 is flagged readTemp=1. The assets flagged in this
	 * second step are selected and returned.
	 */
	public AssetContentVOList getUnobservedAssetsInfo(String feedId, String subscriberId) throws DataAccessException {
		Cursor cursor = null;
		AssetContentVOList assets = new AssetContentVOList();

		try{

			String table = this.getTableName(feedId, subscriberId);
	
			
	
			StringBuffer query = new StringBuffer();
			query.append("SELECT * FROM ");
			query.append(table);
			query.append(" where accessible=1 and docId in ( ");
	
			query.append(" SELECT docId from ( SELECT * ");
			query.append("FROM " + table + SUFIX_UNOBSERVED +" WHERE readTemp = 1 AND " + ColumnsAssetUnobserved.SUBSCRIBER_ID + " = ?");
			query.append("))");
	
			// First step: rows handed out by the previous call become read, and their readTemp is
			// cleared.
			StringBuffer queryUpdate = new StringBuffer();
			queryUpdate.append("UPDATE ");
			queryUpdate.append(table);
			queryUpdate.append(SUFIX_UNOBSERVED);
			queryUpdate.append(" SET \"" + ColumnsAssetUnobserved.READ + "\" = 1 , "+ColumnsAssetUnobserved.READ_TEMP + " = 0");
			queryUpdate.append(" WHERE " + ColumnsAssetUnobserved.SUBSCRIBER_ID + " = ? AND "+ ColumnsAssetUnobserved.READ_TEMP + " = 1 ");
	
			databaseHelper.getDataBase().execSQL(queryUpdate.toString(), new String[]{subscriberId});
	
	
			// This must run after the first update. Run first, it would flag rows that the first
			// update would then mark read at once. Trace for one new asset: call 1 sets readTemp=1
			// and returns it; call 2 sets read=1 and readTemp=0 and returns nothing.
			StringBuffer queryUpdate2 = new StringBuffer();
			queryUpdate2.append("UPDATE ");
			queryUpdate2.append(table);
			queryUpdate2.append(SUFIX_UNOBSERVED);
			queryUpdate2.append(" SET \""+ ColumnsAssetUnobserved.READ_TEMP + "\" = 1 ");
			queryUpdate2.append(" WHERE " + ColumnsAssetUnobserved.SUBSCRIBER_ID + " = ? AND "+ ColumnsAssetUnobserved.READ + " = 0");
	
			databaseHelper.getDataBase().execSQL(queryUpdate2.toString(), new String[]{subscriberId});
	
			// The select runs after both updates, so it sees the readTemp flags just set, limited
			// to this subscriber and to accessible rows.
			cursor = databaseHelper.getDataBase().rawQuery(query.toString(), new String[]{subscriberId});
	
			assets = new AssetContentVOList();
	
			if (cursor.moveToFirst()) {
				do {


					AssetContent assetVO = this.getAssetContent(cursor, subscriberId, feedId);

					if(assetVO != null){
						assets.add(assetVO);
					}

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return assets;
	}

	

	/**
	 * Applies the same readTemp protocol as getUnobservedAssetsInfo, but builds lighter Asset
	 * objects without custom fields or remote data.
	 */
	public AssetVOList getUnobservedAssets(String feedId, String subscriberId)
			throws DataAccessException {

		AssetVOList assets = new AssetVOList();
		Cursor cursor = null;
		try {
			String table = this.getTableName(feedId, subscriberId);
			StringBuffer query = new StringBuffer();
			query.append("SELECT * FROM ");
			query.append(table);
			query.append(" where accessible=1 and  docId in ( ");

			query.append(" SELECT docId from ( SELECT * ");
			query.append("FROM "+table+ SUFIX_UNOBSERVED +" ");
			query.append("WHERE readTemp = 1 AND " + ColumnsAssetUnobserved.SUBSCRIBER_ID + " = ?");
			query.append("))");

			StringBuffer queryUpdate = new StringBuffer();
			queryUpdate.append("UPDATE ");
			queryUpdate.append(table);
			queryUpdate.append("_unobserved SET \""+ ColumnsAssetUnobserved.READ + "\" = 1 , readTemp =0 ");
			queryUpdate.append(" WHERE "+ ColumnsAssetUnobserved.SUBSCRIBER_ID + " = ? AND readTemp = 1 ");
			databaseHelper.getDataBase().execSQL(queryUpdate.toString(), new String[]{subscriberId});

			StringBuffer queryUpdate2 = new StringBuffer();
			queryUpdate2.append("UPDATE ");
			queryUpdate2.append(table);
			queryUpdate2.append("_unobserved SET \"readTemp\" = 1 ");
			queryUpdate2.append(" WHERE "+ ColumnsAssetUnobserved.SUBSCRIBER_ID + " = ? AND "+ ColumnsAssetUnobserved.READ + "=0");
			databaseHelper.getDataBase().execSQL(queryUpdate2.toString(), new String[]{subscriberId});
			cursor = databaseHelper.getDataBase().rawQuery(query.toString(), new String[]{subscriberId});
			if (cursor.moveToFirst()) {
				do {


					Asset assetVO = this.getAsset(cursor, subscriberId, feedId);
					if (assetVO != null) {
						assets.add(assetVO);
					}

				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return assets;
	}
	/**
	 * Reports whether the entry's asset may be shown. It returns true when an accessible row
	 * exists, false when the row exists but is not accessible, and true when there is no row at
	 * all. Database errors are not caught here and reach the caller.
	 */
	public boolean accessible(FeedEntry feedEntry, String subscriberId){
		 Cursor cursor = null;
		 Cursor cursorEmpty = null;
		try {
			String table = this.getTableName(feedEntry.getFeedId(), subscriberId);
			cursor = databaseHelper.getDataBase().rawQuery(
					"SELECT " + ColumnsAsset.DOC_ID + "  FROM " + table + " where accessible=1 and docId=?",
					new String[]{feedEntry.getAssetContent().getAssetId()});
				if(cursor.moveToFirst()){
					return true;
				}
				// Reached only when there is no accessible row; this second lookup tells a blocked
				// asset apart from one not stored yet.
				cursorEmpty = databaseHelper.getDataBase().rawQuery(
						"SELECT " + ColumnsAsset.DOC_ID + "  FROM " + table + " where docId=?",
						new String[]{feedEntry.getAssetContent().getAssetId()});

				if(cursorEmpty.moveToFirst()){
					return false;
				}
				return true;

		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if(cursorEmpty != null) {
				cursorEmpty.close();
			}
		}

	}
	/**
	 * Recomputes the accessible flag of every row in the feed table from its acl and clearances
	 * columns. It returns true if at least one row's flag changed, and false when the table does
	 * not exist. A row becomes accessible only when both the account check and the clearance check
	 * pass.
	 */
	public boolean applyPermissions(String feedId, String subscriberId, ClearanceLevelVOList clearances) throws DataAccessException {
		boolean result = false;
		try {
			// An error from existFeed is only printed, and the method goes on as if the table
			// existed.
			if(!this.existFeed(feedId, subscriberId)) {
				return false;
			}
		} catch (DataAccessException e1) {
			e1.printStackTrace();
		}
		String table = this.getTableName(feedId, subscriberId);
		Cursor cursor = databaseHelper.getDataBase().rawQuery("SELECT " + ColumnsAsset.DOC_ID + ", " + ColumnsAsset.ACL + ", " + ColumnsAsset.CLEARANCES + ", " + ColumnsAsset.ACCESSIBLE + "  FROM " + table, null);
		String account = "";
		try {
			StringBuffer stringBuffer = new StringBuffer();
			// The account token is GUID.string2GUID of "SubscriberAccount:AccountCode" + current
			// account + ":SubscriberId" + subscriberId. ACL entries are compared against that
			// token. If the account service throws, the token stays "".
			stringBuffer.append("SubscriberAccount:AccountCode");
			stringBuffer.append(MobileLibraryFactory.getInstance().getAccountHandlingService().getCurrentAccount());
			stringBuffer.append(":SubscriberId");
			stringBuffer.append(subscriberId);
			account = GUID.string2GUID(stringBuffer.toString());
		} catch (LeapException e) {
			e.printStackTrace();
		}
		// The cursor starts before the first row, so moveToNext visits every row, including the
		// first.
		while(cursor.moveToNext()) {
			boolean acl = false;
			String aclValue = cursor.getString(1);
			// An empty or null acl is replaced by the account token itself, so an asset with no
			// ACL always passes the account check.
			if(aclValue == null || aclValue.equals("")) {
				aclValue = account;
			}
			// The acl column holds tokens separated by ';'; one exact match is enough.
			String[] aclArray = aclValue.split(";");
			for (int i = 0; i < aclArray.length; i++) {
				String aclElement = aclArray[i];
				if (aclElement.equals(account)) {
					acl = true;
				}
			}
			boolean levels = false;
			String clearancesValue = cursor.getString(2);
			// With no clearances held and no clearances required, the level check passes without
			// parsing.
			if(clearances.size() == 0 && (clearancesValue == null || clearancesValue.equals(""))) {
				levels = true;
			} else {
				String[] clearancesArray;
				if(clearancesValue == null) {
					clearancesArray = new String[0];
				} else {
					// A stored "" splits into one empty element. It has no '|', so the scan below
					// stops and levels becomes true.
					clearancesArray = clearancesValue.split(";");
				}
				int index = -1;
				for (int i = 0; i < clearancesArray.length; i++) {

					String clearanceElement = clearancesArray[i];
					// Each element has the form realm|ring. For example, "EU|2;US|3" grants access
					// to a holder of realm "us", ring 3, because the realm is compared ignoring
					// case and the ring is compared as text.
					index = clearanceElement.indexOf("|");
					if (index > -1) {
						String realm = clearanceElement.substring(0, index);
						String ring = clearanceElement.substring(index + 1, clearanceElement.length());
						for (int j = 0; j < clearances.size(); j++) {
							ClearanceLevelVO clearance = clearances.get(j);
							if (clearance.realm.equalsIgnoreCase(realm) && (clearance.ring+"").equalsIgnoreCase(ring)) {
								levels = true;
							}
						}
					} else {
						// The first element without '|' ends the scan, and index is left at -1.
						break;
					}
				}
				// index is -1 when the column split into no elements or the scan stopped at an
				// element without '|'; either case passes the level check.
				if (index == -1) {
					levels = true;
				}
			}
			
			ContentValues values = new ContentValues();
			String docId = cursor.getString(0);
			
			// result records only transitions: a row that was 1 and becomes 0, or one that was 0
			// and becomes 1.
			if(!acl || !levels) {
				values.put(ColumnsAsset.ACCESSIBLE, 0);
				if(cursor.getInt(3) == 1) {
					result = true;
				}
			}else {

				values.put(ColumnsAsset.ACCESSIBLE, 1);
				if(cursor.getInt(3) == 0) {
					result = true;
				}
			}
			
			// Each row is updated by docId on its own, with no transaction around the loop.
			databaseHelper.getDataBase().update(table, values, ColumnsAsset.DOC_ID + "=?", new String[]{ docId });
		}
		cursor.close();
		return result;
	}
	
	
	
	/**
	 * Entry point for one incoming feed entry. The tables must exist before any row change, so
	 * headers run first. An entry without asset content only makes sure the tables exist.
	 */
	public void process(FeedEntry feedEntry, String subscriberId) throws DataAccessException {
		processHeaders(feedEntry, subscriberId);
		if(feedEntry.getAssetContent() != null) {
			processRowChanges(feedEntry, subscriberId);
		}
	}
	
	/**
	 * Creates the main table and its unobserved companion when the main table is missing from
	 * sqlite_master. If the main table exists, nothing is created, even when the companion is
	 * missing.
	 */
	public void processHeaders(FeedEntry feedEntry, String subscriberId) throws DataAccessException {
		Cursor cursor = null;
		try {
			
			String table = this.getTableName(feedEntry.getFeedId(), subscriberId);
			// Checks sqlite_master before CREATE because the companion table below is created
			// without IF NOT EXISTS.
			cursor = databaseHelper.getDataBase().rawQuery("SELECT name FROM sqlite_master WHERE type='table' and name=?", new String[]{table});
			boolean tableNotExist = !cursor.moveToFirst();
			String tableUnobserved = table + SUFIX_UNOBSERVED;
			if(tableNotExist){
				databaseHelper.getDataBase().execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" +
						ColumnsAsset.DOC_ID + " TEXT PRIMARY KEY, " +
						ColumnsAsset.DESCRIPTION + " TEXT, " +
						ColumnsAsset.NAME + " TEXT, " +
						ColumnsAsset.SIZE + " INTEGER, " +
						ColumnsAsset.AUTHOR + " TEXT, " +
						ColumnsAsset.SOURCE + " TEXT, " +
						ColumnsAsset.CREATION_DATE + " TEXT, " +
						ColumnsAsset.UPDATE_AT + " TEXT, " +
						ColumnsAsset.VERSION + " TEXT, " +
						ColumnsAsset.TAGS + " TEXT, " +
						ColumnsAsset.CONFIDENTIAL + " INTEGER, " +
						ColumnsAsset.OTD + " INTEGER, " +
						ColumnsAsset.CATEGORY + " TEXT, " +
						ColumnsAsset.REMOTE_FILE + " INTEGER, " +
						ColumnsAsset.TTL + " INTEGER, " +
						ColumnsAsset.REMOTE_URL + " TEXT, " +
						ColumnsAsset.FEEDENTRY_ID + " TEXT, " +
						ColumnsAsset.ACCESSIBLE + " INTEGER, " +
						ColumnsAsset.ACL + " TEXT, " +
						ColumnsAsset.CLEARANCES + " TEXT, " +
						ColumnsAsset.ON_DEMAND + " INTEGER, " +
						ColumnsAsset.DOWNLOAD + " INTEGER, " +
						ColumnsAsset.CUSTOM01 + " TEXT, " +
						ColumnsAsset.CUSTOM02 + " TEXT, " +
						ColumnsAsset.CUSTOM03 + " TEXT, " +
						ColumnsAsset.CUSTOM04 + " TEXT, " +
						ColumnsAsset.CUSTOM05 + " TEXT, " +
						ColumnsAsset.CUSTOM06 + " TEXT, " +
						ColumnsAsset.CUSTOM07 + " TEXT, " +
						ColumnsAsset.CUSTOM08 + " TEXT, " +
						ColumnsAsset.CUSTOM09 + " TEXT, " +
						ColumnsAsset.CUSTOM10 + " TEXT, " +
						ColumnsAsset.CUSTOM11 + " TEXT, " +
						ColumnsAsset.CUSTOM12 + " TEXT, " +
						ColumnsAsset.CUSTOM13 + " TEXT" +
					")");
				
				// The composite key (docId, subscriberId) allows one read-state row per asset and
				// subscriber, even when the main table is shared.
				databaseHelper.getDataBase().execSQL("CREATE TABLE " + tableUnobserved + " (" +
						ColumnsAssetUnobserved.DOC_ID + " TEXT, " +
						ColumnsAssetUnobserved.SUBSCRIBER_ID + " TEXT, " +
						ColumnsAssetUnobserved.READ + " INTEGER, " +
						ColumnsAssetUnobserved.READ_TEMP + " INTEGER, " + 
						"PRIMARY KEY(" + ColumnsAssetUnobserved.DOC_ID + ", " + ColumnsAssetUnobserved.SUBSCRIBER_ID + ")" +
					")");
				
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
	}	

	

	/**
	 * Applies the entry's action to the database and the content file. Every exception, including
	 * one from the acknowledgement, is printed and logged with level 1 and never rethrown, so the
	 * caller does not learn that the entry failed.
	 */
	public void processRowChanges(FeedEntry feedEntry, String subscriberId) throws DataAccessException {
		
		AssetContent assetContentVO = feedEntry.getAssetContent();
		try {
			switch(assetContentVO.getAction()) {
			case AssetContentVO.ACTION_ADD:
				try {
					// insert throws on a duplicate docId, and that exception triggers the
					// replacement path below.
					insert(feedEntry, assetContentVO, subscriberId);
				} catch (Exception e) {	// replace the existing row
					this.delete(feedEntry.getFeedId(), assetContentVO, subscriberId);
					this.insert(feedEntry, assetContentVO, subscriberId);
				}
				// Only assets that are not remote have content embedded in the entry to write to
				// disk.
				if(!assetContentVO.isRemoteFile()){
					saveAssetContent(feedEntry, subscriberId);
				}
				break;
			case AssetContentVO.ACTION_UPDATE:
				this.update(feedEntry, assetContentVO, subscriberId);
				break;
			case AssetContentVO.ACTION_DELETE:
				this.delete(feedEntry.getFeedId(), assetContentVO, subscriberId);
				break;
			case AssetContentVO.ACTION_METADATA: // update and store the content
				this.update(feedEntry, assetContentVO, subscriberId);
				// update overwrites vo.remoteFile with the stored value, so this check follows the
				// row already in the database.
				if(!assetContentVO.isRemoteFile()){
					saveAssetContent(feedEntry, subscriberId);
				}
				break;
			default:
				break;
			}



			// OTD assets are acknowledged to the hub with the current account and the current
			// time, whatever action was applied.
			if(assetContentVO.isOtd()){
				//mandar el registerFeedEntryACK
				
					AccountHandlingService accountService = MobileLibraryFactory.getInstance().getAccountHandlingService();
					
					String accountCode = accountService.getCurrentAccount();
					CommunicationFeedingHubSync comunicationFeedingHubSync = CommunicationFeedingHubSync.getInstance();
					comunicationFeedingHubSync.getLCFeedService().registerFeedEntryACK(feedEntry.getFeedId(), feedEntry.getIdFeedEntry(), accountCode,new Date());
					
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log(1, this, e.toString());
		}
	}

	/**
	 * Decodes the entry's Base64 content and writes it as a file named after the asset inside the
	 * feed directory. Nothing happens unless external storage is mounted. An existing file of the
	 * same name is replaced. Only closing the streams can throw IOException out of this method.
	 */
	public void saveAssetContent(FeedEntry feedEntry, String subscriberId) throws IOException {
		
		InputStream in = null;
		OutputStream out = null;
		try {

			if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
				String feedId = feedEntry.getFeedId();
				DkDownloadManager dkDownloadManager = DkDownloadManager.getInstance();
				File rootFolder = dkDownloadManager.getFeedDirectory(feedId, subscriberId);
				String assetName = feedEntry.getAssetContent().getName();
				File outFile = new File(rootFolder, assetName);
				// The content path is set on the entry before writing, so it is set even if the
				// write later fails.
				feedEntry.getAssetContent().setContentPath(outFile.getAbsolutePath());
				if (outFile.exists()) {
					outFile.delete();
				}
				out = new FileOutputStream(outFile);

				// Tabs are turned into spaces before the content is decoded as UTF-8 bytes.
				String content = feedEntry.getAssetContent().getContent().replace('\t', ' ');
				byte[] array = content.getBytes("UTF-8");
				byte[] data = Base64.decode( array );

				in = new ByteArrayInputStream(data);
				byte[] buffer = new byte[BUFFER_SIZE];
				int l;
				// Copies the decoded bytes in BUFFER_SIZE chunks until read returns -1 at the end
				// of the array.
				while ((l = in.read(buffer)) > 0) {
					out.write(buffer, 0, l);
				}
			}
		} catch (Exception e) {
			// a failed write leaves the asset without stored content
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}



	/**
	 * Expiry hook called by the row mappers; it returns true for every ttl and date, so no asset
	 * is treated as expired.
	 */
	public boolean isAssetContentActive (int ttl, Date creationDate) {
		return true;
	}

	
	/**
	 * Writes a new main-table row from the entry and its content. If the subscriber is found for
	 * this feed, it also adds an unread row to the unobserved table. Any failure, including a
	 * duplicate docId, is wrapped in DataAccessException.
	 */
	public void insert(FeedEntry feedEntry, AssetContent vo, String subscriberId)
			throws DataAccessException {
		try {
			String table = this.getTableName(feedEntry.getFeedId(), subscriberId);
			ContentValues values = new ContentValues();
			
			values.put(ColumnsAsset.DOC_ID, vo.getAssetId());
			values.put(ColumnsAsset.DESCRIPTION, vo.getDescription());
			values.put(ColumnsAsset.NAME, vo.getName());
			// The stored size is twice the content string's length, for example "2000" for 1000
			// characters, and is written as text.
			values.put(ColumnsAsset.SIZE, String.valueOf((vo.getContent().length()) * 2));
			values.put(ColumnsAsset.AUTHOR, vo.getAutor());
			values.put(ColumnsAsset.SOURCE, vo.getSource());
			values.put(ColumnsAsset.CREATION_DATE, IsoDate.dateToString(vo.getCreationDate(), 3));
			values.put(ColumnsAsset.UPDATE_AT, IsoDate.dateToString(vo.getUpdateAt(), 3));
			values.put(ColumnsAsset.VERSION, vo.getVersion());
			values.put(ColumnsAsset.TAGS, vo.getTags());
			if (vo.isConfidential()) {
				values.put(ColumnsAsset.CONFIDENTIAL, 1);
			} else {
				values.put(ColumnsAsset.CONFIDENTIAL, 0);
			}
			if (vo.isOtd()) {
				values.put(ColumnsAsset.OTD, 1);
			} else {
				values.put(ColumnsAsset.OTD, 0);
			}
			values.put(ColumnsAsset.CATEGORY, vo.getCategory());
			if (vo.isRemoteFile()) {
				values.put(ColumnsAsset.REMOTE_FILE, 1);
			} else {
				values.put(ColumnsAsset.REMOTE_FILE, 0);
			}
			values.put(ColumnsAsset.TTL, String.valueOf(vo.getTtl()));
			values.put(ColumnsAsset.REMOTE_URL, vo.getRemoteUrl());
			values.put(ColumnsAsset.FEEDENTRY_ID, vo.getfEntryId());
			values.put(ColumnsAsset.ACCESSIBLE, vo.isAccessible() ? 1 : 0);
			values.put(ColumnsAsset.ACL, feedEntry.getAcl());
			values.put(ColumnsAsset.CLEARANCES, feedEntry.getClearances());
			values.put(ColumnsAsset.ON_DEMAND, vo.isDownloadOnlyOnDemmand() ? 1 : 0);

			Context context = MobileLibraryFactory.getInstance().getContext();

			// If the "autoAcceptOnDemand" session preference is "true" (any case), every asset
			// starts with download=1. Otherwise an on-demand asset starts at 0 and any other asset
			// at 1.
			SharedPreferences pref = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
			String autoAcceptOnDemand= pref.getString("autoAcceptOnDemand", null);
			if (Boolean.parseBoolean(autoAcceptOnDemand)){
				values.put(ColumnsAsset.DOWNLOAD, 1);
			}else {
				values.put(ColumnsAsset.DOWNLOAD, vo.isDownloadOnlyOnDemmand() ? 0 : 1);
			}

			values.put(ColumnsAsset.CUSTOM01, vo.getCustom1());
			values.put(ColumnsAsset.CUSTOM02, vo.getCustom2());
			values.put(ColumnsAsset.CUSTOM03, vo.getCustom3());
			values.put(ColumnsAsset.CUSTOM04, vo.getCustom4());
			values.put(ColumnsAsset.CUSTOM05, vo.getCustom5());
			values.put(ColumnsAsset.CUSTOM06, vo.getCustom6());
			values.put(ColumnsAsset.CUSTOM07, vo.getCustom7());
			values.put(ColumnsAsset.CUSTOM08, vo.getCustom8());
			values.put(ColumnsAsset.CUSTOM09, vo.getCustom9());
			values.put(ColumnsAsset.CUSTOM10, vo.getCustom10());
			values.put(ColumnsAsset.CUSTOM11, vo.getCustom11());
			values.put(ColumnsAsset.CUSTOM12, vo.getCustom12());
			values.put(ColumnsAsset.CUSTOM13, vo.getCustom13());

			// With CONFLICT_NONE, a constraint error raises an exception instead of returning -1;
			// processRowChanges uses this to detect an existing row.
			databaseHelper.getDataBase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_NONE);
			
			SubscribedFeedDAOImpl fDaoImpl = new SubscribedFeedDAOImpl();
			Feed feedVO = fDaoImpl.find(feedEntry.getFeedId(), subscriberId);
			String tableUnobserved = table + SUFIX_UNOBSERVED;
			// Without a subscribed-feed record, no read-state row is created, so the asset never
			// appears in the unobserved lists.
			if(feedVO != null) {
				ContentValues valuesFeed = new ContentValues();
				valuesFeed.put(ColumnsAssetUnobserved.DOC_ID, vo.getAssetId());
				valuesFeed.put(ColumnsAssetUnobserved.SUBSCRIBER_ID, subscriberId);
				valuesFeed.put(ColumnsAssetUnobserved.READ, String.valueOf(0));
				valuesFeed.put(ColumnsAssetUnobserved.READ_TEMP, String.valueOf(0));
				databaseHelper.getDataBase().insertWithOnConflict(tableUnobserved, null, valuesFeed, SQLiteDatabase.CONFLICT_NONE);
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		} 
	}
	/**
	 * Decides whether an entry's asset may be downloaded now. With onDemand false it always
	 * returns true. With onDemand true it returns true only when an accessible row exists with
	 * download=1.
	 */
	public boolean isDownloable(FeedEntry feedEntry, String subscriberId, boolean onDemand){
		Cursor cursor = null;
		try{
			String table = this.getTableName(feedEntry.getFeedId(), subscriberId);
			cursor = databaseHelper.getDataBase().rawQuery(
					"SELECT download  FROM " + table + " where accessible=1 and docId=?",
					new String[]{feedEntry.getAssetContent().getAssetId()});
			// moveToFirst is always evaluated, even when onDemand is false.
			if (cursor.moveToFirst() && onDemand){
				if(cursor.getInt(0) == 1) {
					return true;
				}
				return false;
			}
			if (onDemand){
				return false;
			}else{
				return true;
			}
		}finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}
	
	
	/**
	 * Sets the download flag of one asset, given as 1 or 0. If no row has this docId, nothing
	 * changes.
	 */
	public void setDownloadAsset(String feedId, String docId, String subscriberId, boolean download){
			String table = this.getTableName(feedId, subscriberId);
			
			ContentValues values = new ContentValues();
			
			values.put(ColumnsAsset.DOC_ID, docId);
			values.put(ColumnsAsset.DOWNLOAD, download?1:0);
			databaseHelper.getDataBase().update(table, values, ColumnsAsset.DOC_ID + "=?", new String[]{docId});
			
			
	}

	/**
	 * Rewrites an existing row from the entry and keeps some stored state. The remote-file flag
	 * always comes from the stored row. The download flag changes only for an accessible row whose
	 * on-demand setting changes. The subscriber's read flags are reset so the asset shows as
	 * unread again.
	 */
	public void update(FeedEntry feedEntry, AssetContent vo, String subscriberId)
			throws DataAccessException {
		Cursor cursor = null;
		try {
			String table = this.getTableName(feedEntry.getFeedId(), subscriberId);
			
			ContentValues values = new ContentValues();
			
			values.put(ColumnsAsset.DOC_ID, vo.getAssetId());
			values.put(ColumnsAsset.DESCRIPTION, vo.getDescription());
			values.put(ColumnsAsset.NAME, vo.getName());
			values.put(ColumnsAsset.SIZE, String.valueOf((vo.getContent().length()) * 2));
			values.put(ColumnsAsset.AUTHOR, vo.getAutor());
			values.put(ColumnsAsset.SOURCE, vo.getSource());
			values.put(ColumnsAsset.CREATION_DATE, IsoDate.dateToString(vo.getCreationDate(), 3));
			values.put(ColumnsAsset.UPDATE_AT, IsoDate.dateToString(vo.getUpdateAt(), 3));
			values.put(ColumnsAsset.VERSION, vo.getVersion());
			values.put(ColumnsAsset.TAGS, vo.getTags());
			if (vo.isConfidential()) {
				values.put(ColumnsAsset.CONFIDENTIAL, 1);
			} else {
				values.put(ColumnsAsset.CONFIDENTIAL, 0);
			}
			if (vo.isOtd()) {
				values.put(ColumnsAsset.OTD, 1);
			} else {
				values.put(ColumnsAsset.OTD, 0);
			}
			values.put(ColumnsAsset.CATEGORY, vo.getCategory());
			if (vo.isRemoteFile()) {
				values.put(ColumnsAsset.REMOTE_FILE, 1);
			} else {
				values.put(ColumnsAsset.REMOTE_FILE, 0);
			}
			values.put(ColumnsAsset.TTL, String.valueOf(vo.getTtl()));
			values.put(ColumnsAsset.REMOTE_URL, vo.getRemoteUrl());
			values.put(ColumnsAsset.FEEDENTRY_ID, vo.getfEntryId());
			values.put(ColumnsAsset.ACCESSIBLE, vo.isAccessible() ? 1 : 0);
			values.put(ColumnsAsset.ACL, feedEntry.getAcl());
			values.put(ColumnsAsset.CLEARANCES, feedEntry.getClearances());
			values.put(ColumnsAsset.ON_DEMAND, vo.isDownloadOnlyOnDemmand() ? 1 : 0);

			// The stored row is read by docId, whatever its accessibility; getInt(2) is onDemand,
			// getInt(3) is accessible and getInt(4) is remoteFile.
			cursor = databaseHelper.getDataBase().rawQuery("SELECT " + ColumnsAsset.DOC_ID + ", " + ColumnsAsset.DOWNLOAD + ", " + ColumnsAsset.ON_DEMAND + ", " + ColumnsAsset.ACCESSIBLE + ", " + ColumnsAsset.REMOTE_FILE + ", " + ColumnsAsset.REMOTE_URL + ", " + ColumnsAsset.NAME + ", " + ColumnsAsset.CREATION_DATE + ", " + ColumnsAsset.UPDATE_AT + ", " + ColumnsAsset.VERSION + " FROM " + table + " where docId=?", new String[]{feedEntry.getAssetContent().getAssetId()});
			if(cursor.moveToFirst()){
				// On an inaccessible row, or when the on-demand setting is unchanged, download is
				// not part of values and keeps its stored value.
				if(cursor.getInt(3) == 1){
					// When an asset stops being on-demand, download is forced to 1.
					if(cursor.getInt(2) == 1 && !vo.isDownloadOnlyOnDemmand())
						values.put(ColumnsAsset.DOWNLOAD, 1);

					// When an asset becomes on-demand, the session preference decides between 1
					// and 0, as in insert.
					if(cursor.getInt(2) == 0 && vo.isDownloadOnlyOnDemmand()){
						Context context = MobileLibraryFactory.getInstance().getContext();
						SharedPreferences pref = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
						String autoAcceptOnDemand= pref.getString("autoAcceptOnDemand", null);
						if (Boolean.parseBoolean(autoAcceptOnDemand)){
							values.put(ColumnsAsset.DOWNLOAD, 1);

						}else {

							values.put(ColumnsAsset.DOWNLOAD, 0);
						}
					}

				}
				// The stored remote flag replaces the incoming one on both the row and vo, and
				// processRowChanges reads it afterward.
				vo.remoteFile = cursor.getInt(4) == 1;
				values.put(ColumnsAsset.REMOTE_FILE, cursor.getInt(4));
			}
			values.put(ColumnsAsset.CUSTOM01, vo.getCustom1());
			values.put(ColumnsAsset.CUSTOM02, vo.getCustom2());
			values.put(ColumnsAsset.CUSTOM03, vo.getCustom3());
			values.put(ColumnsAsset.CUSTOM04, vo.getCustom4());
			values.put(ColumnsAsset.CUSTOM05, vo.getCustom5());
			values.put(ColumnsAsset.CUSTOM06, vo.getCustom6());
			values.put(ColumnsAsset.CUSTOM07, vo.getCustom7());
			values.put(ColumnsAsset.CUSTOM08, vo.getCustom8());
			values.put(ColumnsAsset.CUSTOM09, vo.getCustom9());
			values.put(ColumnsAsset.CUSTOM10, vo.getCustom10());
			values.put(ColumnsAsset.CUSTOM11, vo.getCustom11());
			values.put(ColumnsAsset.CUSTOM12, vo.getCustom12());
			values.put(ColumnsAsset.CUSTOM13, vo.getCustom13());
			
			// update never inserts: if the docId has no row, nothing is written.
			databaseHelper.getDataBase().update(table, values, ColumnsAsset.DOC_ID + "=?", new String[]{vo.getAssetId()});
		
			SubscribedFeedDAOImpl fDaoImpl = new SubscribedFeedDAOImpl();
			
			// Each subscribed feed found for this feedId repeats the same reset of this
			// subscriber's read-state row; if none is found, the read flags stay as they were.
			ArrayList<Feed> feedVO = fDaoImpl.find(feedEntry.getFeedId());
			String tableUnobserved = table + SUFIX_UNOBSERVED;
			for(int i = 0; i < feedVO.size(); i++) {
				String docId = vo.getAssetId();
				
				ContentValues cv = new ContentValues();
				
				
				cv.put(ColumnsAssetUnobserved.DOC_ID, docId);
				cv.put(ColumnsAssetUnobserved.SUBSCRIBER_ID, subscriberId);
				cv.put(ColumnsAssetUnobserved.READ, String.valueOf(0));
				cv.put(ColumnsAssetUnobserved.READ_TEMP, String.valueOf(0));
				databaseHelper.getDataBase().update(tableUnobserved, cv, ColumnsAssetUnobserved.DOC_ID + "=? AND " + ColumnsAssetUnobserved.SUBSCRIBER_ID + "=?", new String[]{docId, subscriberId});
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}

	/**
	 * Deletes the asset row from the main table, which removes it for every subscriber sharing
	 * that table. Only this subscriber's read-state row is deleted. The content file is left on
	 * disk; deleteAsset removes files.
	 */
	public void delete(String feedId, AssetContent vo, String subscriberId) throws DataAccessException {
		try{
			String table = this.getTableName(feedId, subscriberId);
			String tableUnobserved = table + SUFIX_UNOBSERVED;
			databaseHelper.getDataBase().delete(table, ColumnsAsset.DOC_ID + "=?", new String[]{vo.getAssetId()});
			databaseHelper.getDataBase().delete(tableUnobserved, ColumnsAssetUnobserved.DOC_ID + "=? AND " + ColumnsAssetUnobserved.SUBSCRIBER_ID + "=?", new String[]{vo.getAssetId(), subscriberId});
		}catch (Exception e) {
			throw new DataAccessException(e);
		}
	}
	/**
	 * Deletes the asset's content file, found by name in the feed directory, when external storage
	 * is mounted; database rows are left as they are.
	 */
	public void deleteAsset(String feedId, AssetContent asset, String subscriberId) {

		if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			DkDownloadManager dkDownloadManager = DkDownloadManager.getInstance();
			File rootFolder = dkDownloadManager.getFeedDirectory(feedId, subscriberId);
			String assetName = asset.getName();
			File outFile = new File(rootFolder, assetName);
			if(outFile.exists()) {
				outFile.delete();
			}
		}
	}

	/**
	 * Deletes the files of every accessible asset with download=1, keeping their rows. An error
	 * while listing is only printed.
	 */
	@Override
	public void deleteAssets(String feedId, String subscriberId) {
		try {
			AssetInfoVOList assets = this.getAssetsInfo(feedId,subscriberId);
			for(AssetInfoVO assetInfoVO : assets){
				AssetContent asset= new AssetContent();
				asset.setName(assetInfoVO.getName());
				this.deleteAsset(feedId,asset,subscriberId);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Drops the main table first and then its companion. If the first drop fails, the companion is
	 * not dropped.
	 */
	public void dropTable(String feedId, String subscriberId) throws DataAccessException {
		
		try {
			databaseHelper.getDataBase().execSQL("DROP TABLE " + this.getTableName(feedId, subscriberId));
			databaseHelper.getDataBase().execSQL("DROP TABLE " + this.getTableName(feedId, subscriberId) + SUFIX_UNOBSERVED);
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * Adds an unread read-state row for this subscriber for each accessible asset. All inserts run
	 * in one transaction, so they are committed together or not at all.
	 */
	public void processUnobserved(String feedId, String subscriberId)throws DataAccessException {
		Cursor cursor = null;
		
		databaseHelper.getDataBase().beginTransaction();
		try {
			String table = this.getTableName(feedId, subscriberId);
			
			cursor = databaseHelper.getDataBase().rawQuery(
					"SELECT " + ColumnsAsset.DOC_ID + " FROM " + table + " where accessible=1", null);
			if (cursor.moveToFirst()) {
				do {
					ContentValues valuesFeed = new ContentValues();
					valuesFeed.put(ColumnsAssetUnobserved.DOC_ID, cursor.getString(0));
					valuesFeed.put(ColumnsAssetUnobserved.SUBSCRIBER_ID, subscriberId);
					valuesFeed.put(ColumnsAssetUnobserved.READ, String.valueOf(0));
					// insert reports a conflict by its return value, not by an exception, so
					// docIds that already have a row for this subscriber keep it.
					databaseHelper.getDataBase().insert(table + SUFIX_UNOBSERVED, null, valuesFeed);
				} while (cursor.moveToNext());
			}
			databaseHelper.getDataBase().setTransactionSuccessful();
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// endTransaction runs on every path. Without setTransactionSuccessful, which an
			// exception skips, the inserts are rolled back.
			databaseHelper.getDataBase().endTransaction();
		}
	}
	
	/**
	 * Deletes every read-state row of this subscriber, so no asset shows as unread for them until
	 * processUnobserved or insert adds rows again.
	 */
	public void processCancelUnobserved(String feedId, String subscriberId) throws DataAccessException {
		try {
			String table = this.getTableName(feedId, subscriberId);
			databaseHelper.getDataBase().execSQL(
					"DELETE FROM " + table + SUFIX_UNOBSERVED + " WHERE " + ColumnsAssetUnobserved.SUBSCRIBER_ID + " =?", new String[]{subscriberId});

		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * Reports whether the resolved main table exists in sqlite_master; the companion table is not
	 * checked.
	 */
	public boolean existFeed(String feedId, String subscriberId) throws DataAccessException {
		boolean result = false;
		Cursor cursor = null;
		try {
			String table = this.getTableName(feedId, subscriberId);
			cursor = databaseHelper.getDataBase().rawQuery("SELECT name FROM sqlite_master WHERE type='table' and name=?", new String[]{table});
			if(cursor.moveToFirst()) {
				result = true;
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Column order that getAssetContent, getAssetInfo and getAsset depend on: 0 docId, 2 name, 6
	 * creationDate, 13 remoteFile, 14 ttl, 17 accessible, 18 onDemand, 19 to 31 custom1 to
	 * custom13, then acl, clearances and download. Reordering it would shift those indexes.
	 */
	private String getSelectColumns() {
		String selectColumns = "";
		selectColumns += ColumnsAsset.DOC_ID + ", ";
		selectColumns += ColumnsAsset.DESCRIPTION + ", ";
		selectColumns += ColumnsAsset.NAME + ", ";
		selectColumns += ColumnsAsset.SIZE + ", ";
		selectColumns += ColumnsAsset.AUTHOR + ", ";
		selectColumns += ColumnsAsset.SOURCE + ", ";
		selectColumns += ColumnsAsset.CREATION_DATE + ", ";
		selectColumns += ColumnsAsset.UPDATE_AT + ", ";
		selectColumns += ColumnsAsset.VERSION + ", ";
		selectColumns += ColumnsAsset.TAGS + ", ";
		selectColumns += ColumnsAsset.CONFIDENTIAL + ", ";
		selectColumns += ColumnsAsset.OTD + ", ";
		selectColumns += ColumnsAsset.CATEGORY + ", ";
		selectColumns += ColumnsAsset.REMOTE_FILE + ", ";
		selectColumns += ColumnsAsset.TTL + ", ";
		selectColumns += ColumnsAsset.REMOTE_URL + ", ";
		selectColumns += ColumnsAsset.FEEDENTRY_ID + ", ";
		selectColumns += ColumnsAsset.ACCESSIBLE + ", ";
		selectColumns += ColumnsAsset.ON_DEMAND + ", ";
		selectColumns += ColumnsAsset.CUSTOM01 + ", ";
		selectColumns += ColumnsAsset.CUSTOM02 + ", ";
		selectColumns += ColumnsAsset.CUSTOM03 + ", ";
		selectColumns += ColumnsAsset.CUSTOM04 + ", ";
		selectColumns += ColumnsAsset.CUSTOM05 + ", ";
		selectColumns += ColumnsAsset.CUSTOM06 + ", ";
		selectColumns += ColumnsAsset.CUSTOM07 + ", ";
		selectColumns += ColumnsAsset.CUSTOM08 + ", ";
		selectColumns += ColumnsAsset.CUSTOM09 + ", ";
		selectColumns += ColumnsAsset.CUSTOM10 + ", ";
		selectColumns += ColumnsAsset.CUSTOM11 + ", ";
		selectColumns += ColumnsAsset.CUSTOM12 + ", ";
		selectColumns += ColumnsAsset.CUSTOM13 + ", ";
		selectColumns += ColumnsAsset.ACL + ", ";
		selectColumns += ColumnsAsset.CLEARANCES + ", ";
		selectColumns += ColumnsAsset.DOWNLOAD;
		return selectColumns;
	}
	
	/**
	 * Maps the current cursor row to a full AssetContent by column position and sets contentPath
	 * to the feed directory plus the stored name. It returns null only when isAssetContentActive
	 * rejects the asset, after deleting its file.
	 */
	private AssetContent getAssetContent(Cursor cursor, String subscriberId, String feedId) {
		Date creationDate = IsoDate.stringToDate(cursor.getString(6), 3);
		String pathFeed=DkDownloadManager.getInstance().getFeedDirectory(feedId, subscriberId).getAbsolutePath();
		AssetContent asset = new AssetContent();
		asset.assetId = cursor.getString(0);
		asset.description = cursor.getString(1);
		asset.name = cursor.getString(2);
		// size was written as text, and getLong reads it back as a number for fileLength.
		asset.fileLength = cursor.getLong(3);
		asset.autor = cursor.getString(4);
		asset.source = cursor.getString(5);
		asset.creationDate = creationDate;
		asset.updateAt = IsoDate.stringToDate(cursor.getString(7), 3);
		asset.version = cursor.getString(8);
		asset.tags = cursor.getString(9);
		asset.confidential = cursor.getInt(10) == 1;
		asset.otd = cursor.getInt(11) == 1;
		asset.category = cursor.getString(12);
		asset.remoteFile = cursor.getInt(13) == 1;
		int ttl = cursor.getInt(14);
		asset.ttl = ttl;
		asset.remoteUrl = cursor.getString(15);
		asset.fEntryId = cursor.getString(16);
		asset.accessible = cursor.getInt(17) == 1;
		asset.downloadOnlyOnDemmand = cursor.getInt(18) == 1;
		String name = cursor.getString(2);
		if(!isAssetContentActive(ttl, creationDate)) {
			File outFile = new File(pathFeed,name);
			if (outFile.exists()) {
				outFile.delete();
			}	
			asset.contentPath = null;
			asset=null;
		}else {
			asset.contentPath = pathFeed +'/'+ name;
			asset.custom1 = cursor.getString(19);
			asset.custom2 = cursor.getString(20);
			asset.custom3 = cursor.getString(21);
			asset.custom4 = cursor.getString(22);
			asset.custom5 = cursor.getString(23);
			asset.custom6 = cursor.getString(24);
			asset.custom7 = cursor.getString(25);
			asset.custom8 = cursor.getString(26);
			asset.custom9 = cursor.getString(27);
			asset.custom10 = cursor.getString(28);
			asset.custom11 = cursor.getString(29);
			asset.custom12 = cursor.getString(30);
			asset.custom13 = cursor.getString(31);
		}
		return asset;	
	}
	
	/**
	 * Builds the lighter AssetInfo from the first fifteen positions: name, extension, size as
	 * text, dates and flags, plus contentPath. ttl at position 14 is used only for the expiry
	 * check.
	 */
	private AssetInfo getAssetInfo(Cursor cursor,String subscriberId, String feedId) {
		Date creationDate = IsoDate.stringToDate(cursor.getString(6), 3);
		String name = cursor.getString(2);
		String pathFeed=DkDownloadManager.getInstance().getFeedDirectory(feedId, subscriberId).getAbsolutePath();
		AssetInfo asset = new AssetInfo();
		asset.assetId = cursor.getString(0);
		asset.name = name;
		asset.extension = getExtension(name);
		asset.size = cursor.getString(3);
		asset.autor = cursor.getString(4);
		asset.source = cursor.getString(5);
		asset.creationDate = creationDate;
		asset.updateAt = IsoDate.stringToDate(cursor.getString(7), 3);
		asset.version = cursor.getString(8);
		asset.tags = cursor.getString(9);
		asset.confidential = cursor.getInt(10) == 1;
		asset.otd = cursor.getInt(11) == 1;
		asset.category = cursor.getString(12);
		int ttl = cursor.getInt(14);
		if (!isAssetContentActive(ttl, creationDate)) {
			File outFile = new File(pathFeed,name);
			if (outFile.exists()) {
				outFile.delete();
			}	
			asset.contentPath = null;
			asset=null;
		}else {
			asset.contentPath = pathFeed+'/'+name;
		}
		return asset;

	}

	/**
	 * Same mapping as getAssetInfo, but it returns the Asset type used by the on-demand and
	 * unobserved lists.
	 */
	private Asset getAsset(Cursor cursor, String subscriberId, String feedId){
		Date creationDate = IsoDate.stringToDate(cursor.getString(6), 3);
		String name = cursor.getString(2);
		String pathFeed=DkDownloadManager.getInstance().getFeedDirectory(feedId, subscriberId).getAbsolutePath();
		Asset asset = new Asset();
		asset.assetId = cursor.getString(0);
		asset.name = name;
		asset.extension = getExtension(name);
		asset.size = cursor.getString(3);
		asset.autor = cursor.getString(4);
		asset.source = cursor.getString(5);
		asset.creationDate = creationDate;
		asset.updateAt = IsoDate.stringToDate(cursor.getString(7), 3);
		asset.version = cursor.getString(8);
		asset.tags = cursor.getString(9);
		asset.confidential = cursor.getInt(10) == 1;
		asset.otd = cursor.getInt(11) == 1;
		asset.category = cursor.getString(12);
		int ttl = cursor.getInt(14);
		if (!isAssetContentActive(ttl, creationDate)) {
			File outFile = new File(pathFeed,name);
			if (outFile.exists()) {
				outFile.delete();
			}
			asset.contentPath = null;
			asset=null;
		}else {
			asset.contentPath = pathFeed+'/'+name;
		}
		return asset;

	}

	/**
	 * These constants are the literal column names of the main table, used both in CREATE TABLE
	 * and in queries. A changed name would no longer match tables already on the device.
	 */
	private interface ColumnsAsset{
		String DOC_ID = "docId";
		String DESCRIPTION = "description";
		String NAME = "name";
		String SIZE = "size";
		String AUTHOR = "author";
		String SOURCE = "source";
		String CREATION_DATE = "creationDate";
		String UPDATE_AT = "updateAt";
		String VERSION = "version";
		String TAGS = "tags";
		String CONFIDENTIAL = "confidential";
		String OTD = "otd";
		String CATEGORY = "category";
		String REMOTE_FILE = "remoteFile";
		String TTL = "ttl";
		String REMOTE_URL = "remoteUrl";
		String FEEDENTRY_ID = "fEntryId";
		String ACCESSIBLE = "accessible";
		String ACL = "acl";
		String CLEARANCES = "clearances";
		String ON_DEMAND = "onDemand";
		String DOWNLOAD = "download";
		String CUSTOM01 = "custom1";
		String CUSTOM02 = "custom2";
		String CUSTOM03 = "custom3";
		String CUSTOM04 = "custom4";
		String CUSTOM05 = "custom5";
		String CUSTOM06 = "custom6";
		String CUSTOM07 = "custom7";
		String CUSTOM08 = "custom8";
		String CUSTOM09 = "custom9";
		String CUSTOM10 = "custom10";
		String CUSTOM11 = "custom11";
		String CUSTOM12 = "custom12";
		String CUSTOM13 = "custom13";
	}
	/**
	 * Column names of the companion table, keyed by (docId, subscriberId). read marks an asset as
	 * seen, and readTemp marks it as handed out by the last unobserved query.
	 */
	private interface ColumnsAssetUnobserved {
		String DOC_ID = "docId";
		String SUBSCRIBER_ID = "subscriberId";
		String READ = "read";
		String READ_TEMP = "readTemp";
	}	
}
