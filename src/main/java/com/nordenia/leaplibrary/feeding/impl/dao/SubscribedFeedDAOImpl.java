/*
 * Stores per-subscriber feed subscriptions in the SubscribedFeeds SQLite table, one row per feed
 * and subscriber. It builds Feed objects by joining each row with the feed's status record read
 * through StatusFeedDAOImpl. The save methods upsert a row by first checking whether one exists,
 * derive the download flag from the on-demand flag, the stored value and the autoAcceptOnDemand
 * session preference, and then write or seed the feed's status record. The list and single-feed
 * save entry points then pass each feed to TableDAO or AssetDAO for processing, and removeCanceled
 * deletes rows missing from an incoming list. Database errors are wrapped in DataAccessException,
 * and cursor-based methods close their cursor in a finally block.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedEntry;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedList;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

import java.util.ArrayList;
import java.util.Date;

public class SubscribedFeedDAOImpl implements SubscribedFeedDAO {
	
	private static final String TABLE_NAME = "SubscribedFeeds";


	/**
	 * Shared helper; each method asks it for the database at call time rather than holding its own
	 * handle.
	 */
	private DataBaseHelper databaseHelper = DataBaseHelper.getInstance();
	
	/**
	 * Column names shared by the built SQL strings, the ContentValues keys and createTable, so
	 * renaming one changes the schema and those queries together; findListFeed spells its column
	 * names out literally instead.
	 */
	public interface ColumnsSubscribedFeed {
		
		public static final String ID_FEED = "idFeed";
		public static final String ACCOUNT_CODE = "accountCode";
		public static final String SUBSCRIBER_ID = "subscriberId";
		public static final String IS_MANAGED = "isManaged";
		public static final String ON_DEMAND = "onDemand";
		public static final String ONLY_WIFI = "onlyWifi";
		public static final String DOWNLOAD = "download";

	}
	
	/**
	 * Returns the subscription for a feed and subscriber, or null when no row matches or the feed
	 * has no status record, because getFeed yields null then. The composite primary key allows at
	 * most one matching row, so the loop that keeps the last row only ever sees one.
	 */
	@Override
	public Feed find(String idFeed, String subscriberId)
			throws DataAccessException {
		Feed feed = null;
		Cursor c = null;
		try {
			SQLiteDatabase db = databaseHelper.getDataBase();
			String selectFields = getSelectFields();
			
			StringBuffer query = new StringBuffer();
			query.append("SELECT ").append(selectFields).append(" FROM ").append(TABLE_NAME).append(" WHERE ").append(ColumnsSubscribedFeed.ID_FEED)
			.append("=? AND ").append(ColumnsSubscribedFeed.SUBSCRIBER_ID).append("=?");
			
			String params[] = new String[2];
			params[0] = idFeed;
			params[1] = subscriberId;
			
			// Arguments bind positionally, so their order (idFeed, then subscriberId) must match
			// the placeholders in the WHERE clause.
			c = db.rawQuery(query.toString(), params);

			if (c.moveToFirst()) {
				do {					
					feed = getFeed(c);					
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return feed;
	}
	
	/**
	 * Collects every subscription of a subscriber under an account and skips rows whose feed has
	 * no status record; with no match it returns an empty list, not null.
	 */
	@Override
	public ArrayList<Feed> findFeeds(String subscriberId, String accountCode)
			throws DataAccessException {
		Cursor c = null;
		ArrayList<Feed> feeds = new ArrayList<Feed>();
		try {
			SQLiteDatabase db = databaseHelper.getDataBase();
			String selectFields = getSelectFields();
			StringBuffer query = new StringBuffer();
			query.append("SELECT ").append(selectFields).append(" FROM ").append(TABLE_NAME).append(" WHERE ").append(ColumnsSubscribedFeed.SUBSCRIBER_ID)
			.append("=? AND ").append(ColumnsSubscribedFeed.ACCOUNT_CODE).append("=?");
			
			String params[] = new String[2];
			params[0] = subscriberId;
			params[1] = accountCode;
			
			c = db.rawQuery(query.toString(), params);
			if (c.moveToFirst()) {
				do {
					Feed feed = getFeed(c);
					if (feed != null) {
						feeds.add(feed);
					}
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return feeds;
	}
	
	/**
	 * Builds a module's feed list by joining subscriptions with the Feeds table:
	 * REAL_TIME_FEEDS_MODULE selects unmanaged Table feeds, LITE_CONTENT_MANAGEMENT selects
	 * Document feeds and VIRTUAL_TABLES_MODULE selects all Table feeds. Name, description, type,
	 * sequence number, sync time and the optimized flag come from the status record, and the
	 * managed, on-demand, download and Wi-Fi flags come from the subscription row.
	 */
	@Override
	public FeedVOList findListFeed(String subscriberId, String accountCode, String moduleType) throws DataAccessException {
		Cursor c = null;
		FeedList result = new FeedList();
		FeedVOList resultVO;
		
		try {
			SQLiteDatabase db = databaseHelper.getDataBase();
			if(moduleType!=null){
				if(moduleType.equals("REAL_TIME_FEEDS_MODULE") ){
					// Result columns are read by position below (0 idFeed, 1 isManaged, 2
					// onDemand, 3 download, 4 onlyWifi), so reordering this SELECT list shifts
					// every getInt call.
					String query = "SELECT SubscribedFeeds.idFeed, SubscribedFeeds.isManaged,SubscribedFeeds.onDemand,SubscribedFeeds.download, SubscribedFeeds.onlyWifi "+
					" FROM SubscribedFeeds, Feeds " + 
					"WHERE SubscribedFeeds.idFeed=Feeds.idFeed and isManaged = 0 and type='Table' and subscriberId=? and accountCode=? ";
					String[] selectionArgs = {subscriberId, accountCode};
					c = db.rawQuery(query, selectionArgs);
					
				}else if (moduleType.equals("LITE_CONTENT_MANAGEMENT")){
					String query = "SELECT SubscribedFeeds.idFeed, SubscribedFeeds.isManaged,SubscribedFeeds.onDemand,SubscribedFeeds.download, SubscribedFeeds.onlyWifi"+
					" FROM SubscribedFeeds, Feeds " + 
					"WHERE SubscribedFeeds.idFeed=Feeds.idFeed and Feeds.type='Document' and subscriberId=? and accountCode=? ";
					String[] selectionArgs = {subscriberId, accountCode};
					c = db.rawQuery(query, selectionArgs);
				}else if (moduleType.equals("VIRTUAL_TABLES_MODULE")){
					
					String query = "SELECT SubscribedFeeds.idFeed, SubscribedFeeds.isManaged,SubscribedFeeds.onDemand,SubscribedFeeds.download, SubscribedFeeds.onlyWifi"+
					" FROM SubscribedFeeds, Feeds " + 
					"WHERE SubscribedFeeds.idFeed=Feeds.idFeed and type='Table' and subscriberId=? and accountCode=? ";
					String[] selectionArgs = {subscriberId, accountCode};
					c = db.rawQuery(query, selectionArgs);
				}
			}
			
			StatusFeedDAO statusFeedDAO;
			statusFeedDAO = new StatusFeedDAOImpl();
			StatusFeed statusFeed = null;
			if (c.moveToFirst()) {
				do {
					Feed feed = new Feed();
					statusFeed = statusFeedDAO.find(c.getString(0));
					
					feed.setIdFeed(statusFeed.idFeed);
					feed.setName(statusFeed.name);
					feed.setDescription(statusFeed.description);
					// Flags are stored as INTEGER 0 or 1; any stored value other than 1 reads as
					// false, here and in the three on-demand, download and Wi-Fi reads below.
					if (c.getInt(1) == 1) {
						feed.setManaged(true);
					} else {
						feed.setManaged(false);
					}
					feed.setType(statusFeed.type);
					feed.setSequenceNumber(statusFeed.sequenceNumber);
					feed.setLastSynchedAt(statusFeed.lastSynchedAt);
					feed.setOnDemand(c.getInt(2) == 1);
					feed.setDownload(c.getInt(3) == 1);
					feed.setOnlyWifi(c.getInt(4) == 1);
					feed.setOptimized(statusFeed.optimized);
					
					result.add(feed);					
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// The conversion runs after the finally block, so an exception above skips it and the
		// caller never receives a partial list. Account code and subscriber id are not set on
		// these feeds.
		resultVO = result.toVO();
		return resultVO;
	}
	
	/**
	 * Filters on idFeed only, so it returns one Feed for each subscriber subscribed to the feed;
	 * rows without a status record are dropped.
	 */
	@Override
	public ArrayList<Feed> find(String idFeed) throws DataAccessException {
		Cursor c = null;
		ArrayList<Feed> feeds = new ArrayList<Feed>();
		Feed feed = new Feed();
		try {
			SQLiteDatabase db = databaseHelper.getDataBase();
			String selectFields = getSelectFields();
			StringBuffer query = new StringBuffer();
			query.append("SELECT ").append(selectFields).append(" FROM ").append(TABLE_NAME).append(" WHERE ").append(ColumnsSubscribedFeed.ID_FEED)
			.append("=?");
			
			String params[] = new String[1];
			params[0] = idFeed;
			
			c = db.rawQuery(query.toString(), params);
			
			if (c.moveToFirst()) {
				do {
					feed = getFeed(c);
					if (feed != null) {
						feeds.add(feed);
					}
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return feeds;
	}
	
	/**
	 * Changes only the download flag of an existing subscription. When no row matches, nothing is
	 * inserted and the call does nothing.
	 */
	@Override
	public void setDownloable(String feedId, String subscriberId, boolean download) throws DataAccessException {
		Cursor c = null;
		try{
			SQLiteDatabase db = databaseHelper.getDataBase();
			
			StringBuffer query = new StringBuffer();
			query.append("SELECT ").append(ColumnsSubscribedFeed.ID_FEED).append(" FROM ").append(TABLE_NAME)
			.append(" WHERE ").append(ColumnsSubscribedFeed.ID_FEED).append("=?")
			.append(" AND ").append(ColumnsSubscribedFeed.SUBSCRIBER_ID).append("=?");
			
			String selectionArgs[] = new String[2];
			selectionArgs[0] = feedId;
			selectionArgs[1] = subscriberId;
			
			c = db.rawQuery(query.toString(), selectionArgs);
			
			ContentValues values = new ContentValues();
			values.put(ColumnsSubscribedFeed.DOWNLOAD, (download ? 1 : 0));
			
			if (c.moveToFirst()) {
				// selectionArgs is reused because this WHERE clause names the same two columns in
				// the same order as the lookup.
				db.update(TABLE_NAME, values, ColumnsSubscribedFeed.ID_FEED + "=? AND " + ColumnsSubscribedFeed.SUBSCRIBER_ID + "=?", 
						selectionArgs);
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Upserts the subscription row. For Table or Document feeds that neither TableDAO nor AssetDAO
	 * holds yet, it then seeds a status record with sequence number "-1". An existing status
	 * record is not rewritten here, unlike the optimized overload, which always rewrites it.
	 */
	@Override
	public void save(Feed feed) throws DataAccessException {
		Cursor c = null;
		try {
			SQLiteDatabase db = databaseHelper.getDataBase();
			
			StringBuffer query = new StringBuffer();
			query.append("SELECT ").append(ColumnsSubscribedFeed.ID_FEED).append(",").append(ColumnsSubscribedFeed.DOWNLOAD).append(",")
			.append(ColumnsSubscribedFeed.ON_DEMAND)
			.append(" FROM ").append(TABLE_NAME)
			.append(" WHERE ").append(ColumnsSubscribedFeed.ID_FEED).append("=?")
			.append(" AND ").append(ColumnsSubscribedFeed.SUBSCRIBER_ID).append("=?");
			
			String[] selectionArgs = {feed.getIdFeed(), feed.getSubscriberId()};
			c = db.rawQuery(query.toString(), selectionArgs);
			// An empty cursor means no row exists yet, so the method inserts instead of updating.
			// When a row is found, the cursor stays on it so its stored download value can be read
			// in the update branch.
			boolean firstTime = !c.moveToFirst();
			ContentValues values = new ContentValues();
			values.put(ColumnsSubscribedFeed.ID_FEED, feed.getIdFeed());
			values.put(ColumnsSubscribedFeed.ACCOUNT_CODE, feed.getAccountCode());
			values.put(ColumnsSubscribedFeed.SUBSCRIBER_ID, feed.getSubscriberId());
			values.put(ColumnsSubscribedFeed.IS_MANAGED, (feed.isManaged() ? 1 : 0));
			values.put(ColumnsSubscribedFeed.ON_DEMAND, (feed.isOnDemand() ? 1 : 0));
			values.put(ColumnsSubscribedFeed.ONLY_WIFI, (feed.isOnlyWifi() ? 1 : 0));
			final Context context = MobileLibraryFactory.getInstance().getContext();
			SharedPreferences preferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
			String value = preferences.getString("autoAcceptOnDemand", null);
			// Boolean.parseBoolean returns false for null or any text other than "true" (ignoring
			// case), so a missing preference means auto-accept is off.
			boolean autoaccept = Boolean.parseBoolean(value);
			if (firstTime) {		
				// Reduces to onDemand && !autoaccept: a new on-demand feed starts with download 0
				// unless auto-accept is on, and every feed that is not on demand starts at 1.
				values.put(ColumnsSubscribedFeed.DOWNLOAD, (feed.isOnDemand() && (!feed.isOnDemand() || !autoaccept) ? 0 : 1));
				db.insert(TABLE_NAME, null, values);
			}	else {
				// True for feeds that are not on demand and for on-demand feeds with auto-accept,
				// and otherwise it keeps the stored value. Example: onDemand true, autoaccept
				// false, stored download 1 gives 1, and stored 0 gives 0, so an update never
				// lowers a stored 1 to 0.
				boolean downloable = (feed.isOnDemand() && autoaccept) || 
						 (feed.isOnDemand() && !autoaccept && c.getInt(c.getColumnIndexOrThrow(ColumnsSubscribedFeed.DOWNLOAD)) == 1) || 
						 !feed.isOnDemand();
				values.put(ColumnsSubscribedFeed.DOWNLOAD, (downloable  ? 1 : 0));
				db.update(TABLE_NAME, values, ColumnsSubscribedFeed.ID_FEED + "=? AND " + ColumnsSubscribedFeed.SUBSCRIBER_ID + "=?", 
						selectionArgs);
			}
			
			StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
			TableDAO tableDAO = new TableDAOImpl();
			AssetDAO assetDAO = new AssetDAOImpl();
			
			// Seeds the status record only when the feed is absent from both the table and asset
			// stores, so a feed already processed keeps its existing status record.
			if( (feed.getType().equals("Table") || feed.getType().equals("Document")) && 
					(tableDAO.existFeed(feed.getIdFeed()) == false  && assetDAO.existFeed(feed.getIdFeed(), feed.getSubscriberId()) ==false ) ){
			
				StatusFeed statusFeed = new StatusFeed();
				statusFeed.idFeed = feed.getIdFeed();
				statusFeed.sequenceNumber = "-1";
				statusFeed.name = feed.getName();
				statusFeed.description = feed.getDescription();
				statusFeed.type = feed.getType();
				statusFeed.lastSynchedAt = new Date();
				statusFeed.optimized = false;
				
				statusFeedDAO.save(statusFeed);
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Performs the same upsert and download rules as save(Feed), then always rewrites the status
	 * record with the given optimized flag and the factory's current conciliation mode.
	 */
	@Override
	public void save(Feed feed, boolean optimized) throws DataAccessException {
		Cursor c = null;
		try {
			SQLiteDatabase db = databaseHelper.getDataBase();
			
			StringBuffer query = new StringBuffer();
			query.append("SELECT ").append(ColumnsSubscribedFeed.ID_FEED).append(",").append(ColumnsSubscribedFeed.DOWNLOAD).append(",")
			.append(ColumnsSubscribedFeed.ON_DEMAND)
			.append(" FROM ").append(TABLE_NAME)
			.append(" WHERE ").append(ColumnsSubscribedFeed.ID_FEED).append("=?")
			.append(" AND ").append(ColumnsSubscribedFeed.SUBSCRIBER_ID).append("=?");
			
			String[] selectionArgs = {feed.getIdFeed(), feed.getSubscriberId()};
			c = db.rawQuery(query.toString(), selectionArgs);
			boolean firstTime = !c.moveToFirst();
			ContentValues values = new ContentValues();
			values.put(ColumnsSubscribedFeed.ID_FEED, feed.getIdFeed());
			values.put(ColumnsSubscribedFeed.ACCOUNT_CODE, feed.getAccountCode());
			values.put(ColumnsSubscribedFeed.SUBSCRIBER_ID, feed.getSubscriberId());
			values.put(ColumnsSubscribedFeed.IS_MANAGED, (feed.isManaged() ? 1 : 0));
			values.put(ColumnsSubscribedFeed.ON_DEMAND, (feed.isOnDemand() ? 1 : 0));
			values.put(ColumnsSubscribedFeed.ONLY_WIFI, (feed.isOnlyWifi() ? 1 : 0));
			final Context context = MobileLibraryFactory.getInstance().getContext();
			SharedPreferences preferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
			String value = preferences.getString("autoAcceptOnDemand", null);
			boolean autoaccept = Boolean.parseBoolean(value);
			if (firstTime) {
				
				values.put(ColumnsSubscribedFeed.DOWNLOAD, (feed.isOnDemand() && (!feed.isOnDemand() || !autoaccept) ? 0 : 1));
				db.insert(TABLE_NAME, null, values);
			}	else {
				
				boolean downloable = (feed.isOnDemand() && autoaccept) || 
						 (feed.isOnDemand() && !autoaccept && c.getInt(c.getColumnIndexOrThrow(ColumnsSubscribedFeed.DOWNLOAD)) == 1) || 
						 !feed.isOnDemand();
				values.put(ColumnsSubscribedFeed.DOWNLOAD, (downloable  ? 1 : 0));
				db.update(TABLE_NAME, values, ColumnsSubscribedFeed.ID_FEED + "=? AND " + ColumnsSubscribedFeed.SUBSCRIBER_ID + "=?", 
						selectionArgs);
				
			}
			
			StatusFeedDAOImpl statusFeedDAO = new StatusFeedDAOImpl();
			boolean exists;
			String sequenceNumber = "-1";
			AssetVisibilityDAO assetVisibilityDAO = new AssetVisibilityDAOImpl();
			
			exists = assetVisibilityDAO.exist(feed.getIdFeed(), feed.getSubscriberId());
			boolean exists2 = assetVisibilityDAO.exist(feed.getIdFeed());
			StatusFeed beforeStatusFeed = statusFeedDAO.find(feed.getIdFeed());
			
			// The previous sequence number survives only when a status record exists and the feed
			// has asset visibility for this subscriber or for any subscriber, or is a Table feed;
			// otherwise it restarts at "-1". Example: a Document feed with no visibility rows gets
			// "-1" even if its status record held "42".
			if (beforeStatusFeed != null && (exists2 ||  exists || feed.getType().equals("Table"))){
				sequenceNumber = beforeStatusFeed.sequenceNumber;
			}
			StatusFeed statusFeed = new StatusFeed();
			statusFeed.idFeed = feed.getIdFeed();
			statusFeed.sequenceNumber = sequenceNumber;
			statusFeed.name = feed.getName();
			statusFeed.description = feed.getDescription();
			statusFeed.type = feed.getType();
			statusFeed.lastSynchedAt = new Date();
			statusFeed.optimized = optimized;
			statusFeed.conciliate = MobileLibraryFactory.getInstance().isConciliationMode();
			
			
			statusFeedDAO.save(statusFeed);
			
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Stamps the account code and subscriber id onto each feed in place, saves it through the
	 * overload chosen by its optimized flag, then processes it as a table when its type is "Table"
	 * and as an asset otherwise. Processing exceptions are printed and the loop moves on, while a
	 * save failure propagates and stops the remaining feeds.
	 */
	@Override
	public void save(FeedList feedList, String accountCode, String subscriberId) throws DataAccessException {
		int size = feedList.size();
		Feed item;
		for(int i=0;i< size; i++){
			item=feedList.get(i);
			item.setAccountCode(accountCode);
			item.setSubscriberId(subscriberId);
			if (item.isOptimized() == false){
				save(item);
			}else{
				save(item, true);
			}
			
			FeedEntry entry = new FeedEntry();
			entry.setFeedId(item.getIdFeed());
			entry.setFeedType(item.getType());
			
			if(entry.getFeedType().equals("Table")){
				TableDAO tableDAO = new TableDAOImpl();
		
				try {
					tableDAO.process(entry);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else{			
				AssetDAO assetDAO = new AssetDAOImpl();
				
				try {
					assetDAO.process(entry, item.getSubscriberId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Single-feed form of the list save, with the same stamping, overload choice and processing;
	 * the caller's Feed object is modified.
	 */
	@Override
	public void save(Feed feed, String accountCode, String subscriberId) throws DataAccessException {
		Feed item;
		item=feed;
		item.setAccountCode(accountCode);
		item.setSubscriberId(subscriberId);
		if (item.isOptimized() == false){
			save(item);
		}else{
			save(item, true);
		}
		
		FeedEntry entry = new FeedEntry();
		entry.setFeedId(item.getIdFeed());
		entry.setFeedType(item.getType());
		
		if(entry.getFeedType().equals("Table")){
			TableDAO tableDAO = new TableDAOImpl();
	
			try {
				tableDAO.process(entry);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else{			
			AssetDAO assetDAO = new AssetDAOImpl();
			
			try {
				assetDAO.process(entry, item.getSubscriberId());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Deletes the subscriber's stored subscriptions under the account whose ids do not appear in
	 * feedList. A DataAccessException from the lookup or a delete is printed and not rethrown, and
	 * a failing delete stops the remaining deletes.
	 */
	@Override
	public void removeCanceled(FeedList feedList, String subscriberId, String accountCode) {
		ArrayList<Feed> canceledSubscriber = new ArrayList<Feed>();	
		try {
			canceledSubscriber = findFeeds(subscriberId, accountCode);
			// After this call canceledSubscriber holds only the stored feeds missing from the
			// incoming list.
			removeFromList(canceledSubscriber, feedList);		
			for (Feed feed : canceledSubscriber) {
				remove(feed.getIdFeed(), subscriberId);
			}				
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void remove(Feed feed) throws DataAccessException {
		remove(feed.getIdFeed(), feed.getSubscriberId());
	}
	
	/**
	 * Removes from item each feed whose id equals the id of any feed in from; from is left
	 * unchanged. After a removal, j is set to -1 so the loop increment restarts the scan at 0 over
	 * the shortened list. Example: item [A,B,C] and from [B]: B is removed at j=1, the scan
	 * restarts and ends with [A,C].
	 */
	private void removeFromList(ArrayList<Feed>item, ArrayList<Feed> from){
		
		
		if(!item.isEmpty()){
			for (int j = 0; j<item.size(); j++) {
				for (int i = 0; i<from.size(); i++) {
					if (from.get(i).getIdFeed().equals(item.get(j).getIdFeed())) {
						item.remove(j);
						j = -1;
						break;
					}
				}
			}
		}
		
	}

	/**
	 * A delete that matches no row is not an error; SQLiteDatabase.delete then simply affects zero
	 * rows.
	 */
	@Override
	public void remove(String feedId, String subscriberId) throws DataAccessException {
		try {
			SQLiteDatabase db = databaseHelper.getDataBase();
			db.delete(TABLE_NAME, ColumnsSubscribedFeed.ID_FEED + "=? AND " + ColumnsSubscribedFeed.SUBSCRIBER_ID + "=?", 
					new String[]{feedId, subscriberId});
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	@Override
	public void removeAll(String subscriberId) throws DataAccessException {
		try {
			SQLiteDatabase db = databaseHelper.getDataBase();
			db.delete(TABLE_NAME, ColumnsSubscribedFeed.SUBSCRIBER_ID + "=?", 
					new String[]{subscriberId});
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * Clears the subscriptions of every subscriber, unlike removeAll(String), which clears only
	 * one subscriber's rows.
	 */
	@Override
	public void removeAll() throws DataAccessException {
		try {
			SQLiteDatabase db = databaseHelper.getDataBase();
			db.execSQL("DELETE FROM " + TABLE_NAME);
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * The composite primary key (idFeed, subscriberId) lets one feed belong to several subscribers
	 * but keeps one row per pair, which the save methods rely on when they choose between update
	 * and insert. IF NOT EXISTS makes repeated calls harmless.
	 */
	@Override
	public void createTable() throws DataAccessException {
		try {
			SQLiteDatabase db = databaseHelper.getDataBase();
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + 
				ColumnsSubscribedFeed.ID_FEED + " TEXT, " + 
				ColumnsSubscribedFeed.ACCOUNT_CODE + " TEXT, " + 
				ColumnsSubscribedFeed.SUBSCRIBER_ID + " TEXT, " + 
				ColumnsSubscribedFeed.IS_MANAGED + " INTEGER, " +
				ColumnsSubscribedFeed.ON_DEMAND + " INTEGER, " +
				ColumnsSubscribedFeed.DOWNLOAD + " INTEGER, " +
				ColumnsSubscribedFeed.ONLY_WIFI + " INTEGER, " +
				" PRIMARY KEY (" + ColumnsSubscribedFeed.ID_FEED + ", " + ColumnsSubscribedFeed.SUBSCRIBER_ID + ")" + 
			")");			
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * Without IF EXISTS, dropping a missing table fails, and the failure reaches the caller as a
	 * DataAccessException.
	 */
	@Override
	public void dropTable() throws DataAccessException {
		try {
			SQLiteDatabase db = databaseHelper.getDataBase();
			db.execSQL("DROP TABLE " + TABLE_NAME);
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * The column order here fixes the indices getFeed reads: 0 idFeed, 1 accountCode, 2
	 * subscriberId, 3 isManaged, 4 onDemand, 5 download, 6 onlyWifi.
	 */
	private String getSelectFields() {
		String fields = "";
		fields += ColumnsSubscribedFeed.ID_FEED + ", ";
		fields += ColumnsSubscribedFeed.ACCOUNT_CODE + ", ";
		fields += ColumnsSubscribedFeed.SUBSCRIBER_ID + ", ";
		fields += ColumnsSubscribedFeed.IS_MANAGED + ", ";
		fields += ColumnsSubscribedFeed.ON_DEMAND + ", ";
		fields += ColumnsSubscribedFeed.DOWNLOAD + ", ";
		fields += ColumnsSubscribedFeed.ONLY_WIFI;
		return fields;
	}
	
	/**
	 * Returns null when the feed has no status record, and callers treat that as a row to skip.
	 * Subscription fields come from the cursor, while type, name, description and the optimized
	 * flag come from the status record; the sequence number and sync time are not copied.
	 */
	private Feed getFeed(Cursor c) throws DataAccessException {
		StatusFeedDAOImpl statusFeedDAO = new StatusFeedDAOImpl();
		StatusFeed statusFeed = statusFeedDAO.find(c.getString(0));
		Feed feed = null;
		
		if (statusFeed != null) {
		
			feed = new Feed();
			feed.setIdFeed(c.getString(0));
			feed.setAccountCode(c.getString(1));
			feed.setSubscriberId(c.getString(2));
			if (c.getInt(3) == 1) {
				feed.setManaged(true);
			} else {
				feed.setManaged(false);
			}
					
			feed.setType(statusFeed.type);
			feed.setDescription(statusFeed.description);
			feed.setName(statusFeed.name);
			feed.setOnDemand(c.getInt(4) == 1);
			feed.setDownload(c.getInt(5) == 1);
			feed.setOnlyWifi(c.getInt(6) == 1);
			feed.setOptimized(statusFeed.optimized);
		} 
		return feed;
	}
	
}
