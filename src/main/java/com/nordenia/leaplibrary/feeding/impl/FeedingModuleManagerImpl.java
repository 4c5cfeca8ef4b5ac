/*
 * Runs the feeding module: startup takes settings from a parameter table, fills defaults, saves
 * them to the "Session" shared preferences and, outside conciliation mode, creates the feed tables
 * and starts the notification manager before reporting to the delegate. Settings live in static
 * fields shared by all instances, and each getter falls back to the saved preference when its
 * field is null, so values outlive the process once startup has run. handleEvent drives the
 * download and update managers on login, logout and poison-pill events, and the static helpers
 * append to two log files that startup clears.
 */
package com.nordenia.leaplibrary.feeding.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.communication.CommunicationFeedingHubSync;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetVisibilityDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.communications.Proxy;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class FeedingModuleManagerImpl implements FeedingModuleManager, com.nordenia.leaplibrary.api.Module {	

	private static String TAG = "@@@" + FeedingModuleManagerImpl.class.getSimpleName();

	private Context context;

	public boolean startupFlag;

	/**
	 * Static, so every instance and the static log helpers share these values; each getter reloads
	 * a null one from the "Session" preferences.
	 */
	private static String autoAcceptOndemand;

	private static String alternativeCDN;

	private static String feedsBatchSize;

	private static String feedsDefaultBatchSize;

	private static String sleepTimeForSizeNotifications;

	private static String lfdk_ignore_nochecksumdowns;

	private static String lfdk_vt_persistence;

	private static String urlWebSocket;

	/**
	 * Priority feed ids, handed to DkDownloadManager.create on login.
	 */
	private Vector<String> pFeeds;

	/**
	 * Set by registerModule and never cleared, so registering several module types enables each of
	 * them.
	 */
	private boolean virtualTables = false;
	private boolean realTimeFeeds = false;
	private boolean liteContetManagement = false;
	public static boolean logMode;

	/**
	 * Maps 0 to lite content management, 1 to virtual tables and 2 to real-time feeds; any other
	 * value changes nothing.
	 */
	@Override
	public void registerModule(int moduleType) {
		if (moduleType == 0)
			this.liteContetManagement = true;
		if (moduleType == 1)
			this.virtualTables = true;
		if (moduleType == 2)
			this.realTimeFeeds = true;		
	}

	@Override
	public void startup(Context context, Hashtable<String, String> parameters,
			JSONRPCClient jsonRPCClient, ModuleManagerDelegate delegate) {
		// Clearing the log files comes first, so each startup begins with empty sync and download
		// logs.
		cleanLogs();
		this.context = context;

		String flag = parameters.get("logMode");		

		// A missing flag means false; any value other than "true" in any letter case also gives
		// false.
		if (flag == null)
			logMode = false;
		else
			logMode	= Boolean.parseBoolean(flag);

		// These three settings fall back to string defaults when absent, so their saved values are
		// never null; the others read below may stay null.
		autoAcceptOndemand = parameters.get("autoacceptoondemand");
		if (autoAcceptOndemand == null) {
			autoAcceptOndemand = "false";
		}

		lfdk_vt_persistence = parameters.get("lfdk_vt_persistence");
		if (lfdk_vt_persistence == null) {
			lfdk_vt_persistence = "true";
		}

		lfdk_ignore_nochecksumdowns = parameters.get("lfdk_ignore_nochecksumdowns");
		if (lfdk_ignore_nochecksumdowns == null) {
			lfdk_ignore_nochecksumdowns = "false";
		}
		
		alternativeCDN = parameters.get("lfdk_fqdn_redirectdowns");
		
		urlWebSocket = parameters.get("urlwebsocket");
		feedsBatchSize = parameters.get("feedsbatchsize");
		feedsDefaultBatchSize = parameters.get("feedsdefaultbatchsize");
		sleepTimeForSizeNotifications = parameters.get("sleeptimeforsizenotifications");
		if (sleepTimeForSizeNotifications == null)
			sleepTimeForSizeNotifications = "-1";

		pFeeds = new Vector<String>();
		String par = parameters.get("priorityfeeds");

		// Example: "a;b" gives feeds a and b, "a;" gives just a because split drops trailing empty
		// strings, and an empty or missing parameter leaves the vector empty.
		if(par != null && par.length()>0) {
			String[] lstr = par.split(";");
			pFeeds.addAll(Arrays.asList(lstr));	
		}

		// Any exception from saving, table creation or starting the notification manager lands in
		// the catch below, which clears startupFlag and calls startupFailed instead of
		// startupSuccessful.
		try {
			SharedPreferences prefs = context.getSharedPreferences( "Session", Context.MODE_PRIVATE);			
			SharedPreferences.Editor editor = prefs.edit();
			
			// putString with null removes that preference key, so a setting absent at startup is
			// not recovered later by the lazy getters.
			editor.putString("urlWebSocket", urlWebSocket);
			editor.putString("feedsBatchSize", feedsBatchSize);
			editor.putString("feedsDefaultBatchSize", feedsDefaultBatchSize);
			editor.putString("sleepTimeForSizeNotifications", sleepTimeForSizeNotifications );			
			editor.putString("alternativeCDN", alternativeCDN);
			editor.putString("lfdkIgnoreNochecksumdowns", lfdk_ignore_nochecksumdowns );
			editor.putString("lfdkVtPersistence", lfdk_vt_persistence );
			editor.putBoolean("logMode", logMode );
			editor.putString("autoAcceptOnDemand", autoAcceptOndemand );
			
			editor.commit();			

			startupFlag = true;

			// In conciliation mode no tables are created and the notification manager is not
			// started, yet startup still reports success.
			if (!MobileLibraryFactory.getInstance().isConciliationMode()) {
				new StatusFeedDAOImpl().createTable();
				new SubscribedFeedDAOImpl().createTable();
				new AssetDownloadDAOImpl().createTable();
				new AssetVisibilityDAOImpl().createTable();

				NotificationManager notificationManager = NotificationManager.getInstance();
				// The alive check keeps a repeated startup from starting the shared notification
				// manager a second time.
				if(!notificationManager.isAlive()){
					notificationManager.start();
				}
			}
			

			// A delegate failure here is only logged, so it cannot lead to startupFailed after
			// startupFlag was set.
			try {
				Log.d(TAG,"startup feeding ok ");
				delegate.startupSuccessful(this);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());		
			}

		} catch (Exception e) {
			Log.d(TAG,"startup feeding fail "+e.getMessage());
			startupFlag = false;
			LeapError leapError = new LeapError(0, "LeapFeedingModule", e);

			try {
				delegate.startupFailed(this, leapError);
			} catch (Exception e2) {	
				Logger.log(1, this, e2.toString());			
			}

		}
	}

	/**
	 * Reports success to the delegate; shutdownFailed is reached only when both shutdownSuccessful
	 * and the logging of its exception throw.
	 */
	@Override
	public void shutdown(ModuleManagerDelegate delegate) {
		try {
			delegate.shutdownSuccessful(this);
		} catch (Exception e) {
			try{
				Logger.log(1, this, e.toString());
			} catch (Exception ex) {
				LeapError leapError = new LeapError(0, "LeapFeedingModule", ex);

				try {
					delegate.shutdownFailed(this, leapError);
				} catch (Exception exc) {	
					Logger.log(1, this, exc.toString());
				}
			}
		}
	}

	@Override
	public Object handleQuery(String call, Object parameters) {		
		return null;
	}

	/**
	 * Events are ignored until startup has set the context; names are matched exactly, and unknown
	 * names do nothing.
	 */
	@Override
	public void handleEvent(String event, Object params) {

		if (context != null) {

		if (event.equals("Login") || event.equals("SetCurrentAccount")) {
			UpdateFeedManager updateFeedManager = UpdateFeedManager.getInstance();
			if (event.equals("Login")){
				updateFeedManager.setEvent("login");		
				try {				
					// Ignored downloads are reset before the download manager is created, once,
					// from the websocket URL and priority feeds; a DataAccessException is logged
					// and skips whatever follows it.
					this.getFeedService().resetIgnoredDownloads();
					if (DkDownloadManager.getInstance() == null)
						DkDownloadManager.create(urlWebSocket, pFeeds);
				} catch (DataAccessException e) {
					Logger.log(1, this, e.toString());
				}
			}
			if (event.equals("SetCurrentAccount"))
				updateFeedManager.setEvent("setCurrentAccount");		
		} else if (event.equals("PoisonPill")) {
			// The cast and both get calls sit outside the try, so params must be a List of at
			// least two strings or handleEvent throws; the first is passed to findFeeds as sId,
			// the second as aC.
			List<String> lParams = (List<String>) params;
			String sId = lParams.get(0);
			String aC = lParams.get(1);
			try {
				SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
				ArrayList<Feed> lFeeds = subscribedFeedDAO.findFeeds(sId, aC);
				// Each matching feed gets a poison pill; an exception stops the loop and is only
				// printed.
				for (int i = 0; i < lFeeds.size(); i++) {
					Feed feed = lFeeds.get(i);
					FeedServiceSync.getInstance().poisonPill(feed);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(event.equals("EnteredBackground")) {
		}
		
		else if(event.equals("EnteredForeground")) {
		}
		
		else if(event.equals("Logout")) {
			// Pausing runs on its own thread so handleEvent returns at once; the download manager
			// is paused only if it exists, then the update manager.
			Thread t = new Thread("DownloadManagerPause") {
			    @Override
			    public void run() {
			    	DkDownloadManager downloadManager = DkDownloadManager.getInstance();
			    	if (downloadManager != null)
			    		downloadManager.pause();
					UpdateFeedManager.getInstance().pause();
			    }
			};
			t.start();
			
		}
		
			
		}			
	}


	@Override
	public void dependencyInjection(Object dependencies) {

		// dependencies must be a Hashtable whose "proxy" entry holds a Proxy, used to create
		// CommunicationFeedingHubSync.
		Proxy proxy	= (Proxy)((Hashtable<String, Object>)dependencies).get("proxy");

		CommunicationFeedingHubSync.create(proxy);
	}

	@Override
	public boolean isInitialized() {
		return this.startupFlag;
	}

	@Override
	public com.nordenia.leaplibrary.api.Module getModule() {
		return this;
	}

	@Override
	public boolean isLiteContetManagement() {
		return this.liteContetManagement;
	}

	@Override
	public boolean isRealTimeFeeds() {
		return this.realTimeFeeds;
	}

	@Override
	public boolean isVirtualTables() {
		return this.virtualTables;
	}

	@Override
	public FeedServiceSync getFeedService() {		
		return FeedServiceSync.getInstance();
	}

	/**
	 * Like the getters below, returns the static value or, when it is null, reads the saved
	 * preference (null if never saved) and caches it; context must already be set by startup.
	 */
	@Override
	public String getFeedsBatchSize() {
		if (feedsBatchSize == null){
			SharedPreferences prefs = context.getSharedPreferences( "Session", Context.MODE_PRIVATE);			
			feedsBatchSize = prefs.getString("feedsBatchSize", null);
		}
		return feedsBatchSize;
	}

	@Override
	public String getFeedsDefaultBatchSize() {
		if (feedsDefaultBatchSize == null){
			SharedPreferences prefs = context.getSharedPreferences( "Session", Context.MODE_PRIVATE);			
			feedsDefaultBatchSize = prefs.getString("feedsDefaultBatchSize", null);
		}
		return feedsDefaultBatchSize;
	}

	@Override
	public String getSleepTimeForSizeNotifications(){
		if (sleepTimeForSizeNotifications == null){
			SharedPreferences prefs = context.getSharedPreferences( "Session", Context.MODE_PRIVATE);			
			sleepTimeForSizeNotifications = prefs.getString("sleepTimeForSizeNotifications", null);
		}
		return sleepTimeForSizeNotifications;
	}

	public String getAlternativeCDN() {
		if(alternativeCDN == null){
			SharedPreferences prefs = context.getSharedPreferences( "Session", Context.MODE_PRIVATE);			
			alternativeCDN = prefs.getString("alternativeCDN", null);
		}
		return alternativeCDN;
	}
	
	/**
	 * A missing or empty preference counts as "false"; Boolean.valueOf gives true only for "true"
	 * in any case, so "yes" gives false.
	 */
	@Override
	public boolean ignoreNochecksumDowns(){
		if(lfdk_ignore_nochecksumdowns == null){
			SharedPreferences prefs = context.getSharedPreferences( "Session", Context.MODE_PRIVATE);			
			lfdk_ignore_nochecksumdowns = prefs.getString("lfdkIgnoreNochecksumdowns", "false");
		}
		return Boolean.valueOf(lfdk_ignore_nochecksumdowns.equals("") ? "false" : lfdk_ignore_nochecksumdowns);
	}




	/**
	 * Default true: a missing or empty value gives true, "TRUE" gives true, and other text such as
	 * "no" or "1" gives false.
	 */
	@Override
	public boolean persistVt() {
		if(lfdk_vt_persistence == null){
			SharedPreferences prefs = context.getSharedPreferences( "Session", Context.MODE_PRIVATE);			
			lfdk_vt_persistence = prefs.getString("lfdkVtPersistence", "true");
		}
		return Boolean.valueOf(lfdk_vt_persistence.equals("") ? "true" : lfdk_vt_persistence);
	}

	/**
	 * IF NOT EXISTS lets these run on every start; SubscribedFeeds, AssetsDownload and
	 * AssetsVisibility include subscriberId in their keys, so one feed or asset can have a row per
	 * subscriber.
	 */
	@Override
	public String[] getDBTableCreate() {

		String[] sqlCreate = {
				"CREATE TABLE IF NOT EXISTS Feeds (idFeed TEXT PRIMARY KEY, sequenceNumber TEXT, name TEXT, description TEXT, type TEXT, lastSynchedAt TEXT, optimized INTEGER)",
				"CREATE TABLE IF NOT EXISTS SubscribedFeeds (idFeed TEXT, accountCode TEXT, subscriberId TEXT, isManaged INTEGER, onDemand INTEGER, download INTEGER, onlyWifi INTEGER,  PRIMARY KEY (idFeed, subscriberId))",
				"CREATE TABLE IF NOT EXISTS AssetsDownload (feedId TEXT,assetId TEXT,checkIn NUMERIC ,failedCount INTEGER, url TEXT,feedEntry TEXT, onDemand INTEGER, subscriberId TEXT, accessible INTEGER, downloable INTEGER, onlyWifi INTEGER, optimized INTEGER, size NUMERIC, checksum TEXT, PRIMARY KEY (feedId, assetId, subscriberId))",
				"CREATE TABLE IF NOT EXISTS AssetsVisibility (feedId TEXT, assetId TEXT, subscriberId TEXT, visibility INTEGER, PRIMARY KEY(feedId, assetId, subscriberId))",
				"CREATE TABLE IF NOT EXISTS Configuration (key TEXT, value TEXT)" };
				return sqlCreate;
	}

	@Override
	public String[] getDBTableUpdate() {
		return null;
	}




	/**
	 * Reads the asset "leapconfig.prop"; if it is missing or unreadable the trace is printed and
	 * an empty Properties is returned.
	 */
	public Properties loadProperties() {

		Resources resources = context.getResources();
		AssetManager assetManager = resources.getAssets();
		Properties properties =  new Properties();
		try {
			InputStream inputStream = assetManager.open("leapconfig.prop");

			properties.load(inputStream);
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		return properties;
	}	

	public String getUrlWebSocket() {
		if (urlWebSocket == null){
			SharedPreferences prefs = context.getSharedPreferences( "Session", Context.MODE_PRIVATE);			
			urlWebSocket = prefs.getString("urlWebSocket", null);
		}
		return urlWebSocket;
	}

	/**
	 * These setters change only the shared static values; the saved preferences stay as they were,
	 * so a later null assignment makes the getter reload the saved value.
	 */
	public void setUrlWebSocket(String urlWebSocket) {
		FeedingModuleManagerImpl.urlWebSocket = urlWebSocket;
	}
	
	public void setFeedsBatchSize(String feedsBatchSize){ FeedingModuleManagerImpl.feedsBatchSize = feedsBatchSize;}

	public void setFeedsDefaultBatchSize(String feedsDefaultBatchSize){ FeedingModuleManagerImpl.feedsDefaultBatchSize = feedsDefaultBatchSize;}

	public void setSleepTimeForSizeNotifications(String sleepTimeForSizeNotifications) {FeedingModuleManagerImpl.sleepTimeForSizeNotifications = sleepTimeForSizeNotifications;}

	public void setAlternativeCDN(String alternativeCDN) {FeedingModuleManagerImpl.alternativeCDN = alternativeCDN; }
	
	public static void setLogMode(boolean mode) { logMode = mode;}
	
	@Override
	public Context getContext() {return context;}

	/**
	 * Appends the text plus CRLF to sinclog.txt at the root of external storage, creating the file
	 * if needed; any failure is printed and otherwise ignored.
	 */
	public static void writeSyncLog(String data){
		try{				
			data += "\r\n";						
			String path = Environment.getExternalStorageDirectory() + "/sinclog.txt";
			File externalStorage = new File(path); 				
			externalStorage.createNewFile();	
			
			if (externalStorage.exists()) 
			{									
				OutputStream fo = new FileOutputStream(externalStorage, true);
				fo.write(data.getBytes());
				fo.close();			
			}

		}catch(Exception e){
			e.printStackTrace();			
		}		
	}	

	/**
	 * Same as writeSyncLog for downlog.txt, and also sends the text to logcat at verbose level
	 * before the line break is added.
	 */
	public static void writeDownLog(String data){
		Log.v(TAG, data);
		try{				
			data += "\r\n";						
			String path = Environment.getExternalStorageDirectory() + "/downlog.txt";
			File externalStorage = new File(path); 				
			externalStorage.createNewFile();	

			if (externalStorage.exists()) 
			{									
				OutputStream fo = new FileOutputStream(externalStorage, true);
				fo.write(data.getBytes());
				fo.close();			
			}

		}catch(Exception e){
			e.printStackTrace();			
		}
	}

	/**
	 * Opening a PrintWriter on a path truncates or creates the file, so writing nothing leaves
	 * both logs empty; a failure on the first file skips the second.
	 */
	public static void cleanLogs(){
		try{				
			String path = Environment.getExternalStorageDirectory() + "/sinclog.txt";
			PrintWriter writer = new PrintWriter(path);
			writer.print("");
			writer.close();
			path = Environment.getExternalStorageDirectory() + "/downlog.txt";
			writer = new PrintWriter(path);
			writer.print("");
			writer.close();
		
		}catch(Exception e){
			e.printStackTrace();			
		}

		
	}
	

}
