/*
 * Keeps a per-subscriber queue of asset downloads for subscribed feeds and runs it on one
 * background worker thread. Each pass of the worker either re-syncs every subscribed feed and
 * drains the queue, or, in conciliation mode, first saves each feed's sequence number, rebuilds
 * the feed tables and marks the feeds whose saved number is ahead. processQueue turns incoming
 * feed entries into queue rows, and processDownload, downloadFile and onFinishDownload fetch each
 * file through the Android DownloadManager into a .tmp file, verify its MD5 and move it into
 * place. The cancelDownload, pauseAllDownload and updatingFeed fields and the thread's monitor are
 * shared between the worker and callers on other threads.
 */
package com.nordenia.leaplibrary.feeding.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.FileMD5Hash;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetVisibilityDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetContent;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetDownload;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedEntry;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedList;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.communications.ComunicationFailure;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;
import com.nordenia.leaplibrary.jsonrpc.api.ConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCException;
import com.nordenia.leaplibrary.jsonrpc.api.NoConnectionException;
import com.nordenia.leaplibrary.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.bouncycastle.util.encoders.Base64;

public class DkDownloadManager {
	private static final String TAG = "DownloadManager";
	
    private static final String INITIAL_CDN_URL = "cdn.softlayer.net";
    /**
     * Longest wait between worker passes: 2 * 60 * 1000 = 120,000 ms, i.e. two minutes, unless a
     * notifyAll on the thread cuts it short.
     */
    private static final int SLEEP_TIME = 2 * 60 * 1000;
    /**
     * A queue row is given up only once failedCount exceeds this, so the eleventh recorded failure
     * is the one that marks it not downloadable.
     */
    private static final int MAX_RETRIES = 10;

	/**
	 * Worker thread whose monitor is also the one pause, resume, setPauseAllDownload and the
	 * notity methods notify to wake it early.
	 */
	private DownloaderThread thread;
	
	/**
	 * Singleton set only by create; getInstance returns null until create has run.
	 */
	private static DkDownloadManager instance;
	/**
	 * Read once at construction; used as a path segment in every feed directory.
	 */
	private String applicationCode;
	private float currentProgress;
	
	/**
	 * Id of the latest DownloadManager request, overwritten by each downloadFile call and also
	 * saved on the queue row.
	 */
	private long mDownloadId;
	/**
	 * Column indexes into the DownloadManager cursor, looked up in downloadFile before its polling
	 * loop reads them.
	 */
	private int mStatusIndex;
	private int mBytesSoFarIndex;
	private int mTotalBytesIndex;
	/**
	 * Feed names, or the wildcards *TABLE* and *ASSET*, that decide which feeds sync first in
	 * checkSubscribedFeeds and conciliate.
	 */
	private Vector<String> priorityFeeds;
	/**
	 * When set, getFromQueue only hands out downloads for this feed id.
	 */
	private String updatingFeed;

	/**
	 * Monitor that makes processQueue calls run one at a time.
	 */
	private Boolean locked = true;
	
	/**
	 * When true, assets with an empty checksum are still downloaded and their MD5 check is
	 * skipped; when false they are dropped from the queue.
	 */
	private boolean ignoreEmptyChecksum;
	/**
	 * Set by pause and setPauseAllDownload(true); stops processCurrentDownload after its current
	 * item and makes onFinishDownload report a cancel instead of completion.
	 */
	private boolean cancelDownload = false;
	/**
	 * While true getFromQueue returns null, so no download starts; resume does not clear it.
	 */
	private boolean pauseAllDownload = false;

	/**
	 * Reads the application code and checksum setting from the factories, then starts the worker
	 * at once, so building the instance begins the first sync pass.
	 */
	private DkDownloadManager(String urlWebSocket, Vector<String> priorityFeeds) {
		applicationCode=MobileLibraryFactory.getInstance().getApplicationCode();
		currentProgress=0.0f;
		ignoreEmptyChecksum=FeedingModuleFactory.getInstance().ignoreNochecksumDowns();
		this.thread=  new DownloaderThread();
		this.thread.start();
		this.priorityFeeds = priorityFeeds;
	}	

	public Vector<String> getPriorityFeeds() {
		return this.priorityFeeds;
	}
	
    public static DkDownloadManager getInstance() {
        return instance;
    }
    
    /**
     * Each call builds a new manager with its own worker thread and replaces the stored singleton.
     */
    public static DkDownloadManager create(String urlWebSocket, Vector<String> priorityFeeds) {
    	instance = new DkDownloadManager(urlWebSocket, priorityFeeds);
    	return instance;
    }

    /**
     * Named worker that alternates a full sync pass with a timed wait.
     */
    private class DownloaderThread extends Thread {
    	public DownloaderThread() {
    		super("DownloaderThread");
    	}

    	/**
    	 * Synchronized on the thread object so that wait can be called; wait releases that
    	 * monitor, which lets the notifying methods acquire it and wake the loop.
    	 */
    	@Override
        public synchronized void run() {
	    	// Runs for the life of the process; the conciliation flag is checked again before
	    	// every pass.
	    	while(true){
		    	if (MobileLibraryFactory.getInstance().isConciliationMode())
		    		conciliateSubscribedFeeds();
		    	else
		    		checkSubscribedFeeds();
		    	
		        Log.i(TAG, "sleep");
		        // Returns after SLEEP_TIME or as soon as another method calls notifyAll on this
		        // thread, whichever comes first.
		        try { wait(SLEEP_TIME); } catch(Exception e) { e.printStackTrace();}
		        Log.w(TAG, "loop");
	        }
        }
    }   

    /**
     * Turns a feed entry into a queue row: it merges with a row already queued for the same asset,
     * applies delete and metadata entries with nothing queued straight to the asset table, then
     * decides whether the row may download and saves it. Exceptions are logged and the entry is
     * dropped.
     */
    public void processQueue(FeedEntry feedEntry, boolean optimized) {
    	synchronized (locked) {
    		// The lf suffix is added to both id and name before anything is built, so the row, the
    		// serialized entry and the file name on disk all carry it.
    		feedEntry.getAssetContent().assetId = feedEntry.getAssetContent().assetId+"lf";
    		feedEntry.getAssetContent().name = feedEntry.getAssetContent().name+"lf";
    		
    		try {
    			Context context = MobileLibraryFactory.getInstance().getContext();
    			SharedPreferences session =  context.getSharedPreferences("Session", Context.MODE_PRIVATE);
    			String subscriberId = session.getString("currentSubscriber", null);
    			AssetDAOImpl assetDAO = new AssetDAOImpl();
    			
    			AssetDownload assetDownload = new AssetDownload();
    			assetDownload.feedId = feedEntry.getFeedId();
    			assetDownload.assetId = feedEntry.getAssetContent().assetId;
    			assetDownload.checkIn = new Date().getTime();
    			assetDownload.failedCount = assetDownload.failedCount+1;
    			assetDownload.url =  feedEntry.getAssetContent().remoteUrl;
    			assetDownload.onDemand = feedEntry.getAssetContent().downloadOnlyOnDemmand ? 1 : 0;
    			assetDownload.subscriberId = subscriberId; 
    			assetDownload.onlyWifi = feedEntry.getAssetContent().downloadOnlyOnWifi ? 1 : 0;
    			assetDownload.optimized= optimized;
    			assetDownload.size = feedEntry.getAssetContent().fileLength;
    			assetDownload.downloadManagerId = 0;
    			assetDownload.clearances = feedEntry.getClearances();
    			String checksum = feedEntry.getAssetContent().checksum;
    			// A checksum sent as the literal text null is stored as empty, which later counts
    			// as having no checksum.
    			if (checksum.equals("null")) checksum = "";
    			assetDownload.checksum = checksum;
    			// The whole entry is written with DataOutputStream and stored Base64-encoded on
    			// the row; every reader decodes it with Base64 and FeedEntry.readObject in the
    			// same order.
    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
    			DataOutputStream dos = new DataOutputStream(baos);
    			feedEntry.writeObject(dos);
    			dos.close();
    			byte[] data = baos.toByteArray();
    			assetDownload.feedEntry = new String(Base64.encode(data));
    			
    			AssetDownload assetDownloadReturn = assetDownload;

    			AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
    			// Looked up with the suffixed asset id, so an earlier row for the same asset and
    			// subscriber is found here.
    			AssetDownload assetDownloadQueue =assetDownloadDAO.getAssetDownload(feedEntry.getFeedId(),feedEntry.getAssetContent().assetId, subscriberId); 

    			// With a queued row the two entries are merged by processAssetDownload, which may
    			// return null; with none, delete and metadata actions need no file and are applied
    			// immediately.
    			if( assetDownloadQueue!=null){
    				assetDownloadReturn=processAssetDownload(assetDownload,assetDownloadQueue);				
    			}else if(feedEntry.getAssetContent().getAction()==AssetContentVO.ACTION_DELETE || feedEntry.getAssetContent().getAction()==AssetContentVO.ACTION_METADATA ){
    				assetDAO.process(feedEntry, subscriberId );
    				UpdateFeedManager.getInstance().notifyFeedEntry(feedEntry);
    				return;
    			}

    			// A null result, from a merged delete or a mismatch, means nothing is saved.
    			if(assetDownloadReturn!=null){
    				String autoAccept = session.getString("autoAcceptOnDemand", "false");
    				boolean feedAccessible = feedEntry.getAssetContent().accessible;
    				
        			// Auto-accept of on-demand content in the session skips the checksum and DAO
        			// checks, but only for accessible entries.
        			if(Boolean.parseBoolean(autoAccept) && feedAccessible){
        				assetDownloadReturn.downloable = true;
        			} else {
        				// Without a checksum, and without ignoreEmptyChecksum, the row is stored
        				// as not downloadable; otherwise it must be accessible and pass
        				// assetDAO.isDownloable.
        				if ((assetDownloadReturn.checksum != null && !assetDownloadReturn.checksum.equals(""))
        					|| ignoreEmptyChecksum)
        					assetDownloadReturn.downloable = feedAccessible && assetDAO.isDownloable(feedEntry, subscriberId, feedEntry.getAssetContent().downloadOnlyOnDemmand);
        				else 
        					assetDownloadReturn.downloable = false;
        			}
        			
        			// An empty queue table always gets the row; otherwise a delete entry is not
        			// saved.
        			boolean isEmpty = assetDownloadDAO.isEmpty();
 					if(assetDownloadReturn!= null) {
 						assetDownloadReturn.subscriberId = subscriberId;
 						if(isEmpty) {
 							assetDownloadDAO.save(assetDownloadReturn);
 						} else {
 							if(feedEntry.getAssetContent().action!=AssetContentVO.ACTION_DELETE){
 								assetDownloadDAO.save(assetDownloadReturn);
 							}
 						}
 					}
				}
    		} catch (Exception e){
				Logger.log(1,this,e.toString());
				e.printStackTrace();
			}
    	}		
	}
    
	/**
	 * Matches the pending downloads of one feed with files already on disk: a file whose MD5
	 * equals the stored checksum is finished and applied without downloading. Ends by clearing the
	 * feed's conciliate flag and waking the worker.
	 */
	public void conciliateFeed(String feedId) {
		Log.d(TAG, ">>> conciliateFeed()");
		AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
		
		try {
			Context context = MobileLibraryFactory.getInstance().getContext();
			SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
			String subscriberId = session.getString("currentSubscriber", null);

			ArrayList<AssetDownload> pendingDownloads = assetDownloadDAO.getFeedPendingDownload(feedId);
			for (AssetDownload assetDownload : pendingDownloads) {
				// The file is named after the queued asset id inside the feed's directory;
				// resolveAssetFile rejects names that point outside it.
				File file = resolveAssetFile(getFeedDirectory(feedId, subscriberId), assetDownload.assetId);
				Log.d(TAG, ">>> conciliateFile " + file.getAbsolutePath());
				
				FeedEntry feedEntry = new FeedEntry();
    			// The content path is set on the decoded entry so that assetDAO.process and the
    			// notification see the local file.
    			byte[] data = Base64.decode(assetDownload.feedEntry);
    			ByteArrayInputStream baos = new ByteArrayInputStream(data);
    			DataInputStream dos = new DataInputStream(baos);        			
    			feedEntry.readObject(dos);
    			dos.close();
    			feedEntry.getAssetContent().setContentPath(file.getAbsolutePath());
    			
				if (file.exists()) {
    				String localChecksum = FileMD5Hash.getMD5Checksum(file.getAbsolutePath());
					// A mismatching file is left alone and its row stays pending, so the normal
					// queue downloads it again.
					if (localChecksum.equals(assetDownload.checksum)) {
	        			assetDownloadDAO.finishDownload(assetDownload);
	        			AssetDAOImpl assetDAO = new AssetDAOImpl();
	        			assetDAO.process(feedEntry, subscriberId);

	        			Feed feed = new Feed();
	        			SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
	        			feed = subscribedFeedDAO.find(feedId, subscriberId);
	        			FeedVO feedVO = feed.toVO();
	        			
	    				FeedServiceSync.getInstance().notifyConciliation(feedEntry.toVO(), feedVO);
						Log.d(TAG, ">>> conciliateFile REMOVE");
					} else {
						Log.d(TAG, ">>> conciliateFile DOWNLOAD");
					}
				} else {
					Log.d(TAG, ">>> conciliateFile DOESNT EXIST");
					// A missing file whose id ended in .zip before processQueue added lf now ends
					// in .ziplf; only those are offered for confirmation.
					String path = file.getPath().toLowerCase(Locale.getDefault());
					if (path.endsWith(".ziplf") && assetDownload.checksum != null) {
						AssetContentVO assetVO = feedEntry.getAssetContent().toVO();
						
		    			Feed feed = new Feed();
		    			SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
		    			feed = subscribedFeedDAO.find(feedId, subscriberId);
		    			FeedVO feedVO = feed.toVO();
		    			
						// A refusal from the listener finishes the row, which drops that download
						// from the queue.
						if (!FeedServiceSync.getInstance().confirmConciliationDownload(assetVO, feedVO))
							assetDownloadDAO.finishDownload(assetDownload);
					}
				}
			}
			
	    	// Runs after all rows, so the flag clears once per call; resume then lets the worker
	    	// continue.
	    	StatusFeedDAO statusFeedDAO= new StatusFeedDAOImpl();
	    	StatusFeed statusFeed = statusFeedDAO.find(feedId);
	    	statusFeed.conciliate = false;
	    	statusFeedDAO.save(statusFeed);
	    	resume();
		} catch (Exception e) {
			Log.d(TAG, ">>> conciliateFeed ERROR");
			e.printStackTrace();
		}
	}
    
    /**
     * Finishes rows the DAO reports as already downloaded in the background, for the current
     * subscriber, by sending each through onFinishDownload.
     */
    private void procesBackgroundDownload () {
		Context context = MobileLibraryFactory.getInstance().getContext();
		SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
		String subscriberId = session.getString("currentSubscriber", null);
        AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
        try {
        	// One FeedEntry is reused; readObject overwrites it for each row. An exception stops
        	// the rest of the list.
        	FeedEntry feedEntry = new FeedEntry();
        	List<AssetDownload> list = assetDownloadDAO.getDownloadedOnBackground(subscriberId);
        	for (AssetDownload assetDownload : list) {
    			byte[] data = Base64.decode(assetDownload.feedEntry);
    			ByteArrayInputStream baos = new ByteArrayInputStream(data);
    			DataInputStream dos = new DataInputStream(baos);        			
    			feedEntry.readObject(dos);
    			dos.close();

    			onFinishDownload(feedEntry, assetDownload);
			}
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Downloads one queue row and finalizes it. Any failure, including a checksum the file does
     * not match being raised as an exception, resets the row for a retry and counts the failure.
     */
    private void processDownload(AssetDownload assetDownload) throws Exception {
	    Log.d(TAG, ">>> processDownload(): " + assetDownload.assetId + " - " + assetDownload.clearances);
    	
        AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
		Context context = MobileLibraryFactory.getInstance().getContext();
		SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
		String subscriberId = session.getString("currentSubscriber", null);
    	FeedEntry feedEntry = new FeedEntry();
    	
		try {
 			byte[] data = Base64.decode(assetDownload.feedEntry);
 			ByteArrayInputStream baos = new ByteArrayInputStream(data);
 			DataInputStream dos = new DataInputStream(baos);        			
 			feedEntry.readObject(dos);
 			dos.close();     
 			
			// Empty checksum downloads only when ignoreEmptyChecksum is set; an empty checksum
			// without it skips the download but still reaches onFinishDownload.
			if (ignoreEmptyChecksum && assetDownload.checksum.equals("")) {
				downloadFile(feedEntry, assetDownload);
			} else if (!assetDownload.checksum.equals("")) {
				downloadFile(feedEntry, assetDownload);
			}
			onFinishDownload(feedEntry, assetDownload);
		} catch (Exception e) {
		    FeedingModuleManagerImpl.writeDownLog("FAIL: "+e.getMessage()+" -- "+e.toString());
			Logger.log(1,this,e.toString());
			// Clearing downloadManagerId and updating checkIn puts the row back as a fresh pending
			// item.
			assetDownload.downloadManagerId = 0;
			assetDownload.checkIn = new Date().getTime();
			assetDownload.failedCount = assetDownload.failedCount+1;
			
			// With failedCount at 11 or more the error is mapped and reported once per failure
			// from then on, and the row is marked not downloadable before being saved.
			if(assetDownload.failedCount > MAX_RETRIES) {
				notifyDownloadError(processException(e), feedEntry, subscriberId);
				assetDownload.downloable = false;
			}
			
			assetDownloadDAO.save(assetDownload);
		}
    }
    
    /**
     * Verifies the .tmp file against the row's checksum, then either deletes both files and
     * re-queues the row, or moves the file into place, finishes the row and notifies listeners.
     */
    private void onFinishDownload(FeedEntry feedEntry, AssetDownload assetDownload) throws Exception {
		AssetDAOImpl assetDAO = new AssetDAOImpl();
		AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
		Context context = MobileLibraryFactory.getInstance().getContext();
		SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
		
		String subscriberId = session.getString("currentSubscriber", null);
		File file;
		File fileDwnded;
		
		// With no content path, new File(null) throws NullPointerException and both paths are
		// rebuilt from the feed directory and asset id instead.
		try{
        	file = new File(feedEntry.getAssetContent().getContentPath());
        	fileDwnded = new File(feedEntry.getAssetContent().getContentPath()+".tmp");
		}catch(NullPointerException npe){
        	file = resolveAssetFile(getFeedDirectory(assetDownload.feedId, subscriberId), assetDownload.assetId);
        	fileDwnded = resolveAssetFile(getFeedDirectory(assetDownload.feedId, subscriberId), assetDownload.assetId+".tmp");
        	npe.printStackTrace();
		}
    	
        feedEntry.getAssetContent().setContentPath(file.getAbsolutePath());
        String localChecksum;
        
        // An empty checksum with ignoreEmptyChecksum compares the checksum with itself, so the
        // check always passes.
        if(assetDownload.checksum.equals("") && ignoreEmptyChecksum)
        	localChecksum = assetDownload.checksum;
        else
        	localChecksum = FileMD5Hash.getMD5Checksum(fileDwnded.getAbsolutePath());
        
		Log.d(TAG, "Checksum: " + localChecksum+" <=====> "+assetDownload.checksum);
		Log.d(TAG, file.getAbsolutePath());
		// In conciliation mode a mismatch does not reject the file and it goes through the success
		// branch.
		if (!localChecksum.equals(assetDownload.checksum) && !MobileLibraryFactory.getInstance().isConciliationMode()) {
			if(file.exists()) {
				file.delete();
			}
			if(fileDwnded.exists()) {
				fileDwnded.delete();
			}
			// After a cancel the files are still deleted but the row is not re-saved, so its
			// failure count stays the same.
			if (!cancelDownload) {
				assetDownload.downloadManagerId = 0;
				assetDownload.checkIn = new Date().getTime();
				assetDownload.failedCount = assetDownload.failedCount+1;
				if(assetDownload.failedCount > MAX_RETRIES) {
					// Here over MAX_RETRIES only marks the row not downloadable; unlike
					// processDownload no error is reported.
					assetDownload.downloable = false;
				}
				assetDownloadDAO.save(assetDownload);
			}
		} else {
			Feed feed = new Feed();
			SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
			feed = subscribedFeedDAO.find(assetDownload.feedId, subscriberId);
 
			AssetContent asset = new AssetContent();
			AssetContentVO assetContentVO = feedEntry.getAssetContent().toVO();
			FeedVO feedVO = feed.toVO();
			
			// renameTo moves the verified temp file over the final name that downloadFile cleared
			// earlier.
			if (fileDwnded.isFile()) {
				fileDwnded.renameTo(file);
			}
			
 			// Progress 1.0 is sent only here, as downloadFile caps its own reports at 0.99.
 			if(cancelDownload){
 				Log.d(TAG, ">>> cancelDownload(): " + assetContentVO.getAssetId());
 				FeedServiceSync.getInstance().notifyCancelDownload(assetContentVO, feedVO);
 			} else {
 				FeedServiceSync.getInstance().notifyProgress(1.0f ,0, assetContentVO, feedVO);
 			}

			// The row leaves the queue before the asset is applied, so a failure in process does
			// not retry the download.
			assetDownloadDAO.finishDownload(assetDownload);
			Log.d(TAG, ">>> finishDownload(): " + assetDownload.assetId);

  			// Only managed feeds get the asset applied to the asset table; every feed still
  			// notifies UpdateFeedManager.
  			if(feed.isManaged()) {
  				assetDAO.process(feedEntry, subscriberId );
  			}	
  			UpdateFeedManager.getInstance().notifyFeedEntry(feedEntry);
 		}    	
    }
    
    /**
     * Enqueues the asset URL with the system DownloadManager into a .tmp file in the feed
     * directory and blocks, polling the download's cursor, until it leaves the running, pending
     * and paused states.
     */
    private void downloadFile(FeedEntry feedEntry, AssetDownload assetDownload) throws Exception {
		Context context = MobileLibraryFactory.getInstance().getContext();
		SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
		String subscriberId = session.getString("currentSubscriber", null);

		Feed feed = new Feed();
		SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
		feed = subscribedFeedDAO.find(assetDownload.feedId, subscriberId);
		FeedVO feedVO = feed.toVO();
		
		Cursor mCursor = null;
		try {
			File directory = getFeedDirectory(assetDownload.feedId, subscriberId);
			File nomedia = new File(directory, ".nomedia");
	        nomedia.createNewFile(); 			//crear un file con nombre .nomedia para que android no indexe el feed en la media
			File fileDwnded = resolveAssetFile(directory, assetDownload.assetId);
			// Any old final or temp file is removed first, so onFinishDownload only ever checks
			// bytes from this download.
			if(fileDwnded.exists()) fileDwnded.delete();
			
			File tmpFile = resolveAssetFile(directory, assetDownload.assetId+".tmp");
			if(tmpFile.exists()) tmpFile.delete();

        	Uri downloadUri = Uri.parse(assetDownload.url);
    	    android.app.DownloadManager downloadManager = (android.app.DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
    	    android.app.DownloadManager.Request downloadRequest = new android.app.DownloadManager.Request(downloadUri);
    	    // Writing to the .tmp name keeps the final file absent until onFinishDownload has
    	    // checked the MD5.
    	    downloadRequest.setDestinationUri(Uri.parse("file://"+tmpFile.getAbsolutePath()));        	    	
    	    downloadRequest.setVisibleInDownloadsUi(false);
    	    downloadRequest.setTitle(feedEntry.getAssetContent().description);
    	    mDownloadId = downloadManager.enqueue(downloadRequest);

   			// The system download id is saved on the row as soon as the request is queued.
   			assetDownload.downloadManagerId = mDownloadId;
    		AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
			assetDownloadDAO.save(assetDownload);

    	    mCursor = downloadManager.query(new android.app.DownloadManager.Query().setFilterById(mDownloadId));
    	
    	    // A missing, closed or non-single cursor is treated as a failure via the
    	    // RuntimeException below.
    	    if (mCursor != null && !mCursor.isClosed() && mCursor.getCount() == 1) {
    	    	mCursor.moveToFirst();
    	    	mStatusIndex = mCursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS);
    	    	mBytesSoFarIndex = mCursor.getColumnIndex(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
    	    	mTotalBytesIndex = mCursor.getColumnIndex(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
			
    	    	feedEntry.getAssetContent().setContentPath(fileDwnded.getAbsolutePath());
        		AssetContent asset = new AssetContent();
    			AssetContentVO assetContentVO =feedEntry.getAssetContent().toVO();
        		FeedServiceSync.getInstance().notifyProgress(0.0f ,0, assetContentVO, feedVO);

        		long bytesSoFar = mCursor.getLong(mBytesSoFarIndex);
    	    	long currentTotal = mCursor.getLong(mTotalBytesIndex);
        		
        		int status = mCursor.getInt(mStatusIndex);
    			long initTime = System.currentTimeMillis();
    			long acumBytes = 0;
    			int speed = 0;
    			
    			Log.i(TAG, "download status="+getDMStatusText(status));
    			// requery refreshes the cursor in place; the loop also ends if the row disappears
    			// or requery returns false.
    			while(     (status == android.app.DownloadManager.STATUS_RUNNING || status == android.app.DownloadManager.STATUS_PENDING || status == android.app.DownloadManager.STATUS_PAUSED) 
    					&& mCursor.requery() && mCursor.getCount() == 1) {

    				mCursor.moveToFirst();

    				// The cursor is re-queried on every turn but progress is reported at most
    				// about once per second.
    				if((System.currentTimeMillis()-initTime) > 1000) {
    					bytesSoFar = mCursor.getLong(mBytesSoFarIndex);
    					currentTotal = mCursor.getLong(mTotalBytesIndex);

    					// For example, 3,145,728 of 10,485,760 bytes gives 0.3.
    					float progress = ((float) bytesSoFar / (float) currentTotal);
    					if(bytesSoFar-acumBytes > 0) {
    						// Bytes since the last report divided by 1024: 1,048,576 new bytes
    						// over about one second gives 1024; with no new bytes the previous
    						// speed is kept.
    						speed = (int) ((bytesSoFar-acumBytes)/1024);
    					}
    					// Capped at 0.99 so only onFinishDownload reports completion.
    					FeedServiceSync.getInstance().notifyProgress(Math.min(progress, 0.99f) ,speed, assetContentVO, feedVO);
    					initTime = System.currentTimeMillis();
    					acumBytes = bytesSoFar;
    				}

    				status = mCursor.getInt(mStatusIndex);
    			}
			
      		} else {
      			throw new RuntimeException("Cursor is in an unexpected state.");
      		}
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
    }
    
   /**
    * Builds directory/fileName and refuses any name whose canonical path leaves the directory. For
    * a directory /a/feed, ../x resolves to /a/x, which does not start with /a/feed/, so
    * IOException is thrown. A null directory is checked against the canonical working directory.
    */
   private File resolveAssetFile(File directory, String fileName) throws IOException {
		File file = new File(directory, fileName);
		File base = directory != null ? directory : new File("");
		String basePath = base.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid asset file name: " + fileName);
		}
		return file;
   }

   /**
    * Readable name of a DownloadManager status code for the log.
    */
   private String getDMStatusText(int status) {
		String statusText;
		switch (status) {
			case android.app.DownloadManager.STATUS_FAILED:
				statusText = "Failed";
				break;
			case android.app.DownloadManager.STATUS_PAUSED:
				statusText = "Paused";
				break;
			case android.app.DownloadManager.STATUS_PENDING:
				statusText = "Pending";
				break;
			case android.app.DownloadManager.STATUS_RUNNING:
				statusText = "Running";
				break;
			case android.app.DownloadManager.STATUS_SUCCESSFUL:
				statusText = "Successful";
				break;
			default:
				statusText = "Unexpected download status=" + status;
				break;
		}
		
		return statusText;
   }       
    
    /**
     * Picks the directory layout from the feed's stored optimized flag; a feed with no status row
     * is treated as optimized.
     */
    public File getFeedDirectory(String feedId, String subscriberId) {	
    	StatusFeedDAO statusFeedDAO= new StatusFeedDAOImpl();
    	File dircontent = null;
		try {
	    	StatusFeed statusFeed = statusFeedDAO.find(feedId);
	    	if(statusFeed!=null) {
	    		dircontent = getFeedDirectory(feedId, subscriberId, statusFeed.optimized);
	    	} else {
	    		dircontent = getFeedDirectory(feedId, subscriberId, true);
	    	}
		} catch (DataAccessException e) {
			e.printStackTrace();
		} catch (IllegalStateException iae) {
			iae.printStackTrace();
		}
    	
    	// Null when the status lookup throws DataAccessException or IllegalStateException.
    	return dircontent;
    }
    
    /**
     * Optimized feeds share one directory named by feed id; other feeds get a directory per
     * subscriber.
     */
    private File getFeedDirectory(String feedId, String subscriberId, boolean optimized) {	
    	String name = feedId;
    	if(!optimized){
    		// Same feed id with a different subscriber gives a different name, so each
    		// subscriber's copy stays separate.
    		name = GUID.string2GUID(feedId+subscriberId); 
    	}
	    // Path under external storage: Android/data/<package>/files/<applicationCode>/<name>,
	    // created with mkdirs if missing.
	    String caheDir=Environment.getExternalStorageDirectory().getPath()+"/Android/data/"+MobileLibraryFactory.getInstance().getContext().getPackageName()+"/files/";    		
    	File directory = new File(caheDir+applicationCode+"/"+name);
		
		if(!directory.exists()) {
			directory.mkdirs();
		}

		return directory;
    }
    
    /**
     * Reports a download error to FeedServiceSync; does nothing unless both the entry and the
     * exception are present.
     */
    private void notifyDownloadError(LeapException leapException, FeedEntry feedEntry, String subscriberId) throws DataAccessException {
    	if(feedEntry!=null && leapException!=null){
			FeedVO feedVO = new Feed();
			SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
			Feed feed = subscribedFeedDAO.find(feedEntry.getFeedId(), subscriberId);
			
			// An unknown feed is reported with an empty Feed value rather than null.
			if(feed!=null) {
				feedVO = feed.toVO();
			}

			FeedServiceSync.getInstance().notifyDownloadError(leapException,feedEntry.toVO(),feedVO);
		}
    }

    /**
     * Merges a new queue row with the one already queued for the same asset. It returns the row to
     * save, or null when the new action is delete, when none of the listed action pairs match, or
     * when ids differ. The queued row is finished whenever the ids match.
     */
    private AssetDownload processAssetDownload(AssetDownload assetDownload,AssetDownload assetDownloadQueue ){
    	AssetDownload assetDownloadReturn = null;

    	try {
    		FeedEntry feedEntryAssetDownload = new FeedEntry();
    		byte[] dataUpdate1 = Base64.decode(assetDownload.feedEntry);
    		ByteArrayInputStream bais = new ByteArrayInputStream(dataUpdate1);
    		DataInputStream dis = new DataInputStream(bais);        			
    		feedEntryAssetDownload.readObject(dis);
    		dis.close();
 
    		FeedEntry feedEntryAssetDownloadQueue = new FeedEntry();
    		byte[] dataUpdate2 = Base64.decode(assetDownloadQueue.feedEntry);
    		ByteArrayInputStream bais1 = new ByteArrayInputStream(dataUpdate2);
    		DataInputStream dis1 = new DataInputStream(bais1);        			
    		feedEntryAssetDownloadQueue.readObject(dis1);
    		dis1.close();
    		AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();

    		// Different asset or feed ids return null and leave the queued row untouched.
    		if( (feedEntryAssetDownload.getAssetContent().assetId.equals(feedEntryAssetDownloadQueue.getAssetContent().assetId)) && 
    				(feedEntryAssetDownload.getFeedId().equals(feedEntryAssetDownloadQueue.getFeedId()))) {

    			// An add replaces whatever was queued.
    			if( feedEntryAssetDownload.getAssetContent().getAction()==AssetContentVO.ACTION_ADD ){
    				assetDownloadReturn=assetDownload;
    			}
    			// An update over a queued action 0 is merged with operation 1; over a queued
    			// action 1 the new row is kept; any other queued action leaves null.
    			if( feedEntryAssetDownload.getAssetContent().getAction()==AssetContentVO.ACTION_UPDATE ){
    				switch(feedEntryAssetDownloadQueue.getAssetContent().getAction()){
    				case 0:
    					assetDownloadReturn=serializedFeedEntry(feedEntryAssetDownload, feedEntryAssetDownloadQueue,1,0);
    					assetDownloadReturn.optimized=assetDownload.optimized;
    					break;
    				case 1:
    					assetDownloadReturn=assetDownload;
    					break;								
    				}		
    			}
    			// Metadata over a queued action 0 is merged with operation 3, keeping the queued
    			// file details; over a queued action 1 or 3 the new row replaces it.
    			if(feedEntryAssetDownload.getAssetContent().getAction()==AssetContentVO.ACTION_METADATA){
    				switch(feedEntryAssetDownloadQueue.getAssetContent().getAction()){
    				case 0:
    					assetDownloadReturn=serializedFeedEntry(feedEntryAssetDownload, feedEntryAssetDownloadQueue,3,0);
    					assetDownloadReturn.optimized=assetDownload.optimized;
    					break;
    				case 1:
    					assetDownloadReturn=assetDownload;
    					break;

    				case 3:
    					assetDownloadReturn=assetDownload;
    					break;
    				}
    			}
    			// A delete means nothing is re-queued, and the queued row is still finished below.
    			if(feedEntryAssetDownload.getAssetContent().action==AssetContentVO.ACTION_DELETE){
    				assetDownloadReturn=null;
    			}
    			try {
    				// Removing the old row here is what keeps one row per asset after processQueue
    				// saves the result.
    				assetDownloadDAO.finishDownload(assetDownloadQueue);
    			} catch (DataAccessException e) {
    				Logger.log(1,this,e.toString());
    				e.printStackTrace();
    			}

    		}
    	} catch (IOException e) {
    		Logger.log(1,this,e.toString());
    		e.printStackTrace();
    	}
    	return assetDownloadReturn;
    }

    /**
     * Builds a new queue row from a merged entry. Operation 3 takes the file fields from the
     * queued entry; any other operation takes them from the new one. The merged entry's action
     * becomes operationQueue, and both callers pass 0.
     */
    private AssetDownload serializedFeedEntry(FeedEntry feedEntry,FeedEntry feedEntryQueue, int operation, int operationQueue){
        AssetDownload assetDownload = new AssetDownload();
                 
    	// The new entry keeps its metadata but inherits the queued entry's URL, checksum, size,
    	// id, name, dates and version, so the pending file download is not lost.
    	if( operation==3){
    		assetDownload.url = feedEntryQueue.getAssetContent().remoteUrl;
    		assetDownload.checksum = feedEntryQueue.getAssetContent().checksum;
    		assetDownload.size = feedEntryQueue.getAssetContent().fileLength;
    		assetDownload.assetId=feedEntryQueue.getAssetContent().assetId;

    		feedEntry.getAssetContent().remoteFile=feedEntryQueue.getAssetContent().remoteFile;
    		feedEntry.getAssetContent().remoteUrl=feedEntryQueue.getAssetContent().remoteUrl;
    		feedEntry.getAssetContent().fileLength=feedEntryQueue.getAssetContent().fileLength;
    		feedEntry.getAssetContent().assetId=feedEntryQueue.getAssetContent().assetId;
    		feedEntry.getAssetContent().name=feedEntryQueue.getAssetContent().name;
    		feedEntry.getAssetContent().creationDate=feedEntryQueue.getAssetContent().creationDate;
    		feedEntry.getAssetContent().updateAt=feedEntryQueue.getAssetContent().updateAt;
    		feedEntry.getAssetContent().version=feedEntryQueue.getAssetContent().version;
    		feedEntry.getAssetContent().checksum=feedEntryQueue.getAssetContent().checksum;   
    	} else {
     		assetDownload.assetId=feedEntry.getAssetContent().assetId;
    		assetDownload.url =  feedEntry.getAssetContent().remoteUrl;
    		// A new checksum sent as the text null falls back to the queued entry's checksum.
    		if(feedEntry.getAssetContent().getChecksum().equals("null")){
    			assetDownload.checksum =feedEntryQueue.getAssetContent().checksum;
    		}else{
    			assetDownload.checksum =feedEntry.getAssetContent().checksum;
    		}
       		assetDownload.size = feedEntry.getAssetContent().fileLength;
    	}

    	// The caller still sets optimized, subscriberId and downloable on the returned row.
    	feedEntry.getAssetContent().action=operationQueue;
    	assetDownload.feedId = feedEntry.getFeedId();
    	assetDownload.downloadManagerId = 0;
    	assetDownload.checkIn = new Date().getTime();
    	assetDownload.failedCount = assetDownload.failedCount;
    	assetDownload.onDemand = feedEntry.getAssetContent().downloadOnlyOnDemmand ? 1 : 0;
    	assetDownload.onlyWifi = feedEntry.getAssetContent().downloadOnlyOnWifi ? 1 : 0;
    	
    	ByteArrayOutputStream baosUpdate = new ByteArrayOutputStream();
    	DataOutputStream dosUpdate = new DataOutputStream(baosUpdate);
    	try {
    		feedEntry.writeObject(dosUpdate);
    		dosUpdate.close();
    	} catch (IOException e) {
    		Logger.log(1,this,e.toString());
    		e.printStackTrace();
    	}
    	byte[] dataUpdateSave = baosUpdate.toByteArray();
    	// Re-serialized after the edits above so the stored entry matches the row; a write failure
    	// is only logged and leaves partial bytes.
    	assetDownload.feedEntry = new String(Base64.encode(dataUpdateSave));

    	return assetDownload;
    }    
    
    public boolean isCancelDownload(){
		return cancelDownload;
	}

	public void setCancelDownload(boolean cancelDownload){
		this.cancelDownload = cancelDownload;
	}
	
	/**
	 * Pausing all also cancels the current run; passing false clears both flags. The worker is
	 * woken either way.
	 */
	public void setPauseAllDownload(boolean pauseAllDownload){
		Log.d(TAG, "setPauseAllDownload");
    	this.pauseAllDownload=pauseAllDownload;
    	this.cancelDownload=pauseAllDownload;
    	synchronized(thread) {
	     	thread.notifyAll();
    	}
    }
	
	public boolean isPauseAllDownload(){
     	return pauseAllDownload;
    }
	
	/**
	 * Maps a download failure to a LeapException code. The instanceof checks run in order and the
	 * first match wins: 602 for no connection, which also fires the communication-failure
	 * notification, 633 for a connection error, the JSON-RPC error code for JSONRPCException, and
	 * 0 for anything else.
	 */
	private LeapException processException(Exception exception) throws LeapException {
	    LeapException leapException = null;

	    if (exception instanceof NoConnectionException) {
	    	ComunicationFailure.sendNotification(); 
	        leapException = new LeapException(602, "LeapFeedingModule", exception);

	    } else if (exception instanceof ConnectionException) {
	    	leapException =  new LeapException(633, "LeapFeedingModule", exception);

	    } else if (exception instanceof JSONRPCException) {
	    	int erroCode =  ((JSONRPCException) exception).getErrorCode();
	    	leapException = new LeapException(erroCode, "LeapCentral", exception);

	    } else {
	    	leapException = new LeapException(0, "LeapFeedingModule", exception);
	    }

	    return leapException;
	}	
	
	/**
	 * Returns the next row to download, or null when paused or nothing is pending. Rows already
	 * finished in the background are processed first on every call.
	 */
	public AssetDownload getFromQueue(){
		this.procesBackgroundDownload();

    	AssetDownload assetDownload = null;

    	// Paused returns before any DAO query, so processCurrentDownload stops.
    	if(this.pauseAllDownload){
    		return assetDownload;
    	}

    	ProfileServiceImpl profileService = new ProfileServiceImpl();
		String subscriberId = profileService.getCurrentSubscriber();

    	AssetDownloadDAOImpl assetDownloadDAO = new AssetDownloadDAOImpl();
    	// While a feed update is running only that feed's rows are considered; optimized rows are
    	// preferred over others in both cases.
    	if(updatingFeed!=null)
	    	try {
		    	assetDownload = assetDownloadDAO.getNextPendingDownloadOptimized(subscriberId,updatingFeed);
		    	if(assetDownload==null)
		    		assetDownload = assetDownloadDAO.getNextPendingDownload(subscriberId,updatingFeed);  

	    	} catch (DataAccessException e) {
				e.printStackTrace();
			}
    	else
    		try {
    			assetDownload = assetDownloadDAO.getNextPendingDownloadOptimized(subscriberId);
    			if(assetDownload==null)
    				assetDownload = assetDownloadDAO.getNextPendingDownload(subscriberId);  

    		} catch (DataAccessException e) {
    			e.printStackTrace();
    		}
    	
        return assetDownload;
    }
    
    /**
     * Clears the cancel flag and wakes the worker. Thread.start on a thread that has already ended
     * throws IllegalThreadStateException, which the catch logs.
     */
    public void resume() {
       	Log.i(TAG, "resume");
    	this.cancelDownload = false;
     	synchronized(thread) {
	     	try {
	    		if(thread.isAlive())
	    			thread.notifyAll();
	    		else
	    			thread.start();

	     	} catch (Exception e) {
	     		e.printStackTrace();
	     	}
    	}
    }
	
    /**
     * Sets the cancel flag, which stops processCurrentDownload before its next item and makes
     * onFinishDownload report a cancel.
     */
    public void pause() { 
       	Log.i(TAG, "pause");
    	this.cancelDownload = true;
    	synchronized(thread) {
	    	try {
				// wakes the worker, which then downloads nothing until resume
				thread.notifyAll();
	     	} catch (Exception e) {
	     		e.printStackTrace();
	     	}
	     }
    }
    
    /**
     * Limits getFromQueue to this feed's rows until notityStopUpdateFeed and wakes the worker so
     * it picks that up.
     */
    public void notityStartUpdateFeed(String feedId) {
       	Log.d(TAG, "notityStartUpdateFeed");
       	updatingFeed = feedId;
       	synchronized(thread) {
	       	thread.notifyAll();
    	}
    }
    
    /**
     * The feedId argument is not compared; any call removes the restriction.
     */
    public void notityStopUpdateFeed(String feedId) {
       	Log.d(TAG, "notityStopUpdateFeed");
       	updatingFeed = null;
       	synchronized(thread) {
	       	thread.notifyAll();
    	}
    }
    
    /**
     * One normal sync pass: order the feeds, announce the pass, sync and drain the queue for each
     * eligible feed, re-subscribe feeds whose optimized flag changed, then report whether failed
     * downloads remain.
     */
    private synchronized void checkSubscribedFeeds() {
    	try {
    		System.out.println(">>>> checkWebSocketConnection");
    		UpdateFeedManager updateFeedManager = UpdateFeedManager.getInstance();
    		FeedServiceSync feedingService = FeedServiceSync.getInstance();
    		FeedList subscribedFeedList = feedingService.retrieveSubscribedFeedsWithoutCallFlag(3);
    		FeedList feedListOrdered = new FeedList();
    		
    		/**
    		 * En el caso de que haya definida una priorización de actualización de feeds, esta lista permite 
    		 * priorizar la sincronización de los feeds.
    		 */
    		for (int i = 0, sizei =priorityFeeds.size(); i < sizei; i++) {
    			// A plain name adds the first feed with that name and stops the inner scan; a
    			// wildcard adds every matching feed. With priorities news and *TABLE* and feeds A
    			// (Table), news (Document), B (Table), the order is news, A, B.
    			String feedName = priorityFeeds.elementAt(i);
    			for (int j = 0, sizej = subscribedFeedList.size(); j < sizej; j++) {
    				Feed feed = subscribedFeedList.get(j);
    				if(feed.name.equals(feedName) && !feedListOrdered.contains(feed)) {
    					feedListOrdered.add(feed);
    					break;
    				}
    				if ((feedName.equals("*TABLE*") && feed.type.equals("Table") || (feedName.equals("*ASSET*") && feed.type.equals("Document")))
    						&& !feedListOrdered.contains(feed)) {
    					feedListOrdered.add(feed);
    				}
    			}
			}
    		
    		// the priority feeds go first, the other subscribed feeds after them
    		for (int j = 0, sizej = subscribedFeedList.size(); j < sizej; j++)
    			if (!feedListOrdered.contains(subscribedFeedList.get(j)))
    				feedListOrdered.add(subscribedFeedList.get(j));
    		
    		int feedsNumber = feedListOrdered.size();
    		int feedsToReconcile = 0;
    		
			Context context = MobileLibraryFactory.getInstance().getContext();
			SharedPreferences session =  context.getSharedPreferences("Session", Context.MODE_PRIVATE);
			String sequences = session.getString("sequences", "");
			boolean autoAcceptOndemand = Boolean.parseBoolean(session.getString("autoAcceptOnDemand", "false"));
			
    		// One count per saved id:seq entry; f1:5;f2:9; gives 2 because split drops the
    		// trailing empty piece.
    		if(sequences!=null && sequences.length()>0)
    			feedsToReconcile = sequences.split(";").length;
    	    		
    		feedingService.feedingSynchronizationStartedNotification(feedsNumber,feedsToReconcile);

    		SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
    		String subscriberId = session.getString("currentSubscriber", null);

    		int size = feedListOrdered.size();    		
    		for (int i = 0; i < size; i++) {
    			feedingService.feedingFeedsAvailableForSyncNotification(size-i);
    			Feed feed = feedListOrdered.get(i);
    			boolean optimized = feed.optimized;
    			// The stored record replaces the listed feed, but the listed optimized flag is
    			// kept to compare with the stored one.
    			feed=subscribedFeedDAO.find(feed.idFeed, subscriberId);
    			if(optimized==feed.isOptimized()){
    				// Auto-accept downloads every feed; otherwise the feed must be marked for
    				// download, and a Wi-Fi-only feed needs Wi-Fi reachable.
    				if(autoAcceptOndemand || (feed.download && ((feed.onlyWifi && DeviceConnection.networkWifiReachable()) || !feed.onlyWifi))) {
    					try {
    						updateFeedManager.synchronize(feed.idFeed);
							// The queue is drained after each feed's sync, so that feed's new rows
							// download before the next feed is synced.
							processCurrentDownload();
    					} catch (Exception e) {
    						Logger.log(e);
    						e.printStackTrace();
    					}
    				}
    				// On-demand feeds not yet accepted only announce that content is available.
    				if (!autoAcceptOndemand && feed.onDemand && !feed.download) {
    					feedingService.notifyReceiveOnDemandContent(feed);
    				}
    			} else {
					// A changed optimized flag is handled by cancelling and subscribing again
					// instead of syncing.
					feedingService.cancelSubscription(feed.idFeed, 0);
					feedingService.subscribeToFeed(feed.idFeed, feed.isManaged, 0);
    			}
    		}		

			try {
	    		AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();                    
	    		// Rows still pending after failures choose which of the two finish notifications
	    		// is sent.
	    		ArrayList<AssetDownload> failList = assetDownloadDAO.getPendingFailedDownload(subscriberId);
    			int size1 = failList.size();
    			if (size1 > 0) {
    	    		Log.d(TAG, ">>> processDownloadFinished with " + size1 + " fails.");
    				feedingService.feedingSynchronizationFinishedWithPendingNotification(size1);
    			} else {
    				feedingService.feedingSynchronizationFinishedNotification();
    			}
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
		} catch (Exception e){
			Logger.log(e);
			e.printStackTrace();
		}
    }
     
    /**
     * Takes rows from getFromQueue one at a time until it returns null or a cancel is requested.
     * Exceptions for one row are logged and the loop moves on.
     */
    private void processCurrentDownload(){
		while (true) {
	        AssetDownload document = getFromQueue();
	        if (document != null && !cancelDownload) {
	        	try{
	        		// Without a checksum, and without ignoreEmptyChecksum, the row is finished and
	        		// never downloaded.
	        		if (document.checksum.length() == 0 && !ignoreEmptyChecksum) {
	        			AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
	            		assetDownloadDAO.finishDownload(document);
	        			continue;
	        		}

	        		// Wi-Fi-only rows are skipped while Wi-Fi is unreachable; other rows always
	        		// proceed.
	        		if((DeviceConnection.networkWifiReachable() && document.onlyWifi == 1) || document.onlyWifi == 0) {
	            		// Rows past the retry limit are finished here, which removes them from the
	            		// queue.
	            		if (document.failedCount > MAX_RETRIES){
	            		    FeedingModuleManagerImpl.writeDownLog("FAIL: "+document.assetId);
	            			AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
		            		assetDownloadDAO.finishDownload(document);
	            		} else {
                		    FeedingModuleManagerImpl.writeDownLog("TRY: "+document.assetId);
	            			processDownload(document);
                		    FeedingModuleManagerImpl.writeDownLog("FINISH: "+document.assetId);
	            		}
	            	}
	        	} catch(Exception e){
       		    	FeedingModuleManagerImpl.writeDownLog("FAIL: "+document.assetId);
	        		e.printStackTrace();
	          	}
	        } else {
	        	return;
	        }
		}
    }
    
    /**
     * Conciliation pass: save sequence numbers and reset feed tables, compare feeds, then drain
     * the queue and run a normal pass. Only the branch where conciliation ran leaves conciliation
     * mode and reports it finished.
     */
    private void conciliateSubscribedFeeds() {
    	try {
	    	Log.d(TAG, ">>> conciliateSubscribedFeeds");
    		FeedServiceSync.getInstance().notifyReconcileStarted();
    		// Must run before conciliate, which reads the sequences saved here.
    		clearData();
 
    		if(conciliate()) {
        		Log.d(TAG, ">>> processCurrentDownload");
    			processCurrentDownload();
    			checkSubscribedFeeds();

    			MobileLibraryFactory.getInstance().setInConciliationMode(false);
    			FeedServiceSync.getInstance().notifyReconcileFinished(); 
    		} else {
        		Log.d(TAG, ">>> checkSubscribedFeeds");
    			checkSubscribedFeeds();
    		}
    		
    		Log.d(TAG, ">>> conciliateSubscribedFeeds Finished");
    	} catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Only for a logged-in session: saves each subscribed feed's id and sequence number, then
     * drops every table named like feed% and recreates the status, download and visibility tables.
     */
    private void clearData() throws Exception{  
    	Log.d(TAG, ">>> clearData");
		Context context =MobileLibraryFactory.getInstance().getContext();

		SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
		String isLogged = session.getString("isLogged", null);
		// The stored value must be the text true; null or anything else skips all work.
		if(Boolean.parseBoolean(isLogged)) {
			FeedServiceSync feedingService =  FeedServiceSync.getInstance();
			FeedVOList subscribeFeedList = feedingService.retrieveSubscribedFeeds("LITE_CONTENT_MANAGEMENT");
			String sequences="";

			Iterator <FeedVO>it;
			for (it=subscribeFeedList.iterator(); it.hasNext();) {
				FeedVO feedVO = it.next();
				// Builds entries such as f1:5;f2:9; which getSequenceNumber later splits.
				sequences+=feedVO.getIdFeed()+":"+feedVO.getSequenceNumber()+";";
			}
			SharedPreferences.Editor editor = session.edit();
			editor.putString("sequences", sequences);
			editor.commit(); 
      
       		DataBaseHelper databaseHelper =DataBaseHelper.getInstance();
       		// SQLite LIKE is case-insensitive for ASCII, so any table whose name starts with feed
       		// in any case is dropped.
       		Cursor cursor = databaseHelper.getDataBase().rawQuery("SELECT name FROM sqlite_master WHERE type='table' and name like 'feed%'", null);
       		while (cursor.moveToNext()) {
      			String result = cursor.getString(0);
      			databaseHelper.getDataBase().execSQL("DROP TABLE IF EXISTS "+result);
       		}
       		cursor.close();     
       		
       		new StatusFeedDAOImpl().createTable();
       		new AssetDownloadDAOImpl().createTable();
       		new AssetVisibilityDAOImpl().createTable();
       		Log.d(TAG, ">>> clearData OK");
       		
		}
    }
    
    /**
     * Compares each subscribed feed's status sequence number with the one clearData saved, marks
     * feeds that are behind for conciliation and syncs them. Returns true whenever saved sequences
     * existed, even if some feeds failed; the saved list is cleared before returning.
     */
    private boolean conciliate(){
    	Log.d(TAG, ">>> conciliate");
        boolean reconcileDone = false;
    	Context context = MobileLibraryFactory.getInstance().getContext();
		SharedPreferences session =  context.getSharedPreferences("Session", Context.MODE_PRIVATE);
		
		try{
			String sequences = session.getString("sequences", "");
    		if(sequences!=null && sequences.length()>0) {
    			FeedServiceSync feedingService =  FeedServiceSync.getInstance(); 
    			// Set before any work, so per-feed errors still count as a done reconciliation.
    			reconcileDone = true;
    			String[] feedSeqs = sequences.split(";");    			
    			FeedList subscribedFeedList = FeedingModuleFactory.getInstance().getFeedService().retrieveSubscribedFeeds(0);
    			FeedList feedListOrdered = new FeedList();
    			
    			int i=0;
    			for (int j=0 , sizei=priorityFeeds.size() ;j< sizei; j++) {
    				String feedName = priorityFeeds.elementAt(j);
    				for (int k = 0, sizej = subscribedFeedList.size(); k < sizej; k++) {
    					Feed feed = subscribedFeedList.get(k);
    					if(feed.name.equals(feedName) && !feedListOrdered.contains(feed)) {
    						feedListOrdered.add(feed);
    						break;
    					}
    					if ((feedName.equals("*TABLE*") && feed.type.equals("Table") || (feedName.equals("*ASSET*") && feed.type.equals("Document")))
        						&& !feedListOrdered.contains(feed)) {
        					feedListOrdered.add(feed);
        				}
    				}
    			}
    			
    			// Unlike checkSubscribedFeeds, no priorities or no matches use the subscribed list
    			// itself, and the append loop below then adds nothing.
    			if(priorityFeeds.size()==0 || feedListOrdered.size()==0)
    				feedListOrdered = subscribedFeedList;
    			for (int k = 0, sizek = subscribedFeedList.size(); k < sizek; k++)
    				if (!feedListOrdered.contains(subscribedFeedList.get(k)))
    					feedListOrdered.add(subscribedFeedList.get(k));
    			    			    			
    			StatusFeedDAO statusFeedDAO= new StatusFeedDAOImpl();  		

    			feedingService.feedingSynchronizationStartedNotification(feedListOrdered.size(),feedSeqs.length);
    	   		int size = feedListOrdered.size();
    			for (i=0 ; i<size; i++) {
    				feedingService.feedingFeedsAvailableForSyncNotification(size-i);
    				Feed feed = feedListOrdered.get(i);
    				
    				// Empty when the feed is not in the saved list, which makes parseInt below
    				// throw and reports the feed as failed.
    				String seqNum = getSequenceNumber(feedSeqs, feed.getIdFeed());
    				try {
    					StatusFeed statusFeed  = statusFeedDAO.find(feed.getIdFeed());
    					if (statusFeed != null) {
	    					Log.d(TAG, ">>> conciliateSubscribedFeeds " + statusFeed.name);
        					UpdateFeedManager updateFeedManager = UpdateFeedManager.getInstance();
        	    			updateFeedManager.setEvent("conciliate");
    	        			// A status at 4 with a saved 7 is behind and marked conciliate; equal
    	        			// or newer is not.
    	        			if(Integer.parseInt(statusFeed.sequenceNumber) < Integer.parseInt(seqNum)) {
    		        			statusFeed.conciliate = true;
        	    				feedingService.feedingFeedSyncStartedNotification(feed.getIdFeed(), true);
    	        			} else {
    		        			statusFeed.conciliate = false;
    	        				feedingService.feedingFeedSyncStartedNotification(feed.getIdFeed(), false);
    	        			}
    	        			statusFeedDAO.save(statusFeed);
    	            		updateFeedManager.synchronize(feed.idFeed);
				        	feedingService.feedingFeedSyncFinishedNotification(feed.getIdFeed(),false,null);
    	            	}
    				} catch(Exception e) {
			    		Log.d(TAG, ">>> clearData error");
    					e.printStackTrace();
    					
    					Logger.log(1,this,e.toString());
    	    			// Each feed's failure is reported with code 0 and the loop goes on to the
    	    			// next feed.
    	    			LeapException lex = new LeapException(0, "LeapFeedingModule", e);
    					feedingService.feedingFeedSyncFinishedNotification(feed.getIdFeed(), false, lex);
    				}
    			}
    		}
		}catch (LeapException e) {
    		Log.d(TAG, ">>> conciliate error");
			e.printStackTrace();
		}
    	
		// Cleared after a LeapException too, so the next pass does not reconcile the same data
		// again.
		SharedPreferences.Editor editor = session.edit();
		editor.putString("sequences", "");
		editor.commit();
		Log.d(TAG, ">>> conciliate OK");
		return reconcileDone;
	}
    
	/**
	 * Returns the number after the colon for the entry whose id matches, or an empty string. With
	 * f1:5 and f2:9, f2 gives 9.
	 */
	private String getSequenceNumber(String[] feedSeqs, String feedId) {
		String seq;
		String feed;
		
		for (int i = 0; i < feedSeqs.length; i++) {
			// Every entry must contain a colon: indexOf returns -1 otherwise and substring throws.
			feed = feedSeqs[i].substring(0,feedSeqs[i].indexOf(":"));
			seq = feedSeqs[i].substring(feedSeqs[i].indexOf(":")+1);
			
			if(feed.equals(feedId)) {
				return seq;
			}
		}
		
		seq = "";
		return seq;
	}
}
