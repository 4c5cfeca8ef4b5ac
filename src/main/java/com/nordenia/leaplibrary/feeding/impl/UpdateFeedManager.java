/*
 * Synchronizes subscribed feeds incrementally with the remote feed service. Callers queue feeds
 * with addToPendingFeeds, and each update() call takes the head feed and runs synchronize, which
 * wraps update(feedId); that picks a batch size and calls processFeedUpdateBatched. The batch loop
 * fetches entries after the saved sequence number, applies them through the DAOs and
 * DkDownloadManager, saves progress, and raises notifications through FeedServiceSync. Document
 * feeds are collapsed per asset before being applied, while other feeds are applied entry by
 * entry. The singleton shares the pending list, the per-sync asset queue, the cached clearance
 * list and the pause flag across these calls.
 */
package com.nordenia.leaplibrary.feeding.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowActionVOList;
import com.nordenia.leaplibrary.feeding.communication.CommunicationFeedingHubSync;
import com.nordenia.leaplibrary.feeding.communication.LCFeedServiceSync;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetVisibilityDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetVisibilityDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.TableDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.TableDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetContent;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedEntry;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.impl.AccountHandlingServiceImpl;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.ServiceBase;
import com.nordenia.leaplibrary.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFeedManager extends ServiceBase 
{
	/**
	 * Tag for the Log.d progress and timing lines written during batched syncs.
	 */
	private String TAG = "UpdateFeedManager";
	
	/**
	 * Created lazily by getInstance on first use.
	 */
	private static UpdateFeedManager instance;

	/**
	 * Clearances of the current account, reloaded at the start of every batched sync and loaded
	 * lazily by process(FeedEntry) only if still null, so a single-entry call reuses the list from
	 * the last sync.
	 */
	private ClearanceLevelVOList clearanceLevelVOList = null;
	
	/**
	 * Feeds waiting to be synchronized, head first; update() removes index 0, and pause() empties
	 * it.
	 */
	private List<Feed> pendingFeeds = new ArrayList<Feed>() 
	{
		private static final long serialVersionUID = 1835035583808337912L;
		
		// Joins feed names with a trailing comma, e.g. feeds A and B print as "A,B,".
		@Override
		public String toString()
		{
			String result = "";
			
			for (Feed type : this)
			{
				result += type.getName()+",";
			}
			
			return result;
		}
	};
	
	/**
	 * Per-asset entries for the Document sync in progress, keyed by feedId concatenated with
	 * assetId; cleared at the start of each Document sync and filled while batches are read.
	 */
	private Map<String, FeedEntry> queue = new HashMap<String, FeedEntry>();
	/**
	 * Checked after each fetched batch; once true, the fetch loop stops and the end-of-sync
	 * conciliation and notifications are skipped.
	 */
	private boolean pause = false;
	
	/**
	 * Private so instances come only from getInstance; the feeding string resources are handed to
	 * ServiceBase.
	 */
	private UpdateFeedManager()
	{
		super(LocalizedStringFeeding.getInstance());
	}
	
	/**
	 * Appends the feed, then rebuilds the list so that feeds named in priorityFeeds come first, in
	 * priority order, and all other feeds keep their previous order. A name takes the first
	 * matching feed not yet placed; "*TABLE*" pulls every Table feed and "*ASSET*" every Document
	 * feed. Example: pending [A(Table), B(Document)], adding C(Table) with priorities ["*ASSET*",
	 * "C"] gives [B, C, A]. A feed equal to one already pending ends up in the list once.
	 */
	public void addToPendingFeeds(Feed feed, List<String> priorityFeeds)
	{
		List<Feed> originalList = new ArrayList<Feed>(pendingFeeds);
		originalList.add(feed);
		
		// Cleared only after the copy above, because the rebuilt order is read from originalList.
		pendingFeeds.clear();
		
		// A null priority list just leaves the appended order unchanged.
		if (priorityFeeds == null) {
			priorityFeeds = new ArrayList<String>();
		}
		
		int size = priorityFeeds.size();
		for (int i = 0; i < size; i++) {
			String pFeedName = priorityFeeds.get(i);
			
			// PRIORIZACION DE FEED
			int sizej = originalList.size();
			for (int j = 0; j < sizej; j++) {
				Feed originalFeed = originalList.get(j);
				
				if (originalFeed.getName().equals(pFeedName) && !pendingFeeds.contains(originalFeed)) {
					pendingFeeds.add(originalFeed);
					break;
				}
				else if ((pFeedName.equals("*TABLE*") && originalFeed.getType().equals("Table")) || 
						 (pFeedName.equals("*ASSET*") && originalFeed.getType().equals("Document"))) {
					if (!pendingFeeds.contains(originalFeed)) {
						pendingFeeds.add(originalFeed);
					}					
				}
			}
		}
		
		// Feeds not matched by any priority keep their relative order behind the prioritized ones.
		for (Feed originalFeed : originalList) {
			if (!pendingFeeds.contains(originalFeed)) {
				pendingFeeds.add(originalFeed);
			}
		}
	}
	
	/**
	 * Brackets the update with start and stop signals to the sync listeners and the download
	 * manager. Any exception from update is wrapped in a LeapException and passed to the finish
	 * notification instead of being thrown, so the stop and finish calls run whether or not the
	 * update succeeds.
	 */
	public void synchronize(String feedId) 
	{
		FeedServiceSync feedingService = FeedServiceSync.getInstance();
		feedingService.feedingFeedSyncStartedNotification(feedId, false);

		DkDownloadManager downloadManager = DkDownloadManager.getInstance();
		downloadManager.notityStartUpdateFeed(feedId);
		
		LeapException lex = null;
		try {
			update(feedId);
		}
		catch (Exception e) {
			lex = new LeapException(0, "LeapFeedingModule", e);
		}
		
		downloadManager.notityStopUpdateFeed(feedId);
		
		feedingService.feedingFeedSyncFinishedNotification(feedId, false, lex);
	}
	
	/**
	 * Stops the current sync after the batch being fetched and drops every queued feed; resume
	 * only clears the flag, so the dropped feeds must be queued again.
	 */
	public void pause()
	{
		pause = true;
		
		synchronized (pendingFeeds) {
			pendingFeeds.clear();
		}
	}
	
	public void resume()
	{
		pause = false;
	}
	
	/**
	 * Synchronizes at most one feed per call, taking it from the head of the list. Returns true
	 * exactly when a feed was waiting, even if its sync failed, since synchronize reports failures
	 * through notifications instead.
	 */
	public boolean update() 
	{
		boolean result = false;
		boolean empty;
		
		synchronized (pendingFeeds) {
			empty=pendingFeeds.isEmpty();
		}
		
		if (!empty) {
			Feed feed = null;
			
	        synchronized (pendingFeeds) {
	        	feed = pendingFeeds.remove(0);
	        }
	        if (feed != null) {
	            synchronize(feed.getIdFeed());
	        }
		}
		
		return !empty ? true : result;
	}
	
	/**
	 * Lazily creates the single instance; later calls return the same object.
	 */
	public static UpdateFeedManager getInstance() 
	{		
		if (instance == null) {
			instance = new UpdateFeedManager();
		}
			
		return instance;
	}
	
	/**
	 * Decides whether the current subscriber may see a Document entry; every non-Document entry
	 * yields false. An asset with neither ACL nor clearances is open to all. Otherwise access is
	 * granted if any ACL element equals the GUID built from the account code and subscriber id, or
	 * if the clearances match one of the account's clearance levels. As side effects the entry
	 * receives its ACL and clearances joined with ";".
	 */
	private boolean feedEntryHasValidACLOrClearances(FeedEntry feedEntry, ClearanceLevelVOList clearanceLevelVOList)
	{
		if (feedEntry.getFeedType().equals("Document")) {
			AssetContent asset = feedEntry.getAssetContent();
			String accountCode = "";	
			
			// If the account lookup fails, the error is logged and the empty account code is used
			// for the GUID below.
			try {
				accountCode = MobileLibraryFactory.getInstance().getAccountHandlingService().getCurrentAccount();
			} catch (LeapException e) {
				Logger.log(1, this, "feedEntryHasValidACLOrClearances(): " + e.getMessage());
				e.printStackTrace();
			}
			
			String[] acl = asset.acl;
			String[] clearances = asset.clearances;
			
			if ((acl!=null && acl.length != 0) || (clearances!=null && clearances.length != 0)) {
				String aclString = "";
				if (acl != null && acl.length != 0) {
					boolean checkACL = false;
					Context context = MobileLibraryFactory.getInstance().getContext();
					SharedPreferences session = context.getSharedPreferences("Session", 0);
	        		
					String subscriberId = session.getString("currentSubscriber", null);
	        		// The GUID is derived from
	        		// "SubscriberAccount:AccountCode<account>:SubscriberId<subscriber>", and ACL
	        		// elements are compared with it as exact strings.
	        		String subscriberAccount = GUID.string2GUID("SubscriberAccount:"+("AccountCode"+accountCode)+":"+("SubscriberId"+subscriberId));
	        		for (int i = 0; i < acl.length; i++) {
	    				String acl_element = acl[i];
	    				aclString += acl_element+";";
	    				if (acl_element.equals(subscriberAccount)) {
	    					checkACL = true;
	    				}
	    			}
	        		feedEntry.setAcl(aclString);
	        		if (checkACL) {
	        			return true;
	        		}
				}
				
				String clearancesString = "";
				// Each clearance has the form realm|ring. For example, "Sales|2" matches a level
				// with realm "sales" and ring 2, because realm is compared without case and ring
				// as text. One clearance without "|" ends the scan and denies access, even if
				// earlier clearances matched.
				if (clearances != null && clearances.length != 0) {
					boolean checkClearances = false;
					for (int i = 0; i < clearances.length; i++) {
	    				String clearance = clearances[i];
		    			int idx = clearance.indexOf("|");
						if (idx > -1) {
							clearancesString += clearance+";";
		    				String real = clearance.substring(0, idx);
		    				String ring = clearance.substring(idx+1, clearance.length());
		    				
		    				for (int j = 0; j < clearanceLevelVOList.size(); j++) {
		    					ClearanceLevelVO clearanceVO = clearanceLevelVOList.get(j);
		    					if (clearanceVO.realm.equalsIgnoreCase(real) && (clearanceVO.ring+"").equalsIgnoreCase(ring)) {
		    						checkClearances = true;
		    					}
		    				}
						}
						else {
							checkClearances = false;
							break;
						}
	    			}
					feedEntry.setClearances(clearancesString);
					if (checkClearances) {
	        			return true;
	        		}
				}				
			}
			else {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Chooses the batch size for the feed and starts the batched sync. Document feeds use
	 * MAX_ENTRIES_UPDATE_ASSET. Other feeds use the configured batch size, else the default batch
	 * size, else MAX_ENTRIES_UPDATE_TABLE. A non-numeric configured value makes Integer.parseInt
	 * throw, which synchronize reports as a failed sync. Notifications are requested only for
	 * unmanaged feeds.
	 */
	public void update(String feedId) throws Exception
	{
		StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
		
		SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
        
        Context context = MobileLibraryFactory.getInstance().getContext();
        SharedPreferences session = context.getSharedPreferences("Session", 0);
        String subscriberId = session.getString("currentSubscriber", null);
		
		StatusFeed statusFeed = statusFeedDAO.find(feedId);
		Feed subscribedFeed = subscribedFeedDAO.find(feedId, subscriberId);
		
		int maxEntriesUpdate = FeedServiceSync.MAX_ENTRIES_UPDATE_TABLE;
		
		if (subscribedFeed.getType().equals("Document")) {
			maxEntriesUpdate = FeedServiceSync.MAX_ENTRIES_UPDATE_ASSET;
			processFeedUpdateBatched(feedId, maxEntriesUpdate, statusFeed, !subscribedFeed.isManaged);
		}
		else {
			FeedingModuleManager feedingModuleManager = FeedingModuleFactory.getInstance();
			if (feedingModuleManager.getFeedsBatchSize() == null)
			{
				if (feedingModuleManager.getFeedsDefaultBatchSize() != null)
				{
					maxEntriesUpdate = Integer.parseInt(feedingModuleManager.getFeedsDefaultBatchSize());
				}
			}else
			{
				maxEntriesUpdate = Integer.parseInt(feedingModuleManager.getFeedsBatchSize());
			}
			
			processFeedUpdateBatched(feedId, maxEntriesUpdate, statusFeed, !subscribedFeed.isManaged);
		}
	}
	
	/**
	 * 2 ... DELETE
	 * 3 ... RENAME
	 */
	private FeedEntry serializedFeedEntry(FeedEntry sourceFE, FeedEntry targetFE, int newAction, int diff) 
	{    		
		// For action 3 the newer entry takes the file identity of the queued entry (remote file
		// and URL, length, id, name, dates, version, checksum), so the result keeps what the
		// queued entry had already brought.
		if (newAction == 3) {
			sourceFE.getAssetContent().remoteFile = targetFE.getAssetContent().remoteFile;
			sourceFE.getAssetContent().remoteUrl = targetFE.getAssetContent().remoteUrl;
			sourceFE.getAssetContent().fileLength = targetFE.getAssetContent().fileLength;
			sourceFE.getAssetContent().assetId = targetFE.getAssetContent().assetId;
			sourceFE.getAssetContent().name = targetFE.getAssetContent().name;
			sourceFE.getAssetContent().creationDate = targetFE.getAssetContent().creationDate;
			sourceFE.getAssetContent().updateAt = targetFE.getAssetContent().updateAt;
			sourceFE.getAssetContent().version = targetFE.getAssetContent().version;
			sourceFE.getAssetContent().checksum = targetFE.getAssetContent().checksum;
		}
		
		// In every case the returned entry carries action diff, which is how a queued action 0
		// survives a following update or rename.
		sourceFE.getAssetContent().action = diff;
		
		return sourceFE;
	}
	
	/**
	 * Runs one full sync of a feed. It first reapplies the account's clearances to stored assets
	 * and downloads; those errors are logged and do not stop the sync. It then fetches batches
	 * from statusFeed.sequenceNumber until the server reports none remaining or pause is set.
	 * Document entries are collapsed per asset and applied after fetching, and other entries are
	 * applied as they arrive. The final step runs only when not paused: conciliation, then
	 * on-demand and Wi-Fi-only content notifications.
	 */
	private void processFeedUpdateBatched(String feedId, int maxEntriesUpdate, StatusFeed statusFeed, boolean notificate) throws Exception
	{		
		LCFeedServiceSync lcFeedService = CommunicationFeedingHubSync.getInstance().getLCFeedService();
		StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
		
		SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
		
		AssetVisibilityDAO assetVisibilityDAO = new AssetVisibilityDAOImpl();
		
		boolean pendingNotifications = false;
		boolean pendingNotificationsOnDemand = false;
		boolean pendingNotificationsOnlyWifi = false;
		
		boolean inACL = false;
        
        Context context = MobileLibraryFactory.getInstance().getContext();
        SharedPreferences session = context.getSharedPreferences("Session", 0);
        String subscriberId = session.getString("currentSubscriber", null);
        
        String accountCode = MobileLibraryFactory.getInstance().getAccountHandlingService().getCurrentAccount();
        
        // Refreshes the shared clearance list so this sync and later single-entry calls see
        // current clearances.
        clearanceLevelVOList = new AccountHandlingServiceImpl().getClearances(accountCode);
        
        /* APLICANDO CAMBIOS DE PERMISO AL FEED */
		AssetDAO assetDAO = new AssetDAOImpl();
		Feed subscribedFeed = new Feed();
		try {
			boolean notifyPermissionsChange = assetDAO.applyPermissions(feedId, subscriberId, clearanceLevelVOList);
			
			subscribedFeed = subscribedFeedDAO.find(feedId, subscriberId);
			
			// Clearance changes on stored assets are announced only for unmanaged feeds; download
			// changes are announced for any feed.
			if (!subscribedFeed.isManaged && notifyPermissionsChange) {
		    	FeedServiceSync.getInstance().notifyDetectedClearanceChanges();
		    }
		    
			AssetDownloadDAO downloadDAO = new AssetDownloadDAOImpl(); 
			if (downloadDAO.applyPermissions(subscriberId, clearanceLevelVOList)) {
				FeedServiceSync.getInstance().notifyDetectedClearanceChanges(feedId, subscriberId, clearanceLevelVOList);
			}
			
		} catch (Exception e) {
			Logger.log(1, this, "processFeedUpdateBatched():" + e.getMessage());
			e.printStackTrace();
		}
		
		boolean remaining;
	
		if (statusFeed.type.equals("Document")) {	
			long initial = System.currentTimeMillis();
			queue.clear();
			
			/* SERIALIZANDO Y PROCESANDO */
			
			do {
			
				// Every request starts from the sequence reached so far, so each batch continues
				// where the previous one ended.
				JSONObject lcFeedUpdateJson = lcFeedService.retrieveFeedUpdatesBatchedJson(feedId, statusFeed.sequenceNumber, maxEntriesUpdate);
				remaining = lcFeedUpdateJson.getBoolean("Remaining");
				JSONArray lcFeddEntryArray = lcFeedUpdateJson.getJSONArray("Entries");
				
				// Entries are sorted by Sequence so that, per asset, later actions overwrite
				// earlier ones in the queue below.
				quicksort(lcFeddEntryArray, 0, lcFeddEntryArray.length()-1);
	            
	            int size = lcFeddEntryArray.length();
	            
	            for (int index = 0; index < size; index++) {	             
	            	JSONObject feedEntryJsonObject = lcFeddEntryArray.getJSONObject(index);
					FeedEntry feedEntry = new FeedEntry();
					feedEntry.fromJson(feedEntryJsonObject);
					
					String key = feedId+feedEntry.getAssetContent().getAssetId();
					FeedEntry queueFE = queue.get(key);
					
					/*
					 * 2 ... DELETE 3 ... RENAME
					 */

					if (queueFE == null) {
						// A delete for an asset not yet queued is applied at once, so an already
						// stored file is removed, and it is still queued to be processed again
						// below.
						if (feedEntry.getAssetContent().action == AssetContentVO.ACTION_DELETE) {
							// INTENTAR BORRAR DEL SISTEMA DE ARCHIVOS SI YA EXISTE
							assetDAO.process(feedEntry, subscriberId);
						}

						queue.put(key, feedEntry);
						
					} else {

						// Merging rules per asset: a new ADD replaces the queued entry. An UPDATE
						// after a queued action 0 stays action 0 with the newer data, and after
						// action 1 it replaces the queued entry. A METADATA after action 0 also
						// stays action 0, while after 1 or 3 it replaces the queued entry. Other
						// combinations leave the queue unchanged. Example: an add at sequence 5
						// followed by an update at 7 leaves one entry, the one at 7, with action
						// 0.
						if (feedEntry.getAssetContent().getAction() == AssetContentVO.ACTION_ADD) {

							queue.put(key, feedEntry);

						} else if (feedEntry.getAssetContent().getAction() == AssetContentVO.ACTION_UPDATE) {
							
							switch (queueFE.getAssetContent().getAction()) {
							case 0:

								feedEntry = serializedFeedEntry(feedEntry, queueFE, 1, 0);
								queue.put(key, feedEntry);

								break;
							case 1:
								queue.put(key, feedEntry);
								break;
							}

						} else if (feedEntry.getAssetContent().getAction() == AssetContentVO.ACTION_METADATA) {
							
							switch (queueFE.getAssetContent().getAction()) {
							case 0:

								// **** ANTIGUO NOMBRE -> NUEVO NOMBRE **** 
								feedEntry = serializedFeedEntry(feedEntry, queueFE, 3, 0);
								queue.put(key, feedEntry);

								break;
							case 1:
								queue.put(key, feedEntry);
								break;
							case 3:
								queue.put(key, feedEntry);
								break;
							}
							
						} else if (feedEntry.getAssetContent().action == AssetContentVO.ACTION_DELETE) {
							// DELETE
							queue.remove(key);
						}
					}
					
					// The progress saved after each batch is the last fetched sequence, even
					// though the entries are applied only after fetching ends; the failure rewind
					// below depends on this.
					statusFeed.sequenceNumber = feedEntry.getSequenceNumber();
	            }
	            
	            FeedServiceSync.getInstance().notifyReceiveFeedUpdate(statusFeed);
	            Log.d(TAG, ">> Feed: "+statusFeed.name+" "+statusFeed.sequenceNumber);
	            
	            statusFeed.lastSynchedAt = new Date();
	            statusFeedDAO.save(statusFeed);
	            
	            
			} while (remaining && !pause);
			
			List<FeedEntry> feedEntries = new ArrayList<FeedEntry>(queue.values());
			
			// Applies the collapsed entries in ascending sequence order, so the rewind below
			// targets the earliest failed entry.
			Collections.sort(feedEntries, new Comparator<FeedEntry>() {
		        @Override
		        public int compare(FeedEntry lhs, FeedEntry rhs) {
		        	int r = Integer.parseInt(rhs.getSequenceNumber());
		        	int l = Integer.parseInt(lhs.getSequenceNumber());
		        	return l - r;
		        }
		    });
			
			int count = 0;
			/* the first entry that fails to process: the saved sequence goes back to before it */
			boolean failed = false;
			
			for (Iterator<FeedEntry> iterator = feedEntries.iterator(); iterator.hasNext();) {
				
				/* SERIALIZANDO Y PROCESANDO */
				
				FeedEntry feedEntry = iterator.next();
				
				if (FeedingModuleManagerImpl.logMode) {
    				FeedingModuleManagerImpl.writeSyncLog("TYPE:"+feedEntry.getFeedType()+"\tFEED:"+statusFeed.name+"\tSEQ:"+feedEntry.getSequenceNumber()+"\tASSET:"+feedEntry.getAssetContent().name+"\tREMOTE:"+feedEntry.getAssetContent().remoteFile+"\tACTION: "+feedEntry.getAssetContent().action+"\tMANAGED:"+subscribedFeed.isManaged+"\tOTD:"+feedEntry.getAssetContent().otd+"\tACL_CLE:"+inACL);            				
    			}
				
				// Access is decided per entry and stored both on the entry and in the visibility
				// table before processing, so the DAOs see the current visibility.
				inACL = feedEntryHasValidACLOrClearances(feedEntry, clearanceLevelVOList);
				
				if (inACL) {
					count++;
				}
				
				feedEntry.getAssetContent().setAccessible(inACL);
				
				assetVisibilityDAO.save(feedId, feedEntry.getAssetContent().assetId, subscriberId, feedEntry.getAssetContent().accessible);

				try {
					
					// The asset counts as accessible if it was accessible before or after
					// processing.
					boolean accessible = assetDAO.accessible(feedEntry, subscriberId);
					
					process(feedEntry, statusFeed, notificate);
					
					if ((accessible || assetDAO.accessible(feedEntry, subscriberId))) {
						accessible = true;
					}
					else
						accessible = false;
					
					AssetContent assetContent = feedEntry.getAssetContent();
					
					if (!pendingNotifications && (!accessible || (feedEntry.getFeedType().equals("Document") && assetContent.isRemoteFile() && (assetContent.action == AssetContentVO.ACTION_ADD || assetContent.action == AssetContentVO.ACTION_UPDATE)))) {
						pendingNotifications = false;
					} else {
						pendingNotifications = true;
					}
					
					// The flag stays true once any entry is on-demand only; the Wi-Fi flag below
					// works the same way.
					if (!pendingNotificationsOnDemand && !feedEntry.getAssetContent().downloadOnlyOnDemmand) {
						pendingNotificationsOnDemand = false;
					}
					else {
						pendingNotificationsOnDemand = true;
					}
					
					if (!pendingNotificationsOnlyWifi && !feedEntry.getAssetContent().downloadOnlyOnWifi) {
						pendingNotificationsOnlyWifi = false;
					}
					else {
						pendingNotificationsOnlyWifi = true;
					}
				}
				catch (Exception e) {
					Logger.log(1, this, "processFeedUpdateBatched():" + e.getMessage());
					// the next update brings it (and those after it) again
					if (!failed) {
						failed = true;
						statusFeed.sequenceNumber = String.valueOf(Integer.parseInt(feedEntry.getSequenceNumber()) - 1);
						statusFeedDAO.save(statusFeed);
					}
				}
			}
			
			Log.d(TAG, ">> Feed Time: "+(System.currentTimeMillis()-initial)+" "+count+"/"+queue.size());       	
		}
		else {
			// Non-Document entries are applied one by one. A failing entry is logged and skipped,
			// and its sequence is not recorded because process sets the sequence only at its end.
			do {				
				JSONObject lcFeedUpdateJson = lcFeedService.retrieveFeedUpdatesBatchedJson(feedId, statusFeed.sequenceNumber, maxEntriesUpdate);
				
				remaining = lcFeedUpdateJson.getBoolean("Remaining");
				JSONArray lcFeddEntryArray = lcFeedUpdateJson.getJSONArray("Entries"); 
				
				quicksort(lcFeddEntryArray, 0, lcFeddEntryArray.length()-1);
				                                 
	            int size = lcFeddEntryArray.length();
				
	            for (int index = 0; index < size; index++) {
					
					JSONObject feedEntryJsonObject = lcFeddEntryArray.getJSONObject(index);
					FeedEntry feedEntry = new FeedEntry();
					feedEntry.fromJson(feedEntryJsonObject);
					
					try {	
						
						if (FeedingModuleManagerImpl.logMode) {
		    				FeedingModuleManagerImpl.writeSyncLog("TYPE:"+feedEntry.getFeedType()+"\tFEED:"+statusFeed.name+"\tSEQ:"+feedEntry.getSequenceNumber()+"\tMANAGED:"+subscribedFeed.isManaged+"\tACL_CLE:"+inACL);
		    			}
						
						process(feedEntry, statusFeed, true);
					}
					catch (Exception e) {
						Logger.log(1, this, "processFeedUpdateBatched():" + e.getMessage());
					}			
				}
	            
				FeedServiceSync.getInstance().notifyReceiveFeedUpdate(statusFeed);
				
				Log.d(TAG, ">> Feed: "+statusFeed.name+" "+statusFeed.sequenceNumber);
				
				statusFeed.lastSynchedAt = new Date();
				statusFeedDAO.save(statusFeed);
			} while (remaining && !pause);
	        
		}
		
		// After a pause, none of this runs; conciliation and content notifications wait for a sync
		// that completes.
		if (!pause) {
			if (statusFeed.conciliate) {
				DkDownloadManager.getInstance().conciliateFeed(statusFeed.idFeed);
			}
			
			Feed feed = subscribedFeedDAO.find(feedId, subscriberId);
			
			if (pendingNotificationsOnDemand) {
				FeedServiceSync.getInstance().notifyReceiveOnDemandContent(feed);
			}
			
			// Wi-Fi-only content is announced only when Wi-Fi is not reachable at the end of the
			// sync.
			if (pendingNotificationsOnlyWifi && !DeviceConnection.networkWifiReachable()) {
				FeedServiceSync.getInstance().notifyDetectedOnlyWifiContent();
			}
		}
	}
	
	public void setEvent(String event)
	{
		
	}
	
	/**
	 * Applies a single entry outside the batch loop. A missing status record is created with
	 * sequence "-1". Processing errors are only logged, and the status is saved either way.
	 */
	public void process(FeedEntry feedEntry) throws Exception
	{
		// El estado del feed se guarda en cualquier caso, aun si falla el procesamiento
    	StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
		StatusFeed statusFeed = statusFeedDAO.find(feedEntry.getFeedId());
		if (statusFeed == null) {
			statusFeed = new StatusFeed(feedEntry.getFeedId(),"-1");
		}
		
		try  {
			Context context = MobileLibraryFactory.getInstance().getContext();
	        SharedPreferences session = context.getSharedPreferences("Session", 0);
	        String subscriberId = session.getString("currentSubscriber", null);
	        
	        String accountCode = MobileLibraryFactory.getInstance().getAccountHandlingService().getCurrentAccount();
	        
	        // Reuses the clearance list from the last batched sync when present, and loads it only
	        // if no sync has run.
	        if (clearanceLevelVOList == null) {
	        	clearanceLevelVOList = new AccountHandlingServiceImpl().getClearances(accountCode);
	        }
			
			boolean inACL = feedEntryHasValidACLOrClearances(feedEntry, clearanceLevelVOList);
			
			SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
			Feed subscribedFeed = subscribedFeedDAO.find(feedEntry.getFeedId(), subscriberId);
			
	    	if (feedEntry.getFeedType().equals("Document")) {
	    		
	    		if (FeedingModuleManagerImpl.logMode) {
    				FeedingModuleManagerImpl.writeSyncLog("TYPE:"+feedEntry.getFeedType()+"\tFEED:"+statusFeed.name+"\tSEQ:"+feedEntry.getSequenceNumber()+"\tASSET:"+feedEntry.getAssetContent().name+"\tREMOTE:"+feedEntry.getAssetContent().remoteFile+"\tACTION: "+feedEntry.getAssetContent().action+"\tMANAGED:"+subscribedFeed.isManaged+"\tOTD:"+feedEntry.getAssetContent().otd+"\tACL_CLE:"+inACL);            				
    			}
	    		
	    		AssetDAO assetDAO = new AssetDAOImpl();
	    		AssetVisibilityDAOImpl assetVisibilityDAOImpl = new AssetVisibilityDAOImpl();
	    
	    		// Only denial is written here; an entry that passes keeps whatever accessible
	    		// value it already carries.
	    		if (!inACL) {
	    			feedEntry.getAssetContent().setAccessible(false);
				}
	    		assetVisibilityDAOImpl.save(feedEntry.getFeedId(), feedEntry.getAssetContent().assetId, subscriberId, feedEntry.getAssetContent().accessible);
	    		
	    		boolean accessible = assetDAO.accessible(feedEntry, subscriberId);
	    		
	    		// In an optimized feed the sequence is advanced first. An accessible asset with a
	    		// known previous sequence is handed straight to the asset DAO, skipping download
	    		// handling and notifications. Example: a new status with "-1" always takes the
	    		// full path.
	    		if (statusFeed.optimized) {
	    			
	    			String previousSequence = statusFeed.sequenceNumber;
	    			statusFeed.sequenceNumber = feedEntry.getSequenceNumber();
	    			
	    			if (Integer.parseInt(previousSequence) != -1 && accessible) {
		    			assetDAO.process(feedEntry, subscriberId);
		    		}
	    			else {
	    				process(feedEntry, statusFeed, true);
	    			}
				}
	    		else {
	    			process(feedEntry, statusFeed, true);
				}
	    	}
	    	else {
	    		
	    		FeedingModuleManagerImpl.writeSyncLog("UPDATEBATCHED\tTYPE:"+feedEntry.getFeedType()+"\tSEQ:"+feedEntry.getSequenceNumber()+"\tFEED:"+statusFeed.name+"\tHEADERS:"+feedEntry.getTableContent().getHeaders().toString()+"\tCHANGES: "+feedEntry.getTableContent().getRowChanges().toString()+"\tACL:"+inACL);
	    		
	    		// feedEntryHasValidACLOrClearances returns false for every non-Document entry, so
	    		// here only Table entries are applied.
	    		if (inACL || feedEntry.getFeedType().equals("Table")) {
	    			process(feedEntry, statusFeed, true);
				}
	    		
			}
		}
		catch (Exception e) {
			Logger.log(1, this, "process(FeedEntry):" + e.getMessage());
		}
    	
    	statusFeedDAO.save(statusFeed);
	}
	
	/**
	 * Applies one entry and then advances statusFeed to its sequence; an exception anywhere leaves
	 * the sequence unchanged.
	 */
	private void process(FeedEntry feedEntry, StatusFeed statusFeed, boolean notificate) throws Exception
	{
		if (feedEntry.getFeedType().equals("Document")) {
			AssetContent assetContent = feedEntry.getAssetContent();
			
			Context context = MobileLibraryFactory.getInstance().getContext();
	        SharedPreferences session = context.getSharedPreferences("Session", 0);
	        String subscriberId = session.getString("currentSubscriber", null);
	        
	        SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
			Feed feedAsset = subscribedFeedDAO.find(feedEntry.getFeedId(), subscriberId);
	        
			final boolean ISREMOTE_FILE = assetContent.remoteFile;
			final boolean ISCOREORRELEASE_FEED = assetContent.action == AssetContentVO.ACTION_ADD || assetContent.action == AssetContentVO.ACTION_UPDATE;
			final boolean ISDELETE_FEED = assetContent.action == AssetContentVO.ACTION_DELETE;
			final boolean ISRENAME_FEED = assetContent.action == AssetContentVO.ACTION_METADATA;
			
			// Local files are applied directly: managed feeds through the asset DAO, and unmanaged
			// feeds according to the action, for add/update, delete or rename. Remote files, and
			// deletes or renames in managed feeds, go to the download manager queue only when the
			// feed is managed. An unmanaged remote file gets no action here and no notification.
			if (!ISREMOTE_FILE && ((!ISDELETE_FEED && !ISRENAME_FEED) || !feedAsset.isManaged)) {
		    	AssetDAO assetDAO = new AssetDAOImpl();
		    	if (feedAsset.isManaged) {
		    		assetDAO.process(feedEntry, subscriberId);
		    	}
		    	else if (ISCOREORRELEASE_FEED) {
		    		assetDAO.saveAssetContent(feedEntry, subscriberId);
				}
		    	else if (ISDELETE_FEED) {
		    		assetDAO.deleteAsset(feedEntry.getFeedId(), assetContent, subscriberId);
				}
		    	else if (ISRENAME_FEED) {
		    		
		    		// An unmanaged rename only points the content path at the new name in the feed
		    		// directory.
		    		String feedId = feedEntry.getFeedId();
		    		DkDownloadManager downloadManager = DkDownloadManager.getInstance();
		    		File directory = downloadManager.getFeedDirectory(feedId, subscriberId);
		    		String name = assetContent.getName();
		    		
		    		File file = new File(directory, name);
		    		assetContent.setContentPath(file.getAbsolutePath());
		    		
				}
		    	
		    	notifyFeedEntry(feedEntry);
		    }
			
			else if (feedAsset.isManaged) {
			    DkDownloadManager.getInstance().processQueue(feedEntry, feedAsset.isOptimized());
			}
			
	        // For OTD assets, the receipt of the entry is acknowledged to the server with the
	        // current account and time.
	        if (assetContent.otd) {
	        	AccountHandlingServiceImpl accountHandlingServiceSync = new AccountHandlingServiceImpl();
	        	String accountCode = accountHandlingServiceSync.getCurrentAccount();
	        	LCFeedServiceSync lcFeedService = CommunicationFeedingHubSync.getInstance().getLCFeedService();
	        	lcFeedService.registerFeedEntryACK(feedEntry.getFeedId(), feedEntry.getIdFeedEntry(), accountCode, new Date());
			}
		}
		else {
			TableDAO tableDAO = new TableDAOImpl();
			
			// PUEDE NO PERSISTIRSE EL CONTENIDO DE TABLAS
			if (FeedingModuleFactory.getInstance().persistVt()) {
				tableDAO.process(feedEntry);

				// A clean seen by the DAO is announced once, and the flag is reset so the next
				// notice needs a new clean.
				if (tableDAO.isCleaned()) {
					notifyVTClean(feedEntry.getFeedId());
					tableDAO.setCleaned(false);
				}
			}else
			{
				Log.d(TAG,"Not persist table data for "+statusFeed.name);
			}
	        
			notifyFeedEntry(feedEntry);
		}
		
    	statusFeed.sequenceNumber = feedEntry.getSequenceNumber();
	}

    /**
     * Table entries first emit their row actions, then every entry emits the general change with
     * its subscribed feed; this method throws if the feed lookup fails.
     */
    public void notifyFeedEntry(FeedEntry feedEntryVO) throws DataAccessException {
    	
    	Context context = MobileLibraryFactory.getInstance().getContext();
        SharedPreferences session = context.getSharedPreferences("Session", 0);
        String subscriberId = session.getString("currentSubscriber", null);
        
        SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();    
        Feed subscribedFeed = subscribedFeedDAO.find(feedEntryVO.getFeedId(), subscriberId);
        
        if (feedEntryVO.getFeedType().equals("Table")) {
        	RowActionVOList actionsVOList = feedEntryVO.getTableContent().getRowChanges().toActionsVOList();
            FeedServiceSync.getInstance().notifyReceiveRowActionChange(actionsVOList);
		}
    	
		FeedServiceSync.getInstance().notifyReceiveChange(feedEntryVO.toVO(), subscribedFeed.toVO());
	}
    
    public void notifyVTClean(String feedId)
	{
		FeedServiceSync.getInstance().notifyVTClean(feedId);
	}
    
    /**
     * Sorts the JSON array in place by the integer "Sequence" field, ascending, between the
     * inclusive bounds inf and sup. An empty array passes sup -1 and is left as is. Example:
     * Sequence values 9, 3, 5 end as 3, 5, 9. A non-numeric Sequence makes Integer.parseInt throw.
     */
    public void quicksort(org.json.JSONArray data, int inf, int sup) throws JSONException {
    	int izq, der;
    	org.json.JSONObject aux;

    	if (inf >= 0 && sup >= 0) {

    		izq = inf;
    		der = sup;
    		// The middle element's sequence is the pivot; the pointers move toward it from both
    		// ends, and pairs on the wrong side are swapped.
    		aux= data.getJSONObject((inf+sup)/2);
    		int hSeq = Integer.parseInt(aux.getString("Sequence"));

    		while (izq < der) {
    			int lSeq = Integer.parseInt((data.getJSONObject(izq)).getString("Sequence"));
    			while (lSeq < hSeq && izq< sup) {
    				izq++;
    				lSeq = Integer.parseInt((data.getJSONObject(izq)).getString("Sequence"));
    			}

    			int rSeq = Integer.parseInt((data.getJSONObject(der).getString("Sequence")));
    			while ((hSeq < rSeq) && der > inf) {
    				der-- ;
    				rSeq = Integer.parseInt((data.getJSONObject(der)).getString("Sequence")) ;
    			}            
    			
    			if (izq <= der) {
    				aux= data.getJSONObject(izq);
    				data.put(izq, data.getJSONObject(der));
    				data.put(der, aux);
    				izq++;
    				der--;
    			}

    			if (inf < der) 
    			{
    			  quicksort(data, inf, der);
    			}
    			if (izq < sup) 
    			{
    			  quicksort(data, izq, sup);
    			}
    		}
    	}
    }
    
}
