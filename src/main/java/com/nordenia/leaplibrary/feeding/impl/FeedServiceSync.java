/*
 * Runs the feeding module as one shared service: subscribing to and canceling feeds, listing
 * available and subscribed feeds, reading locally stored tables and assets, toggling on-demand
 * downloads and relaying events to registered listeners. Most public methods first require the
 * "Session" SharedPreferences value isLogged to parse as true. They then use currentSubscriber to
 * look up the stored Feed, whose type and managed flag gate the table or asset DAO call.
 * Subscription changes and feed lists go to the server through CommunicationFeedingHubSync after a
 * reachability check. Errors are logged and rethrown through processException, and unexpected ones
 * are wrapped under code 0 with the cause kept.
 */
package com.nordenia.leaplibrary.feeding.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.nordenia.leaplibrary.api.AccountHandlingService;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.StringUtil;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.delegates.FeedListenerDelegate;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVOList;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVOList;
import com.nordenia.leaplibrary.feeding.api.vo.AssetVOList;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVOList;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.api.vo.HeaderVOList;
import com.nordenia.leaplibrary.feeding.api.vo.RowActionVOList;
import com.nordenia.leaplibrary.feeding.api.vo.TableVO;
import com.nordenia.leaplibrary.feeding.communication.CommunicationFeedingHubSync;
import com.nordenia.leaplibrary.feeding.communication.vo.LCFeedUpdateVO;
import com.nordenia.leaplibrary.feeding.communication.vo.LCFeedVO;
import com.nordenia.leaplibrary.feeding.communication.vo.LCFeedVOList;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetVisibilityDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetVisibilityDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.feeding.impl.dao.HashTableFeed;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.TableDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.TableDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.entities.Asset;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetDownload;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedEntryList;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedList;
import com.nordenia.leaplibrary.feeding.impl.entities.HeaderList;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.impl.AccountHandlingServiceImpl;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.ServiceBase;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.log.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  FeedServiceSync represents the LEAP™ mobile feeds module.  
 *
 */
public class FeedServiceSync extends ServiceBase {

	/**
	 * Module type codes that the switch statements turn into a FeedType filter: 0 maps to
	 * "Document", while 1 and 2 both map to "Table". ALL_REGISTER_MODULES (3) has a case only in
	 * retrieveSubscribedFeedsWithoutCallFlag; in retrieveAvailableFeeds and cancelSubscription it
	 * leaves the filter null.
	 */
	public static final int ALL_REGISTER_MODULES = 3;
	public static final int LEAP_LITE_CONTENT_MANAGEMENT_MODULE = 0;
	public static final int LEAP_VIRTUAL_TABLE_MODULE = 1;
	public static final int LEAP_REAL_TIME_FEED_MODULE = 2;

	public static int MAX_ENTRIES_UPDATE_TABLE = 150;
	public static int MAX_ENTRIES_UPDATE_ASSET = 200;
	/**
	 * Created on first use by getInstance. The constructor is private, so every caller shares this
	 * one object, its call flags and its listener list.
	 */
	private static FeedServiceSync instance;
	/**
	 * Reentry guards, one per guarded method. Each is set just before its method's try block and
	 * cleared in its finally, so a call that arrives while the same method is still running fails
	 * at once with that method's own error code instead of running twice. The flag is cleared on
	 * failure too, so an exception never leaves the method refusing later calls.
	 */
	private boolean retrieveSubscribedFeedsCallFlag;
	private boolean retrieveAvailableFeedsCallFlag;
	private boolean cancelSubscriptionCallFlag;
	private boolean subscribeToFeedCallFlag;
	/**
	 * Guards enableDownload. downloadOnDemandAsset and downloadAllOnDemand call it one asset at a
	 * time, and each call clears the flag in finally before the next begins.
	 */
	private boolean downloadFlag;
	private boolean retrieveLastEntriesFlag;
	/**
	 * Written only by the threads started in pauseDownloads and resumeDownloads, which also pass
	 * the new value to DkDownloadManager.
	 */
	public boolean isPausedDownload;
	/**
	 * Listeners that every notify method walks by index; registerListener keeps out entries
	 * already present by equals. Each notify method calls its delegates inside a per-delegate try,
	 * so a listener that throws is logged and the rest still get the event.
	 */
	private Vector<FeedListenerDelegate> feedListeners = new Vector<FeedListenerDelegate>();

	/**
	 * Creates the instance on the first call and returns that same one on every later call.
	 */
	public static FeedServiceSync getInstance(){
		if(instance == null){
			instance = new FeedServiceSync();
		}
		return instance;
	}

	private FeedServiceSync() {
		super(LocalizedStringFeeding.getInstance());
	}


	/**
	 * Lists the feeds of one module type that the server offers to the current account, without
	 * storing them locally. The user must be logged in per ProfileServiceImpl, the current account
	 * must be among the profile's subscribed accounts and be active, and the network must be
	 * reachable. Only then is the JSON list fetched and filtered by FeedType. For example, with
	 * type LEAP_VIRTUAL_TABLE_MODULE an entry whose FeedType is "Document" is skipped, and one
	 * with "Table" becomes a Feed.
	 */
	public FeedList retrieveAvailableFeeds(int type) throws LeapException{
		//verifying if the method already came
		if(retrieveAvailableFeedsCallFlag){
			throw processException(603);
		}
		retrieveAvailableFeedsCallFlag = true;
		try{

			ProfileServiceImpl profileService = new ProfileServiceImpl();
			boolean isLogged = profileService.isLogged(); 
			if(!isLogged){
				throw processException(601);
			}
			AccountHandlingServiceImpl accountService = new AccountHandlingServiceImpl();
			String currentAccountCode = accountService.getCurrentAccount(); 

			Profile profile = profileService.getCurrentProfile();
			SubscribedAccountVO subscribedAccount = null;
			// subscribedAccount is reset to null after each mismatch, so after the loop it holds
			// the matching account, or null when none matches. The match here is case-sensitive
			// equals; retrieveSubscribedFeedsWithoutCallFlag compares the same codes with
			// equalsIgnoreCase.
			for (int i = 0, sizeI = profile.subscribedAccounts.size(); i < sizeI; i++) {
				subscribedAccount = profile.subscribedAccounts.get(i);
				if(profile.subscribedAccounts.get(i).getAccountCode().equals(currentAccountCode)){
					break;
				}else{
					subscribedAccount = null;
				}
			}

			// A missing account and an inactive one both end in code 610, before any network check
			// is made.
			if (subscribedAccount == null
					|| !subscribedAccount.isActive() ) {
				throw processException(610);

			}

			if(!DeviceConnection.networkReachable()){
				throw processException(602);  
			}

			// Any type other than the three module constants leaves filter null. equals(null) is
			// false for every entry, so the method then returns an empty list rather than failing.
			String filter = null;
			switch(type){
			case LEAP_LITE_CONTENT_MANAGEMENT_MODULE:
				filter = "Document"; 
				break;
			case LEAP_VIRTUAL_TABLE_MODULE:
				filter = "Table"; 
				break;
			case LEAP_REAL_TIME_FEED_MODULE:
				filter = "Table";
				break;
			}

			CommunicationFeedingHubSync communicationFeedingHub = CommunicationFeedingHubSync.getInstance();

			JSONArray JsonFeedList  = communicationFeedingHub.getLCFeedService().retrieveAvailableFeedsJson(currentAccountCode);

			FeedList availableFeeds  = new FeedList();

			// Null array slots are skipped. getString and getBoolean throw JSONException when a
			// key is missing, which reaches the generic catch and comes back as code 0, so one
			// malformed entry fails the whole call.
			for (int i = 0, sizeI = JsonFeedList.length(); i < sizeI; i++) {
				if(!JsonFeedList.isNull(i)){
					String type2 = JsonFeedList.getJSONObject(i).getString("FeedType");
					if(type2.equals(filter)){
						JSONObject feed =JsonFeedList.getJSONObject(i);
						Feed result = new Feed();
						result.setIdFeed(feed.getString("Id"));
						result.setName(feed.getString("Name"));
						result.setDescription(feed.getString("Description"));
						// Managed and optimized are fixed to true here instead of being read from
						// the JSON; the other fields come from the entry's keys.
						result.setManaged(true);
						result.setType(feed.getString("FeedType"));
						result.setOnDemand(feed.getBoolean("DownloadOnlyOnDemmand"));
						result.setOnlyWifi(feed.getBoolean("DownloadOnlyOnWiFi"));
						result.setOptimized(true);
						availableFeeds.add(result);
					}
				}
			}
			return availableFeeds;
		}catch(LeapException ex){
			// LeapExceptions, including the coded ones thrown above, are logged and passed back
			// through processException.
			Logger.log( 1, this, "retrieveAvailableFeeds(moduleType):" + ex.toString());
			throw processException(ex);
		}catch(Exception ex){
			Logger.log( 1, this, "retrieveAvailableFeeds(moduleType):" + ex.toString());
			// Any other exception becomes code 0, with the original kept in the exception field so
			// its cause is not lost.
			LeapException exception = processException(0);
			exception.exception = ex;
			throw processException(exception);
		}finally{
			// Runs on every exit path, so a failed call does not leave later calls failing with
			// 603.
			retrieveAvailableFeedsCallFlag = false;
		}

	}




	/**
	 * Subscribes the current subscriber to a feed on the server, records it locally and starts its
	 * first download when allowed. The feed must not already be stored for this subscriber (611),
	 * and the network must be reachable. After the server call, the method fetches the account's
	 * available feeds again, saves the entry with the requested id and the caller's isManaged
	 * flag, and reads it back. It returns null when that entry was not among the available feeds,
	 * so nothing was saved; otherwise it returns the stored feed as a FeedVO.
	 */
	public FeedVO subscribeToFeed(String feedId,boolean isManaged,int type) throws LeapException{
		if(subscribeToFeedCallFlag){
			throw processException(604);
		}
		subscribeToFeedCallFlag = true;
		try{

			Context context = MobileLibraryFactory.getInstance().getContext();
			SharedPreferences pref_session = context.getSharedPreferences("Session",Context.MODE_PRIVATE);
			String strSessionActive = pref_session.getString("isLogged",null);


			// Boolean.parseBoolean gives true only for "true" in any letter case, so a missing key
			// (null) or any other text counts as logged out and yields 601.
			boolean isSessionActive = Boolean.parseBoolean(strSessionActive);
			if(isSessionActive == false){
				throw processException(601);
			}


			// The id is checked after the login check, so a logged-out caller with an empty id
			// sees 601, not 609.
			if(feedId == null || feedId.length() == 0){
				throw processException(609);
			}

			String subscriberId = pref_session.getString("currentSubscriber", null);

			SubscribedFeedDAO sfd = new SubscribedFeedDAOImpl();

			// Checked against the local store before any network call, so an existing subscription
			// fails with 611 without contacting the server.
			Feed subscribedFeed = sfd.find(feedId, subscriberId);
			//Verifying if has the feed already
			if(subscribedFeed != null){
				throw processException(611); 
			}

			if(!DeviceConnection.networkReachable()){
				throw processException(602);
			}

			CommunicationFeedingHubSync communicationFeedingHub = CommunicationFeedingHubSync.getInstance();
			communicationFeedingHub.getLCFeedService().subscribeToFeed(feedId,isManaged);


			// If a local record for this feed exists at this point and its table or asset store
			// already exists, processUnobserved runs for this subscriber according to the feed's
			// type. Types other than "Table" and "Document" are left alone.
			Feed feed = sfd.find(feedId,subscriberId);
			if(feed!= null){
				if(feed.getType().equals("Table")){
					TableDAO be =  new TableDAOImpl();
					if(be.existFeed(feedId)){
						be.processUnobserved(feedId, subscriberId);
					}
				}else if(feed.getType().equals("Document")){
					AssetDAO be = new AssetDAOImpl();
					if(be.existFeed(feedId, subscriberId)){
						be.processUnobserved(feedId, subscriberId);
					}
				}
			}

			AccountHandlingServiceImpl accountHandlingServiceImpl = new AccountHandlingServiceImpl();
			String accountCode = accountHandlingServiceImpl.getCurrentAccount();

			// The available list is fetched here both to size the start notification and to supply
			// the feed data that is saved below.
			LCFeedVOList lcfeeds = communicationFeedingHub.getLCFeedService().retrieveAvailableFeeds(accountCode);
			int feedsNumber = lcfeeds.size();
			// Counts the semicolon-separated items in the "sequences" preference. "a;b;c" gives 3
			// and an empty or missing value gives 0. Because String.split drops trailing empty
			// strings, "a;b;" gives 2.
			int feedsToReconcile = 0;
			String sequences = pref_session.getString("sequences", "");
			if(null != sequences && sequences.length() > 0){
				feedsToReconcile = sequences.split(";").length;
			}
			// Listeners get the started event with the total feed count before anything is saved.
			feedingSynchronizationStartedNotification(feedsNumber, feedsToReconcile);
			Log.i("FeedServiceSync", "Sync. Started. Recolciling:"+feedsToReconcile + " Total:" + feedsNumber);
			FeedList feeds = new FeedList();

			feeds.fromLCVO(lcfeeds);

			int feeds_size = feeds.size();

			//Save lastest feeds information
			for (int i = 0; i < feeds_size; i++) {

				Feed feed2 = feeds.get(i);

				if(feed2.getIdFeed().equals(feedId)){

					feed2.setManaged(isManaged);

					sfd.save(feed2, accountCode, subscriberId);
				}
			}

			Feed feedSubscribed = null;
			feedSubscribed = sfd.find(feedId, subscriberId);

			if(feedSubscribed== null){
				return null;
			}

			// True only when downloadAllOnDemand last stored "true" under autoAcceptOnDemand.
			boolean download = onDemandAssetsAceptedAutomatically();

			//Content marked for download (or auto-accepted) and allowed on the current connection
			if((feedSubscribed.isDownload() || download)
					&& ((feedSubscribed.isOnlyWifi() && DeviceConnection.networkWifiReachable()) || !feedSubscribed.isOnlyWifi())){

				// Announces exactly one feed to sync, then brackets the queueing with that feed's
				// started and finished events, followed by the synchronization finished event.
				feedingFeedsAvailableForSyncNotification(1);
				UpdateFeedManager tq = UpdateFeedManager.getInstance();
				// Sets the event name on the shared UpdateFeedManager before the feed is queued;
				// the priority list passed with it is null.
				tq.setEvent("subscribeToFeed");
				// A queueing failure does not fail the subscription. It is logged and reported as
				// the feed's finished event carrying a code 0 LeapException, and the
				// synchronization finished event still follows.
				try {
					feedingFeedSyncStartedNotification(feedId, false);
					Log.i("FeedServiceSync", "Started to Sync Feed:"+feedId + " Recolciling:"+false);
					tq.addToPendingFeeds(feedSubscribed,null);
					feedingFeedSyncFinishedNotification(feedId, false, null);
					Log.i("FeedServiceSync", "Finished to Sync Feed:"+feedId + " Recolciling:"+false+" Error:null");
				} catch (Exception e) {
					Logger.log(1,this, e.toString());
					LeapException lex = new LeapException(0, "LeapFeedingModule", e);
					feedingFeedSyncFinishedNotification(feedId, false, lex);
					Log.i("FeedServiceSync", "Finished to Sync Feed:"+feedId + " Recolciling:"+false+" Error:"+lex.description);
				}
				feedingSynchronizationFinishedNotification();
				Log.i("FeedServiceSync", "Sync. Finished.");
			}else{

				// Both checks run independently, so a feed can raise the on-demand event and the
				// Wi-Fi-only event in the same call.
				if(!feedSubscribed.isDownload()){
					notifyReceiveOnDemandContent(feedSubscribed);
					Log.i("FeedServiceSync", "Sync. onDemand "+feedSubscribed.getName());
				}
				if(feedSubscribed.isOnlyWifi() && !DeviceConnection.networkWifiReachable()){
					// Passes the module type through, so only the listener whose class name
					// matches that module hears it.
					notifyDetectedOnlyWifiFeed(type);
				}
			}
			return feedSubscribed.toVO();
		}catch(LeapException ex){
			Logger.log( 1, this, "subscribeToFeed(moduleType):" + ex.toString());
			throw processException(ex);
		}catch(Exception ex){
			LeapException exception = processException(0);
			exception.exception = ex;
			Logger.log( 1, this, "subscribeToFeed(moduleType):" + ex.toString());
			throw processException(exception);
		}finally{
			subscribeToFeedCallFlag = false;
		}
	}


	/**
	 * Cancels the current subscriber's subscription on the server, then removes local data for it.
	 * The feed must be stored for this subscriber (612), its type must match the module type's
	 * filter (628), and the network must be reachable (602). The server cancel happens first, so
	 * when it throws, local records stay as they were. Local cleanup depends on whether other
	 * stored subscription records share the feed id.
	 */
	public void cancelSubscription(String feedId,int type) throws LeapException{

		if(cancelSubscriptionCallFlag){
			throw processException(605);
		}
		cancelSubscriptionCallFlag = true;
		try{

			Context context = MobileLibraryFactory.getInstance().getContext();
			SharedPreferences pref_session = context.getSharedPreferences("Session",Context.MODE_PRIVATE);
			String strSessionActive = pref_session.getString("isLogged",null);

			boolean isSessionActive = Boolean.parseBoolean(strSessionActive);
			if(isSessionActive == false){
				throw processException(601);
			}

			if(feedId == null || feedId.length() == 0){
				throw processException(609);
			}

			SubscribedFeedDAO sfd = new SubscribedFeedDAOImpl();

			String subscriberId = pref_session.getString("currentSubscriber", null);

			Feed subscribedFeed = sfd.find(feedId, subscriberId);

			if(subscribedFeed == null){
				throw processException(612);
			}

			// Only module types 0, 1 and 2 set a filter. With any other value the filter stays
			// null, and the type check below fails with 628.
			String filter = null;
			switch(type){
			case LEAP_LITE_CONTENT_MANAGEMENT_MODULE:
				filter = "Document"; 
				break;
			case LEAP_VIRTUAL_TABLE_MODULE:
				filter = "Table"; 
				break;
			case LEAP_REAL_TIME_FEED_MODULE:
				filter = "Table";
				break;
			}

			Feed feed = sfd.find(feedId, subscriberId);

			if (feed == null){
				throw processException(627);
			}

			if(!feed.getType().equals(filter)){
				throw processException(628);
			}


			if(!DeviceConnection.networkReachable()){
				throw processException(602);
			}


			CommunicationFeedingHubSync communicationFeedingHub = CommunicationFeedingHubSync.getInstance();

			communicationFeedingHub.getLCFeedService().cancelSubscription(feedId);


			// More than one stored record for this feed id means the feed is still in use. In that
			// case only this subscriber's state is cleared: unobserved tracking, and for documents
			// also its assets and visibility records. With a single record, the whole table or
			// asset store for the feed is dropped and its StatusFeed row removed.
			ArrayList<Feed> feednumber = sfd.find(feedId);
			if(feednumber.size() > 1){
				if(feed.getType().equals("Table")){
					TableDAO be =  new TableDAOImpl();
					be.processCancelUnobserved(feedId, subscriberId);
				}else if(feed.getType().equals("Document")){
					AssetDAO be = new AssetDAOImpl();
					be.processCancelUnobserved(feedId, subscriberId);
					be.deleteAssets(feedId, subscriberId);
					AssetVisibilityDAO avd = new AssetVisibilityDAOImpl();
					avd.remove(feedId, subscriberId);
				}
			}else{
				if(feed.getType().equals("Table")){
					TableDAO be =  new TableDAOImpl();
					be.dropTable(feedId);
				}else if(feed.getType().equals("Document")){
					AssetDAO be = new AssetDAOImpl();
					be.deleteAssets(feedId, subscriberId);
					be.dropTable(feedId, subscriberId);
					AssetVisibilityDAO avd = new AssetVisibilityDAOImpl();
					avd.remove(feedId, subscriberId);
				}
				StatusFeedDAO fdi = new StatusFeedDAOImpl();
				StatusFeed statusFeed = fdi.find(feedId);
				if(statusFeed != null){
					fdi.remove(statusFeed);
				}
			}
			// Runs in both branches, after the data cleanup.
			sfd.remove(feedId, subscriberId);

		}catch(LeapException ex){
			Logger.log( 1, this, "cancelSubscription(moduleType):" + ex.toString());
			throw processException(ex);
		}catch(Exception ex){
			LeapException exception = processException(0);
			exception.exception = ex;
			Logger.log( 1, this, "cancelSubscription(moduleType):" + ex.toString());
			throw processException(exception);
		}finally{

			cancelSubscriptionCallFlag = false;
		}

	}


	/**
	 * Wraps retrieveSubscribedFeedsWithoutCallFlag with the 607 reentry guard. The delegate
	 * already converts other exceptions into LeapException, so only that type is caught here.
	 */
	public FeedList retrieveSubscribedFeeds(int type) throws LeapException{
		if(retrieveSubscribedFeedsCallFlag){
			throw processException(607);
		}
		retrieveSubscribedFeedsCallFlag = true;
		try{ 

			return retrieveSubscribedFeedsWithoutCallFlag(type);
		}catch(LeapException ex){

			Logger.log( 1, this, "retrieveSubscribedFeeds(moduleType):" + ex.toString());
			throw processException(ex);

		}finally{
			retrieveSubscribedFeedsCallFlag = false;
		}
	}
	
	/**
	 * Reads from the local store only, with no network call, no profile check and no reentry flag.
	 * Returns what findListFeed finds for the current subscriber, the current account and the
	 * given feed id.
	 */
	public FeedVOList retrieveSubscribedFeeds(String feedId) throws LeapException{
		try{ 
			
			Context context = MobileLibraryFactory.getInstance().getContext();
			SharedPreferences pref_session = context.getSharedPreferences("Session",Context.MODE_PRIVATE);
			String strSessionActive = pref_session.getString("isLogged",null);

			boolean isSessionActive = Boolean.parseBoolean(strSessionActive);
			if(isSessionActive == false){
				throw processException(601);
			}
			
			AccountHandlingServiceImpl accountService = new AccountHandlingServiceImpl();
			String currentAccountCode = accountService.getCurrentAccount();
			
			SubscribedFeedDAO suscribedFeedDAO = new SubscribedFeedDAOImpl();
			String subscriberId = pref_session.getString("currentSubscriber", null);
			FeedVOList feeds = suscribedFeedDAO.findListFeed(subscriberId, currentAccountCode, feedId); 
			
			return feeds;
		}catch(LeapException ex){

			Logger.log( 1, this, "retrieveSubscribedFeeds(moduleType):" + ex.toString());
			throw processException(ex);

		}catch(Exception e){
			LeapException exception = processException(0);
			exception.exception = e;
			Logger.log( 1, this, "retrieveSubscribedFeeds(moduleType):" + e.toString());
			throw processException(exception);
		}
	}

	/**
	 * Fetches the account's subscribed feeds from the server, keeps those matching the module type
	 * and writes them to the local store. Login comes from the session preference, while the
	 * active-account check uses the profile. Network reachability is required before the fetch.
	 */
	public FeedList retrieveSubscribedFeedsWithoutCallFlag(int type) throws LeapException{

		try{ 

			ProfileServiceImpl profileService = new ProfileServiceImpl();
			Context context = MobileLibraryFactory.getInstance().getContext();
			SharedPreferences pref_session = context.getSharedPreferences("Session",Context.MODE_PRIVATE);
			String strSessionActive = pref_session.getString("isLogged",null);

			boolean isSessionActive = Boolean.parseBoolean(strSessionActive);
			if(isSessionActive == false){
				throw processException(601);
			}
			AccountHandlingServiceImpl accountService = new AccountHandlingServiceImpl();
			String currentAccountCode = accountService.getCurrentAccount(); 

			Profile profile = profileService.getCurrentProfile();
			SubscribedAccountVO subscribedAccount = null;
			// Same null-reset search as in retrieveAvailableFeeds, but here account codes compare
			// case-insensitively.
			for (int i = 0, sizeI = profile.subscribedAccounts.size(); i < sizeI; i++) {
				subscribedAccount = profile.subscribedAccounts.get(i);
				if(profile.subscribedAccounts.get(i).getAccountCode().equalsIgnoreCase(currentAccountCode)){
					break;
				}else{
					subscribedAccount = null;
				}
			}

			if (subscribedAccount == null
					|| !subscribedAccount.isActive() ) {
				throw processException(610);
			}

			if(!DeviceConnection.networkReachable()){
				throw processException(602);  
			}


			FeedingModuleManager feedingModule = FeedingModuleFactory.getInstance();

			boolean isAllType = false;
			String filter = null;
			switch(type){
			case LEAP_LITE_CONTENT_MANAGEMENT_MODULE:
				filter = "Document"; 
				break;
			case LEAP_VIRTUAL_TABLE_MODULE:
				filter = "Table"; 
				break;
			case LEAP_REAL_TIME_FEED_MODULE:
				filter = "Table";
				break;
			// When lite content management is enabled together with virtual tables or real-time
			// feeds, every entry is kept regardless of FeedType. Otherwise one filter is used:
			// "Document" when lite content management is enabled, and "Table" in every other case,
			// including when none of the three is enabled.
			case ALL_REGISTER_MODULES:
				if(feedingModule.isLiteContetManagement() && (feedingModule.isVirtualTables() || feedingModule.isRealTimeFeeds())){
					isAllType = true;					
				}else{
					if(feedingModule.isLiteContetManagement()){
						filter = "Document";
					}else{
						filter = "Table";
					}					
				}
				break;
			}
			CommunicationFeedingHubSync communicationFeedingHub = CommunicationFeedingHubSync.getInstance();

			JSONArray JsonFeedList  = communicationFeedingHub.getLCFeedService().retrieveSubscribedFeedsJson(currentAccountCode);

			FeedList feeds  = new FeedList();

			// FeedType is read for each entry even in the all-types case, so an entry without it
			// still fails with JSONException. Feed.fromJson maps the remaining fields.
			for (int i = 0, sizeI = JsonFeedList.length(); i < sizeI; i++) {
				if(!JsonFeedList.isNull(i)){
					String type2 = JsonFeedList.getJSONObject(i).getString("FeedType");
					if(isAllType){
						JSONObject feed =JsonFeedList.getJSONObject(i);
						Feed result = new Feed();
						result.fromJson(feed);
						feeds.add(result);
					}else if(type2.equals(filter)){
						JSONObject feed =JsonFeedList.getJSONObject(i);
						Feed result = new Feed();
						result.fromJson(feed);
						feeds.add(result);
					}
				}
			}

			String subscriberId = pref_session.getString("currentSubscriber", null);
			SubscribedFeedDAO sfd = new SubscribedFeedDAOImpl();
			// removeCanceled receives the freshly fetched list before save writes it, both keyed
			// by subscriber and account. With a single-type filter, that list holds only that
			// type's feeds.
			sfd.removeCanceled(feeds, subscriberId,currentAccountCode);
			sfd.save(feeds, currentAccountCode, subscriberId);

			return feeds;
		}catch(LeapException ex){
			Logger.log( 1, this, "retrieveSubscribedFeedsWithoutCallFlag(moduleType)" + ex.toString());
			throw processException(ex);

		}catch(Exception e){
			LeapException exception = processException(0);
			exception.exception = e;
			Logger.log( 1, this, "retrieveSubscribedFeedsWithoutCallFlag(moduleType)" + e.toString());
			throw processException(exception);
		}
	}

	/**
	 * Removes one subscriber's local subscription to a feed with no server call, login check or
	 * reentry flag. The subscriber id comes from the Feed object, not the session. After
	 * cancelling unobserved tracking and removing the record, it looks up the remaining records
	 * for the feed id. When none are left, it drops the feed's table and removes its status entry.
	 * Any exception is wrapped under code 0.
	 */
	public void poisonPill(Feed feedObject) throws LeapException {

		String feedId = feedObject.getIdFeed();
		try{
			SubscribedFeedDAO sfd = new SubscribedFeedDAOImpl();
			if(feedObject.getType().equals("Table")){
				TableDAO be =  new TableDAOImpl();
				be.processCancelUnobserved(feedId, feedObject.getSubscriberId());
			}else if(feedObject.getType().equals("Document")){
				AssetDAO be = new AssetDAOImpl();
				be.processCancelUnobserved(feedId, feedObject.getSubscriberId());
			}
			sfd.remove(feedId, feedObject.getSubscriberId());
			ArrayList<Feed> feeds = sfd.find(feedId);
			if(feeds != null){
				if(feeds.size() == 0){
					TableDAO be =  new TableDAOImpl();
					be.dropTable(feedId);
					StatusFeedDAO fdi = new StatusFeedDAOImpl();
					// Builds a new StatusFeed holding only idFeed for remove, unlike
					// cancelSubscription, which first loads the stored one.
					StatusFeed feed = new StatusFeed();
					feed.idFeed = feedId;
					fdi.remove(feed);
				}
			}
		}catch(Exception e){
			LeapException exception = processException(0);
			exception.exception = e;
			Logger.log(1, this, exception.toString());
			throw processException(exception);
		}
	}

	/**
	 * Returns the column headers of a subscribed, managed feed whose type is exactly "Table".
	 * Other types fail with 617 and unmanaged feeds with 615.
	 */
	public HeaderVOList getColumns(String feedId) throws LeapException {
		try{
			SharedPreferences pref_session = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",Context.MODE_PRIVATE);
			String strSessionActive = pref_session.getString("isLogged",null);

			boolean isSessionActive = Boolean.parseBoolean(strSessionActive);
			if(isSessionActive == false){
				throw processException(601);
			}


			if(feedId == null || feedId.length() == 0){

				throw processException(609);

			}

			SubscribedFeedDAO sfd = new SubscribedFeedDAOImpl();
			String subscriberId = pref_session.getString("currentSubscriber", null);
			Feed feed = sfd.find(feedId, subscriberId);

			if(feed == null) {
				throw processException(612);
			}

			if(!feed.getType().equals("Table")){
				throw processException(617);
			}
			if(!feed.isManaged()){
				throw processException(615);
			}

			TableDAO tbd = new TableDAOImpl();
			HeaderList headerList = tbd.getColumns(feedId);

			return headerList.toVO();

		}catch(LeapException ex){
			Logger.log( 1, this, "getColumns()" + ex.toString());
			throw processException(ex);
		}catch(Exception e){
			LeapException exception = processException(0);
			Logger.log( 1, this, exception.toString());
			throw processException(exception);
		}
	}


	/**
	 * Validates a caller-built query against the feed's table before running it. The table name is
	 * the feed id. The feed must be stored for the subscriber, not of type "Document" (any other
	 * type passes), managed, and backed by an existing table. Every named column must exist, and
	 * each sort item must be a known column followed by ASC or DESC.
	 */
	public TableVO queryTable(String table_columns , String table_name ,String table_where , String sorting_criteria  ) throws LeapException{


		try {

			SharedPreferences pref_session = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",Context.MODE_PRIVATE);
			String strSessionActive = pref_session.getString("isLogged",null);

			boolean isSessionActive = Boolean.parseBoolean(strSessionActive);
			if(isSessionActive == false){
				throw processException(601);
			}

			if(table_name == null || table_name.length() == 0){
				throw processException(609);
			}

			SubscribedFeedDAO sfd = new SubscribedFeedDAOImpl();

			String subscriberId = pref_session.getString("currentSubscriber", null);

			Feed feed = sfd.find(table_name,subscriberId);

			if(feed == null) {
				throw processException(612);
			}

			if(feed.getType().equals("Document")){
				throw processException(617);
			}

			if(!feed.isManaged()){
				throw processException(615);
			}

			TableDAO tbd = new TableDAOImpl();
			boolean existsTable = tbd.existFeed(table_name);
			if(existsTable == false){
				throw processException(612);
			}

			// Splits the column list on commas; getColumnsInfo returns information for these
			// names. An empty result is reported as 612, the same code as a missing feed.
			Vector<String> tableColumns = StringUtil.splitToVector(table_columns , ',');
			HashTableFeed cols = tbd.getColumnsInfo(table_name,tableColumns);

			if(0 == cols.size()){
				throw processException(612);
			}

			// Strips one matching pair of double or single quotes, then accepts the column if the
			// map knows it quoted either way or bare. Example: 'price' becomes price and passes
			// when "price" is a key. Blank items and "*" are not checked.
			for(int j = 0; j < tableColumns.size(); j++){
				String columnTemp = tableColumns.elementAt(j); 

				if (columnTemp.length() > 1 &&((columnTemp.charAt(0) == '"'
						&& columnTemp.charAt(columnTemp.length()-1) == '"') ||
						(columnTemp.charAt(0) == '\''
						&& columnTemp.charAt(columnTemp.length()-1) == '\'')
						)){
					columnTemp = columnTemp.substring(1, columnTemp.length() - 1);
				}

				if(!columnTemp.trim().equals("") && !columnTemp.trim().equals("*")){
					if( null == cols.get("\""+columnTemp+"\"")&&
							null == cols.get("'"+columnTemp+"'") &&
							null == cols.get(columnTemp)){
						throw processException(618);
					}
				}
			}

			// Each comma-separated sort item is parsed into a column and a direction. Example:
			// "\"name\" desc" yields column name with ordering desc and passes. "price" alone
			// leaves ordering empty and fails with 621. "a b c" has three space-separated parts
			// and fails with 619.
			if (sorting_criteria != null && sorting_criteria.length() > 0) {
				Vector<String> orderBy = StringUtil.splitToVector(sorting_criteria, ',');
				for (int i = 0; i < orderBy.size(); i++) {
					String value = orderBy.elementAt(i);
					String[] strings = value.split(" ");
					value = value.trim();
					String column;
					String ordering = "";
					if(value.startsWith("\"")){
						// The search for the closing quote starts at index 1, so ordering_index is
						// below 1 only when it is -1, meaning the opening quote is never closed.
						int ordering_index = value.indexOf("\"", 1);
						if (ordering_index < 1){
							throw processException(619);
						}
						column =value.substring(1, ordering_index);
						if (ordering_index < value.length()) {
							ordering = value.substring(ordering_index + 1).trim();
						}
					}else{
						if(strings.length >= 3){
							throw processException(619);
						}
						int ordering_index = value.indexOf(" ");
						if (ordering_index >= 0) {
							column = value.substring(0, ordering_index);
							if (ordering_index < value.length()) {
								ordering = value.substring(ordering_index + 1).trim();
							}
						} else {
							column = value;
						}
					}
					// Sort columns are looked up by bare name only, without the quoted variants
					// accepted for selected columns.
					if(cols.get(column) == null){
						throw processException(620);
					}
					if (!ordering.equalsIgnoreCase("ASC") && !ordering.equalsIgnoreCase("DESC")) {
						throw processException(621);
					}
				}
			}


			// The DAO receives the caller's original strings, not the quote-stripped forms used
			// for checking.
			TableVO tableVO = tbd.query(subscriberId,table_columns, table_name, table_where, sorting_criteria);

			return tableVO;

		}catch(LeapException ex){
			Logger.log( 1, this, "query()" + ex.toString());
			throw processException(ex);
		}catch(Exception e){
			// Unexpected exceptions here are wrapped under 622, not the 0 used elsewhere.
			LeapException exception = processException(622);
			exception.exception = e;
			Logger.log( 1, this, "query()" + e.toString());
			throw processException(exception);
		}
	}


	/**
	 * Applies the same gates as queryTable up to the managed check, then returns the records the
	 * DAO reports as unobserved for this subscriber.
	 */
	public TableVO getUnobservedTableRecords(String feedId) throws LeapException{


		try {

			SharedPreferences pref_session = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",Context.MODE_PRIVATE);
			String strSessionActive = pref_session.getString("isLogged",null);

			boolean isSessionActive = Boolean.parseBoolean(strSessionActive);
			if(isSessionActive == false){
				throw processException(601);
			}

			if(feedId == null || feedId.length() == 0){
				throw processException(609);
			}

			SubscribedFeedDAO sfd = new SubscribedFeedDAOImpl();

			String subscriberId = pref_session.getString("currentSubscriber", null);
			Feed feed = sfd.find(feedId,subscriberId);

			if(feed == null) {
				throw processException(612);
			}

			if(feed.getType().equals("Document")){
				throw processException(617);
			}

			if(!feed.isManaged()){
				throw processException(615);
			}

			TableDAO tbd = new TableDAOImpl();
			TableVO tableVO = tbd.getUnobservedTableRecords(feedId,subscriberId);
			return tableVO;

		}catch(LeapException ex){
			Logger.log( 1, this, "getUnobservedTableRecords()" + ex.toString());
			throw processException(ex);
		}catch(Exception e){
			LeapException exception = processException(0);
			exception.exception = e;
			Logger.log( 1, this, "getUnobservedTableRecords()" + e.toString());
			throw processException(exception);
		}
	}

	/**
	 * The document readers below share one set of gates: feed id present (609), feed stored for
	 * this subscriber (612), type exactly "Document" (614) and managed (615). This one returns
	 * every asset the DAO holds for the feed and subscriber.
	 */
	public AssetContentVOList getAssets(String feedId) throws LeapException{
		try{

			SharedPreferences pref_session = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",Context.MODE_PRIVATE);
			String strSessionActive = pref_session.getString("isLogged",null);

			boolean isSessionActive = Boolean.parseBoolean(strSessionActive);
			if(isSessionActive == false){
				throw processException(601);
			}

			if(feedId == null || feedId.length() == 0){
				throw processException(609);
			}

			SubscribedFeedDAO sfd = new SubscribedFeedDAOImpl();
			String subscriberId = pref_session.getString("currentSubscriber", null);
			Feed feed = sfd.find(feedId, subscriberId);
			if(feed == null){
				throw processException(612);
			}

			if(!feed.getType().equals("Document")){
				throw processException(614);
			}
			if(!feed.isManaged()){
				throw processException(615);
			}

			AssetDAO assetDAO = new AssetDAOImpl();
			AssetContentVOList assetVOList = assetDAO.getAssets(feedId,subscriberId);
			return assetVOList;

		}catch(LeapException ex){
			Logger.log( 1, this, "getAssets()" + ex.toString());
			throw processException(ex);
		}catch(Exception e){
			LeapException exception = processException(0);
			exception.exception = e;
			Logger.log( 1, this, "getAssets()" + e.toString());
			throw processException(exception);
		}
	}


	/**
	 * Returns the DAO's Cursor as it is, so the caller owns it and must close it. The column,
	 * where and sort strings reach the DAO without the checks queryTable applies.
	 */
	public Cursor queryAssets(String feedId, String assets_columns , String assets_where , String sorting_criteria  ) throws LeapException{
		try{

			SharedPreferences pref_session = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",Context.MODE_PRIVATE);
			String strSessionActive = pref_session.getString("isLogged",null);

			boolean isSessionActive = Boolean.parseBoolean(strSessionActive);
			if(isSessionActive == false){
				throw processException(601);
			}

			if(feedId == null || feedId.length() == 0){
				throw processException(609);
			}

			SubscribedFeedDAO sfd = new SubscribedFeedDAOImpl();

			String subscriberId = pref_session.getString("currentSubscriber", null);
			Feed feed = sfd.find(feedId, subscriberId);
			if(feed == null){
				throw processException(612);
			}

			if(!feed.getType().equals("Document")){
				throw processException(614);
			}

			if(!feed.isManaged()){
				throw processException(615);
			}

			AssetDAO assetDAO = new AssetDAOImpl();
			Cursor assetCursor = assetDAO.query(feedId,subscriberId,assets_columns,assets_where,sorting_criteria);

			return assetCursor;

		}catch(LeapException ex){
			Logger.log( 1, this, "getAssets()" + ex.toString());
			throw processException(ex);
		}catch(Exception e){
			LeapException exception = processException(0);
			exception.exception = e;
			Logger.log( 1, this, "getAssets()" + e.toString());
			throw processException(exception);
		}
	}

	/**
	 * Returns the DAO's asset info list for the feed and subscriber after the shared document
	 * checks.
	 */
	public AssetInfoVOList getAssetsInfo(String feedId) throws LeapException{
		try{

			SharedPreferences pref_session = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",Context.MODE_PRIVATE);
			String strSessionActive = pref_session.getString("isLogged",null);


			boolean isSessionActive = Boolean.parseBoolean(strSessionActive);
			if(isSessionActive == false){
				throw processException(601);
			}

			if(feedId == null || feedId.length() == 0){
				throw processException(609);
			}

			SubscribedFeedDAO sfd = new SubscribedFeedDAOImpl();

			String subscriberId = pref_session.getString("currentSubscriber", null);
			Feed feed = sfd.find(feedId, subscriberId);
			if(feed == null){
				throw processException(612);
			}

			if(!feed.getType().equals("Document")){
				throw processException(614);
			}

			if(!feed.isManaged()){
				throw processException(615);
			}

			AssetDAO assetDAO = new AssetDAOImpl();
			AssetInfoVOList assetInfoVOList = assetDAO.getAssetsInfo(feedId,subscriberId);
			return assetInfoVOList;
		}catch(LeapException ex){
			Logger.log( 1, this, "getAssetsInfo(String feedId) " + ex.toString());
			throw processException(ex);
		}catch(Exception e){
			LeapException exception = processException(0);
			exception.exception = e;
			Logger.log( 1, this, "getAssetsInfo(String feedId) " + exception.toString());
			throw processException(exception);
		}

	}

	/**
	 * Returns one asset's content. assetId is checked only after the feed checks, so an empty
	 * asset id on an unknown feed reports 612, not 616. An asset the DAO does not find gives 631,
	 * and one with a null or empty content path gives 629.
	 */
	public AssetContentVO getAsset(String feedId,String assetId) throws LeapException{
		try{
			SharedPreferences pref_session = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",Context.MODE_PRIVATE);
			String strSessionActive = pref_session.getString("isLogged",null);


			boolean isSessionActive = Boolean.parseBoolean(strSessionActive);
			if(isSessionActive == false){
				throw processException(601);
			}


			if(feedId == null || feedId.length() == 0){
				throw processException(609);
			}

			SubscribedFeedDAO sfd = new SubscribedFeedDAOImpl();

			String subscriberId = pref_session.getString("currentSubscriber", null);
			Feed feed = sfd.find(feedId,subscriberId);
			if(feed == null){
				throw processException(612);
			}

			if(!feed.getType().equals("Document")){
				throw processException(614);
			}

			if(!feed.isManaged()){
				throw processException(615);
			}

			if(assetId == null || assetId.length() == 0){
				throw processException(616);
			}

			AssetDAO assetDAO = new AssetDAOImpl();

			AssetContentVO result = assetDAO.getAsset(feedId,subscriberId,assetId);

			if(result == null){
				throw processException(631);
			}

			if(result.getContentPath() == null || result.getContentPath().length() == 0){
				throw processException(629);
			}

			return result;

		}catch(LeapException ex){
			Logger.log( 1, this, "getAsset(feedId:\"" + feedId + "\", assetId:\"" + assetId + "\"):" + ex.toString());
			throw processException(ex);
		}catch(Exception e){
			LeapException exception = processException(0);
			exception.exception = e;
			Logger.log( 1, this, "getAsset(feedId:\"" + feedId + "\", assetId:\"" + assetId + "\"):" + e.toString());
			throw processException(exception);
		}
	}

	/**
	 * Returns the DAO's unobserved asset content for this subscriber after the shared document
	 * checks.
	 */
	public AssetContentVOList getUnobservedAssetsInfo(String feedId) throws LeapException{
		try{
			SharedPreferences pref_session = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",Context.MODE_PRIVATE);
			String strSessionActive = pref_session.getString("isLogged",null);


			boolean isSessionActive = Boolean.parseBoolean(strSessionActive);
			if(isSessionActive == false){
				throw processException(601);
			}

			if(feedId == null || feedId.length() == 0){
				throw processException(609);
			}

			String subscriberId = pref_session.getString("currentSubscriber", null);

			SubscribedFeedDAO sfd = new SubscribedFeedDAOImpl();

			Feed feed = sfd.find(feedId, subscriberId);
			if(feed == null){
				throw processException(612);
			}

			if(!feed.getType().equals("Document")){
				throw processException(614);
			}

			if(!feed.isManaged()){
				throw processException(615);
			}

			AssetDAO assetDAO = new AssetDAOImpl();
			AssetContentVOList assetInfoVOList = assetDAO.getUnobservedAssetsInfo(feedId,subscriberId);
			return assetInfoVOList;
		}catch(LeapException ex){
			Logger.log( 1, this, "getUnobservedAssetsInfo():" + ex.toString());
			throw processException(ex);
		}catch(Exception e){
			LeapException exception = processException(0);
			exception.exception = e;
			Logger.log( 1, this, "getUnobservedAssetsInfo():" + exception.toString());
			throw processException(exception);
		}
	}

	/**
	 * Same gates as the readers above, returning the unobserved assets as an AssetVOList.
	 */
	public AssetVOList getUnobservedAssents(String feedId) throws LeapException {
		try{

			SharedPreferences pref_session = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",Context.MODE_PRIVATE);
			String strSessionActive = pref_session.getString("isLogged",null);


			boolean isSessionActive = Boolean.parseBoolean(strSessionActive);
			if(isSessionActive == false){
				throw processException(601);
			}

			if(feedId == null || feedId.length() == 0){
				throw processException(609);
			}

			SubscribedFeedDAO sfd = new SubscribedFeedDAOImpl();

			String subscriberId = pref_session.getString("currentSubscriber", null);
			Feed feed = sfd.find(feedId, subscriberId);

			if(feed == null){
				throw processException(612);
			}

			if(!feed.getType().equals("Document")){
				throw processException(614);
			}

			if(!feed.isManaged()){
				throw processException(615);
			}

			AssetDAO assetDAO = new AssetDAOImpl();
			AssetVOList assetVOList = assetDAO.getUnobservedAssets(feedId,subscriberId);
			return assetVOList;
		}catch(LeapException ex){			
			Logger.log( 1, this, ex.toString());
			throw processException(ex);
		}catch(Exception e){
			LeapException exception = processException(0);
			exception.exception = e;
			Logger.log( 1, this, exception.toString());
			throw processException(exception);
		}
	}



	/**
	 * Fetches the last entries of a subscribed table feed directly from the server. Its reentry
	 * flag is separate from downloadFlag, although both report 630. The feed must be among the
	 * server's subscribed feeds for the account, matched by exact id, and be of type "Table". The
	 * start version is the feed's version minus quantity. Example: version "120" with quantity 20
	 * requests 20 entries from "100". A version that is not an int surfaces as code 0.
	 */
	public FeedEntryVOList retrieveLastEntries(String feedId,int quantity,int type) throws LeapException{


		//verifying if the method already came
		if(retrieveLastEntriesFlag){
			throw processException(630);
		}
		retrieveLastEntriesFlag = true;
		try{

			FeedEntryVOList feedEntryVOList = null;

			// The id is checked before login here, so an empty id fails with 609 even for a
			// logged-out caller.
			if(feedId == null || feedId.length() == 0){
				throw processException(609);
			}

			ProfileService profileService = MobileLibraryFactory.getInstance().getProfileService(); 
			boolean isLogged = profileService.isLogged(); 
			if(!isLogged){
				throw processException(601);
			}

			if(!DeviceConnection.networkReachable()){
				throw processException(602);  
			}

			AccountHandlingService accountService = MobileLibraryFactory.getInstance().getAccountHandlingService(); 
			String currentAccountCode = accountService.getCurrentAccount();

			CommunicationFeedingHubSync communicationFeedingHub = CommunicationFeedingHubSync.getInstance();

			LCFeedVOList response  = communicationFeedingHub.getLCFeedService().retrieveSubscribedFeeds(currentAccountCode);

			LCFeedVO subscribedFeed = null;

			// subscribedFeed is cleared after each mismatch, so it is null when no server feed has
			// this id.
			for (int i = 0, sizeI = response.size(); i < sizeI; i++) {
				subscribedFeed = response.get(i);
				if (subscribedFeed.id.equals(feedId)) {
					break;
				}
				subscribedFeed = null;
			}

			if (subscribedFeed == null) {
				throw processException(612);
			}

			if(!subscribedFeed.feedType.equals("Table")){
				throw processException(617);
			}

			int tempInitial = Integer.parseInt(subscribedFeed.version);
			int tempFinal = tempInitial - quantity;
			String initial = Integer.toString(tempFinal);

			LCFeedUpdateVO updates = communicationFeedingHub.getLCFeedService().retrieveFeedUpdatesBatched(feedId,initial,quantity);

			// Converts the batched server entries into entities, then into the VO list returned to
			// the caller.
			FeedEntryList entries = new FeedEntryList();
			entries.fromLCVO(updates.entries);
			feedEntryVOList = entries.toVO();
			return feedEntryVOList;


		}catch(LeapException ex){
			Logger.log( 1, this, ex.toString());
			throw processException(ex);
		}catch(Exception ex){
			LeapException exception = processException(0);
			exception.exception = ex;
			Logger.log( 1, this, exception.toString());
			throw processException(exception);
		}finally{
			retrieveLastEntriesFlag = false;
		}
	}

	/**
	 * Adds the listener only when no equal one is already registered. Registration order is the
	 * order in which events are delivered.
	 */
	public void registerListener(FeedListenerDelegate feedListener) {
		if(!feedListeners.contains(feedListener)){
			feedListeners.add(feedListener);
		}
	}

	/**
	 * Relays a managed feed's change entry, with its feed, to each listener.
	 */
	public void notifyReceiveChange(FeedEntryVO feedEntryVO,FeedVO feedVO) {
		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.get(i);
			try {
				delegate.didReceiveChange(feedEntryVO,feedVO);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}

	/**
	 * Relays a list of row action changes to each listener.
	 */
	public void notifyReceiveRowActionChange(RowActionVOList rowActionsVOList) {
		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.get(i);
			try {
				delegate.didReceiveRowActionChange(rowActionsVOList);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}

	/**
	 * Relays a change entry for an unmanaged feed.
	 */
	public void notifyReceiveUnmanagedChange(FeedEntryVO feedEntryVO, FeedVO feedVO) {

		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.get(i);
			try {
				delegate.didReceiveUnanagedChange(feedEntryVO,feedVO);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}	
	}

	/**
	 * Tells each listener about on-demand content for this feed. subscribeToFeed calls it when the
	 * stored feed is not marked for download.
	 */
	public void notifyReceiveOnDemandContent(FeedVO feedVO) {

		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.get(i);
			try {
				delegate.didReceiveOnDemandContent(feedVO);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}	
	}

	/**
	 * Each listener receives a newly built code 634 exception as the event payload, not as a
	 * thrown error.
	 */
	public void notifyDetectedOnlyWifiContent() {

		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.get(i);
			try {
				delegate.didDetectOnlyWiFiContent(processException(634));// Content over Wifi only
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}	
	}

	/**
	 * Delivers only to listeners whose class name contains the service name tied to the module
	 * type: virtual tables, real-time feeds or lite content management. Any other moduleType value
	 * reaches no listener.
	 */
	public void notifyDetectedOnlyWifiFeed(int moduleType) {

		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.get(i);
			try {				
				if(moduleType == LEAP_VIRTUAL_TABLE_MODULE && delegate.getClass().getName().contains("VirtualTablesServiceImpl")){
					delegate.didDetectOnlyWiFiFeed(processException(635));// Feed over Wifi only
				}
				if(moduleType == LEAP_REAL_TIME_FEED_MODULE && delegate.getClass().getName().contains("RealTimeFServiceImpl")){
					delegate.didDetectOnlyWiFiFeed(processException(635));// Feed over Wifi only
				}
				if(moduleType == LEAP_LITE_CONTENT_MANAGEMENT_MODULE && delegate.getClass().getName().contains("LiteContentMServiceImpl")){
					delegate.didDetectOnlyWiFiFeed(processException(635));// Feed over Wifi only
				}

			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}	
	}

	/**
	 * No-argument form of the clearance event; the overload below also carries the feed id, the
	 * entity id and the new clearance list.
	 */
	public void notifyDetectedClearanceChanges() {

		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.get(i);
			try {
				delegate.notifyDetectedClearanceChanges();
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}		
	}

	public void notifyDetectedClearanceChanges(String feedId, String idOfEntity,ClearanceLevelVOList clearanceLevelVOList) {

		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.get(i);
			try {
				delegate.notifyDetectedClearanceChanges(feedId, idOfEntity,clearanceLevelVOList);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}		
	}

	//--notification of changes 	
	public void notifyProgress(float percent, int expirationMilliseconds, AssetContentVO asset,FeedVO feedVO) {
		// Forwards the percent, expiration time, asset and feed of a download's progress to each
		// listener.
		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.elementAt(i);

			try {
				delegate.didDownloadProgress(percent,expirationMilliseconds,asset,feedVO);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}

		}

	}






	@Deprecated
	public void loadHashToken() throws LeapException {
	}
	@Deprecated
	private void saveToken(String token) throws LeapException {
	}
	/**
	 * Returns null; callers must handle that result.
	 */
	public Hashtable getHashTokens() throws LeapException {
		return null;
	}
	@Deprecated
	public void stopDownloadWithToken(String key) throws LeapException {
	}

	@Deprecated
	public void cancelDownloadWithToken(String key) throws LeapException {
	}

	@Deprecated
	public void stopDownloadAllWithToken() throws LeapException {
	}

	/**
	 * Returns the pending downloads the DAO holds for the current subscriber, after the login
	 * check.
	 */
	public ArrayList<AssetDownload> getPendingAssetsDownload()throws LeapException {
		ArrayList<AssetDownload> assets = null;
		try{
			SharedPreferences pref_session = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",Context.MODE_PRIVATE);

			String strSessionActive = pref_session.getString("isLogged",null);
			boolean isSessionActive = Boolean.parseBoolean(strSessionActive);
			if(isSessionActive == false){
				throw processException(601);
			}


			String   subscriberId = pref_session.getString("currentSubscriber", null);

			AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
			assets = assetDownloadDAO.getPendingDownload(subscriberId);			

		}catch (LeapException e) {
			Logger.log(1, this, e.toString());
			throw processException(e);
		}catch (Exception e) {
			LeapException exception = processException(0);
			exception.exception = e;
			Logger.log(1, this, exception.toString());
			throw processException(exception);
		} 
		return assets;
	}

	/**
	 * Lists the subscriber's pending on-demand downloads as "feedName/assetId" strings; feed
	 * "Manuals" with asset "a1" gives "Manuals/a1". A DAO failure while loading is printed, not
	 * thrown. If the list itself fails, the result is empty, and a failed feed lookup leaves that
	 * slot null. When any pending asset is Wi-Fi-only and Wi-Fi is not reachable, listeners are
	 * told before the list is returned.
	 */
	public String[] getPendingOnDemandDownloads() throws LeapException {
		Context context = MobileLibraryFactory.getInstance().getContext();
		SharedPreferences pref_session = context.getSharedPreferences("Session",Context.MODE_PRIVATE);
		String strSessionActive = pref_session.getString("isLogged",null);
		boolean isSessionActive = Boolean.parseBoolean(strSessionActive);
		if(isSessionActive == false){
			throw processException(601);
		}
		AssetDownloadDAO  assetDownloadDAO =  new AssetDownloadDAOImpl();

		SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();

		String subscriberId = pref_session.getString("currentSubscriber", null);

		ArrayList<AssetDownload> listDownload = new ArrayList<AssetDownload>();

		boolean isWifiOnly = false;
		try {

			listDownload = assetDownloadDAO.getPendingOnDemandDownload(subscriberId);
			isWifiOnly = assetDownloadDAO.isThereAnyOnlyWifiAsset(subscriberId);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		String []loadListResult = new String [listDownload.size()];
		for(int i=0;i<listDownload.size();i++){
			try{
				AssetDownload e = listDownload.get(i);
				Feed feed = subscribedFeedDAO.find(e.feedId, subscriberId);
				loadListResult[i] = feed.getName()+"/"+e.assetId;

			}catch(DataAccessException dae){
				Logger.log(1,this,dae.toString());
				dae.printStackTrace();
			}
		}
		if(isWifiOnly){
			if(!DeviceConnection.networkWifiReachable()){
				notifyDetectedOnlyWifiContent();
			}
		}

		return loadListResult;


	}

	/**
	 * Returns asset ids for one feed: pending on-demand downloads first, then the feed's on-demand
	 * assets. Example: 2 downloads and 3 assets give a 5-slot array, with slots 0-1 from the
	 * downloads and slots 2-4 from assets 0-2. The Wi-Fi-only check here covers all of the
	 * subscriber's assets, not just this feed's.
	 */
	public String[] getPendingOnDemandDownloads(String feedId) throws LeapException {
		Context context = MobileLibraryFactory.getInstance().getContext();
		SharedPreferences pref_session = context.getSharedPreferences("Session",Context.MODE_PRIVATE);
		String strSessionActive = pref_session.getString("isLogged",null);
		boolean isSessionActive = Boolean.parseBoolean(strSessionActive);
		if(isSessionActive == false){
			throw processException(601);
		}
		AssetDownloadDAO  assetDownloadDAO =  new AssetDownloadDAOImpl();
		AssetDAO  assetDAO =  new AssetDAOImpl();
		List<AssetDownload>  listDownload = new ArrayList<AssetDownload>();

		AssetVOList assetVOList = new AssetVOList();

		boolean isWifiOnly = false;
		String subscriberId = pref_session.getString("currentSubscriber", null);
		try {

			listDownload = assetDownloadDAO.getPendingOnDemandDownload(subscriberId,feedId);
			assetVOList = assetDAO.getOnDemandAssets(feedId, subscriberId);
			isWifiOnly = assetDownloadDAO.isThereAnyOnlyWifiAsset(subscriberId);
		} catch (DataAccessException e) {
			Logger.log(1,this,e.toString());
			e.printStackTrace();
		}

		String []loadListResult = new String [listDownload.size()+assetVOList.size()];
		for(int i=0;i<listDownload.size();i++){
			AssetDownload e = listDownload.get(i);
			loadListResult[i] = e.assetId;
		}
		for(int i=listDownload.size();i<listDownload.size()+assetVOList.size();i++){
			// Indexes the asset list relative to where the download entries end; each element is
			// cast to Asset to read assetId.
			Asset e = (Asset) assetVOList.get(i - listDownload.size());
			loadListResult[i] = e.assetId ;
		}
		if(isWifiOnly){
			if(!DeviceConnection.networkWifiReachable()){
				notifyDetectedOnlyWifiContent();
			}
		}

		return loadListResult;

	}



	/**
	 * Switches downloading of one asset on or off in the download table and then in the asset
	 * table. It fails with 631 only when neither table knows the asset. An asset found in just one
	 * of them still goes through both update calls.
	 */
	private void enableDownload(String assetId, String feedId,boolean downloadEnabled) throws LeapException {
		if(downloadFlag){
			throw processException(630);
		}

		downloadFlag = true;
		try{

			SharedPreferences pref_session = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",Context.MODE_PRIVATE);
			String  subscriberId = pref_session.getString("currentSubscriber", null);

			//check if exists in downloadable//
			AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();

			AssetDownload assetDownloadList = assetDownloadDAO.getAssetDownload(feedId, assetId, subscriberId);

			AssetDAO assetDAO = new AssetDAOImpl();

			AssetContentVO assetVO = assetDAO.getAsset(feedId, subscriberId, assetId);

			if(assetVO == null && assetDownloadList == null){
				throw processException(631);
			}

			assetDownloadDAO.setDownloadAsset(feedId, assetId, subscriberId, downloadEnabled);

			assetDAO.setDownloadAsset(feedId, assetId, subscriberId, downloadEnabled);

		}catch(LeapException ex){
			Logger.log(1,this,ex.toString());
			throw processException(ex);
		}catch(Exception e){
			LeapException exception = processException(0);
			exception.exception = e;
			Logger.log(1,this,exception.toString());
			throw processException(exception);
		}finally{
			downloadFlag = false;
		}
	}

	public void notifyReceiveSnapshot(FeedVO feedId) {
		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.elementAt(i);
			try {
				delegate.didReceiveSnapshot(feedId);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}	
	}

	/**
	 * Marks a subscribed feed downloadable or not for the current subscriber. When enabling, it
	 * queues the feed together with DkDownloadManager's priority feeds. A module of "Document"
	 * requires a Document feed (614), and "Table" requires a Table feed (617); other module values
	 * skip the type check. The session and id checks run outside the try, so their exceptions are
	 * not logged here.
	 */
	public void downloadOnDemandFeed(String feedId, boolean download,String module) throws LeapException {
		Context context = MobileLibraryFactory.getInstance().getContext();
		SharedPreferences pref_session = context.getSharedPreferences("Session",Context.MODE_PRIVATE);
		String strSessionActive = pref_session.getString("isLogged",null);
		boolean isSessionActive = Boolean.parseBoolean(strSessionActive);
		if(isSessionActive == false){
			throw processException(601);
		}
		if(feedId == null || feedId.length() == 0){
			throw processException(609);
		}

		String subscriberId = pref_session.getString("currentSubscriber", null);


		try{
			SubscribedFeedDAOImpl sf = new SubscribedFeedDAOImpl();
			Feed feed = sf.find(feedId,subscriberId);
			if(feed== null){
				throw processException(612);

			} else if (!feed.getType().equals("Document") && module.equals("Document")){
				throw processException(614);
			}
			else if (!feed.getType().equals("Table")&&module.equals("Table")){
				throw processException(617);
			}


			sf.setDownloable(feedId, subscriberId, download);
			// When enabling a Wi-Fi-only feed without Wi-Fi, listeners are notified instead of the
			// feed being queued; the downloadable flag set above stays stored.
			if(download && feed.isOnlyWifi() && !DeviceConnection.networkWifiReachable())

				notifyDetectedOnlyWifiFeed(-1); //only wifi feed detected  but device is not in Wifi

			else if(download){
				UpdateFeedManager  tq = UpdateFeedManager.getInstance();
				try {
					DkDownloadManager		 dkdm =  DkDownloadManager.getInstance();
					List<String> lista = dkdm.getPriorityFeeds();
					tq.addToPendingFeeds(feed,lista);
				} catch (Exception e) {
					Logger.log(1, this, e.toString());
				}
			}

		}catch(DataAccessException dae){
			LeapException exception = processException(0);
			exception.exception = dae;
			Logger.log(1,this,exception.toString());
			throw processException(exception);
		}



	}

	/**
	 * Switches on-demand download for the listed assets of one feed, then resumes
	 * DkDownloadManager on a new thread so the caller does not wait. Assets are updated one at a
	 * time. When one fails, those before it stay changed and the resume thread is not started. An
	 * empty array changes nothing but still resumes the manager.
	 */
	public void downloadOnDemandAsset(String feedId, String[] assetId, boolean download,String module) throws LeapException {
		Context context = MobileLibraryFactory.getInstance().getContext();
		SharedPreferences pref_session = context.getSharedPreferences("Session",Context.MODE_PRIVATE);
		String strSessionActive = pref_session.getString("isLogged",null);

		boolean isSessionActive = Boolean.parseBoolean(strSessionActive);
		if(isSessionActive == false){
			throw processException(601);
		}
		if(feedId == null || feedId.length() == 0){
			throw processException(609);
		}


		boolean isThereAnyOnlyWifiAsset = false;

		try{  
			SubscribedFeedDAOImpl sf = new SubscribedFeedDAOImpl();
			String subscriberId = pref_session.getString("currentSubscriber", null);
			Feed feed = sf.find(feedId,subscriberId);
			if(feed == null){
				throw processException(612);
			}else if(!feed.getType().equals("Document") && module.equals("Document")){
				throw processException(614);
			}else if(!feed.getType().equals("Table") && module.equals("Table")){
				throw processException(617);
			}


			// Only a one-element array holding "" is rejected; empty strings inside a longer array
			// still go on to enableDownload.
			if (assetId.length == 1 && assetId[0].equals("")){
				throw processException(616); 
			}
			for (int i = 0; i < assetId.length; i++) {
				enableDownload(assetId[i], feedId, download);	
			}
			AssetDownloadDAO  assetDownloadDAO =  new AssetDownloadDAOImpl();
			// Unlike the list methods, this Wi-Fi-only check is limited to this feed's assets.
			isThereAnyOnlyWifiAsset = assetDownloadDAO.isThereAnyOnlyWifiAsset(subscriberId,feedId); 

		}catch(DataAccessException dae){
			LeapException exception = processException(0);
			exception.exception = dae;
			Logger.log(1,this,exception.toString());
			throw processException(exception);
		}

		if(isThereAnyOnlyWifiAsset){
			if(!DeviceConnection.networkWifiReachable()){
				notifyDetectedOnlyWifiContent();
			}
		}
		new Thread("DownloadManagerResume") {
			//This code is run in a new thread.
			public void run() {
				DkDownloadManager dkdm = DkDownloadManager.getInstance();
				dkdm.resume();
			}
		}.start();
	}

	/**
	 * Switches every pending on-demand download of the subscriber on or off. It also stores the
	 * choice as "true" or "false" under autoAcceptOnDemand, which
	 * onDemandAssetsAceptedAutomatically reads later. commit writes the preference synchronously
	 * before any download is updated, so the stored choice stays even if an update then fails. Any
	 * failure is wrapped under code 0.
	 */
	public void downloadAllOnDemand(boolean download) throws LeapException{
		Context context = MobileLibraryFactory.getInstance().getContext();
		SharedPreferences pref_session = context.getSharedPreferences("Session",Context.MODE_PRIVATE);
		String strSessionActive = pref_session.getString("isLogged",null);

		boolean isSessionActive = Boolean.parseBoolean(strSessionActive);
		if(isSessionActive == false){
			throw processException(601);
		}
		AssetDownloadDAO  assetDownloadDAO =  new AssetDownloadDAOImpl();
		ArrayList<AssetDownload> assetID = new ArrayList<AssetDownload>(0);


		try {
			SharedPreferences.Editor editor = pref_session.edit();
			editor.putString("autoAcceptOnDemand", ""+download);
			editor.commit();
			String 	subscriberId = pref_session.getString("currentSubscriber", null);

			assetID = assetDownloadDAO.getPendingOnDemandDownload(subscriberId);


			for (AssetDownload assetDownload : assetID) {
				enableDownload(assetDownload.assetId, assetDownload.feedId,download);
			}

			// Resumes the download manager only after every pending download has been switched.
			new Thread("DownloadManagerResume") {
				//This code is run in a new thread.
				public void run() {
					DkDownloadManager dkdm = DkDownloadManager.getInstance();
					dkdm.resume();
				}
			}.start();
		} catch (Exception e) {
			LeapException exception = processException(0);
			exception.exception = e;
			Logger.log(1,this,exception.toString());
			throw processException(exception);
		}
	}



	/**
	 * Relays a download error, with its entry and feed, to each listener.
	 */
	public void notifyDownloadError(LeapException lex,FeedEntryVO entry,FeedVO feedVO) {
		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.elementAt(i);
			try {
				delegate.notifyDownloaError(lex, entry,feedVO);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}	
	}

	/**
	 * Relays a cancelled asset download to each listener.
	 */
	public void notifyCancelDownload(AssetContentVO assetContentVO, FeedVO feedVO) {
		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.elementAt(i);
			try {
				delegate.notifyCancelDownload(assetContentVO, feedVO);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}

	/**
	 * Boolean.parseBoolean makes a missing value false, so auto-accept stays off until
	 * downloadAllOnDemand stores "true".
	 */
	public boolean onDemandAssetsAceptedAutomatically() throws LeapException {
		SharedPreferences pref_session = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",Context.MODE_PRIVATE);
		String autoAccept = pref_session.getString("autoAcceptOnDemand", null);
		boolean result = Boolean.parseBoolean(autoAccept);
		return result;
	}

	/**
	 * Relays the clean event for one virtual table id.
	 */
	public void notifyVTClean(String idTable) {
		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.elementAt(i);
			try {
				delegate.notifyVTClean(idTable);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}

	public void notifyDownloadSize(int from, int to) {
		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.elementAt(i);
			try {
				delegate.notifyDownloadSize(from, to);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}

	/**
	 * Relays a detected conciliation entry with its feed.
	 */
	public void notifyConciliation(FeedEntryVO feedEntryVO,FeedVO feedVO){
		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.elementAt(i);
			try {
				delegate.notifyConciliationDetected(feedEntryVO, feedVO);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}

	public void notifyReconcileFinished(){
		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.elementAt(i);
			try {
				delegate.notifyReconcileFinished();
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}

	public void notifyReconcileStarted(){
		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.elementAt(i);
			try {
				delegate.notifyReconcileStarted();
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}

	public boolean confirmConciliationDownload(AssetContentVO assetVO,FeedVO feedVO){
		boolean resultOfSubscribed = true;
		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.elementAt(i);
			try {
				if (!resultOfSubscribed) {
					if (!delegate.confirmConciliationDownload(assetVO, feedVO)) {
						resultOfSubscribed = false;
					} else {
						resultOfSubscribed = true;
					}
				}
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}

		return resultOfSubscribed;
	}

	/**
	 * Resets failed pending downloads: each gets failedCount 0 and downloable true and is saved
	 * individually, so an error partway through leaves the earlier ones already reset. There is no
	 * session check here.
	 */
	public void resetIgnoredDownloads() throws DataAccessException{
		SharedPreferences pref_session = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session",Context.MODE_PRIVATE);
		String 	subscriberId = pref_session.getString("currentSubscriber", null);
		AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
		ArrayList<AssetDownload> assets = assetDownloadDAO.getPendingFailedDownload(subscriberId);
		for (AssetDownload assetDownload : assets) {
			assetDownload.failedCount = 0;
			assetDownload.downloable = true;
			assetDownloadDAO.save(assetDownload);
		}
	}

	/**
	 * The flag is assigned on the new thread, so right after this method returns, isPausedDownload
	 * may still hold its old value. The same thread then passes the value to DkDownloadManager.
	 */
	public void pauseDownloads() throws DataAccessException {
		//To stop download from Asset Progress
		new Thread("DownloadManagerResume") {
			//This code is run in a new thread.
			public void run() {
				isPausedDownload = true;
				DkDownloadManager dkdm = DkDownloadManager.getInstance();
				dkdm.setPauseAllDownload(isPausedDownload); 
			}
		}.start();
	}

	/**
	 * Mirror of pauseDownloads: it clears the flag and passes it to DkDownloadManager on a new
	 * thread.
	 */
	public void resumeDownloads() throws DataAccessException {
		//To resume download from Asset Progress
		new Thread("DownloadManagerResume") {
			//This code is run in a new thread.
			public void run() {
				isPausedDownload = false;
				DkDownloadManager dkdm = DkDownloadManager.getInstance();
				dkdm.setPauseAllDownload(isPausedDownload);
			}
		}.start();
	}

	/**
	 * Synchronization lifecycle events. subscribeToFeed sends them in this order: started with
	 * counts, feeds available for sync, the feed's started and finished events, then
	 * synchronization finished.
	 */
	public void feedingSynchronizationStartedNotification(int feedsNumber, int feedsToReconcile){
		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.elementAt(i);
			try {
				delegate.notifyFeedingSynchronizationStarted(feedsNumber, feedsToReconcile);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}

	public void feedingFeedSyncStartedNotification(String feedId, boolean isReconcile){
		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.elementAt(i);
			try {
				delegate.notifyFeedingFeedSyncStarted(feedId, isReconcile);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}

	/**
	 * error is null on success; subscribeToFeed passes a code 0 LeapException when queueing fails.
	 */
	public void feedingFeedSyncFinishedNotification(String feedId, boolean isReconcile, LeapException error){
		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.elementAt(i);
			try {
				delegate.notifyFeedingFeedSyncFinished(feedId, isReconcile, error);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}

	public void feedingFeedsAvailableForSyncNotification(int feedToAhere){
		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.elementAt(i);
			try {
				delegate.notifyFeedingFeedsAvailableForSync(feedToAhere);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}

	public void feedingSynchronizationFinishedNotification(){
		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.elementAt(i);
			try {
				delegate.notifyFeedingSynchronizationFinish();
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}

	/**
	 * Relays a feed status update to each listener.
	 */
	public void notifyReceiveFeedUpdate(StatusFeed statusFeed) {
		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.elementAt(i);
			try {
				delegate.notifyReceiveFeedUpdate(statusFeed);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}

	/**
	 * Relays the end of a synchronization that left the given number of feeds pending.
	 */
	public void feedingSynchronizationFinishedWithPendingNotification(int pendingFeedsNumber){
		for (int i = 0, sizeI = feedListeners.size(); i < sizeI; i++) {
			FeedListenerDelegate delegate = feedListeners.elementAt(i);
			try {
				delegate.feedingSynchronizationFinishedWithPendingNotification(pendingFeedsNumber);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}
}
