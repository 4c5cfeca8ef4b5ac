/*
 * Runs one background worker that drains a stored queue of feed asset downloads, fetches each file
 * over HTTP into a per-feed folder, checks its MD5 against the expected checksum, and then hands
 * the entry to the asset store and notifies listeners. processQueue turns incoming feed entries
 * into queue rows, merging them with any row already pending for the same asset, and
 * conciliateFeed settles files already on disk. The worker loop takes rows through getFromQueue
 * and runs processDownload, which calls downloadFile. Each row keeps its FeedEntry as Base64 of
 * the writeObject bytes, decoded with readObject before use. The worker reads the cancelDownload,
 * pauseAllDownload and updatingFeed flags, and each setter wakes it with notifyAll on the thread
 * object.
 */
package com.nordenia.leaplibrary.feeding.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.FileMD5Hash;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetContent;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetDownload;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedEntry;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.communications.ComunicationFailure;
import com.nordenia.leaplibrary.jsonrpc.api.ConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCException;
import com.nordenia.leaplibrary.jsonrpc.api.NoConnectionException;
import com.nordenia.leaplibrary.log.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.bouncycastle.util.encoders.Base64;

public class DownloadManager {
	
	private static DownloadManager instance;
	private static final String TAG = "DownloadManager";
	/**
	 * Idle wait of 300000 ms (five minutes) before the worker re-runs the feed update and polls
	 * the queue again.
	 */
	private static final int SLEEP_TIME = 1000 * 300;
	/**
	 * A row is attempted while failedCount is at most this value, so a row at 11 is closed as
	 * failed instead of downloaded.
	 */
	private static final int MAX_RETRIES = 10;
	
	/**
	 * 1 MiB, used both as the BufferedInputStream size and as the read buffer in downloadFile.
	 */
	private final int CHUNK_SIZE = 1024 * 1024;
	/**
	 * Used only as the monitor that makes processQueue calls run one at a time.
	 */
	private Boolean locked = true;
	private DownloaderThread thread;
	private float currentProgress;
	private boolean cancelDownload = false;
	private boolean pauseAllDownload = false;
	/**
	 * Read once when the singleton is built and used as a folder level under the app's external
	 * files directory.
	 */
	private String applicationCode =  MobileLibraryFactory.getInstance().getApplicationCode();
	
	
	private String updatingFeed; // FeedId currently updating. If set, the downloads from that feed gets higher priority


	/**
	 * When true, rows with an empty checksum are still downloaded and accepted without an MD5
	 * check. When false, the worker closes them without downloading them.
	 */
	private boolean ignoreEmptyChecksum;
	
	/**
	 * Host string whose presence in a download URL allows generateAlternativeCDN to rewrite that
	 * URL.
	 */
	private static final String INITIAL_CDN_URL = "cdn.softlayer.net";
	
	/**
	 * Worker with two nested loops. The outer loop runs UpdateFeedManager.update(), and the inner
	 * loop processes queued rows until none is returned or downloads are cancelled. It then waits
	 * on its own monitor, which is the one pause, resume and the feed notifiers signal.
	 */
	private class DownloaderThread extends Thread {
		
		public DownloaderThread() {
			super("DownloaderThread");

		}
		
		@Override
	    public void run() {
	    	while (true) {
	    		UpdateFeedManager ufm = UpdateFeedManager.getInstance();
	    		ufm.update();
	    		while (true) {
	                
					AssetDownload asset = getFromQueue();
					if (asset != null && !cancelDownload) {
	                	try {
	                		// With no checksum and no permission to skip it, the file could never
	                		// be verified, so the row is closed without a download.
	                		if (asset.checksum.length() == 0 && !ignoreEmptyChecksum) {
	                			AssetDownloadDAO dao = new AssetDownloadDAOImpl();            			
	                			dao.finishDownload(asset);
	                			continue;
	                		}
	                		// Wi-Fi-only rows run only on Wi-Fi. Otherwise nothing happens to the
	                		// row on this pass.
	                		if ((DeviceConnection.networkWifiReachable() && asset.onlyWifi == 1)
	                				|| asset.onlyWifi == 0) {
	                			
	                			// Example: failedCount 10 is still tried, while 11 logs FAIL and
	                			// the row is closed.
	                			if (asset.failedCount <= MAX_RETRIES) {	                				
	                    			FeedingModuleManagerImpl.writeDownLog("TRY: " + asset.assetId);
	                				processDownload(asset);
	                				FeedingModuleManagerImpl.writeDownLog("FINISH: " + asset.assetId);	                				
	                			} else {
	                				FeedingModuleManagerImpl.writeDownLog("FAIL: " + asset.assetId);
	                				AssetDownloadDAO dao = new AssetDownloadDAOImpl();            			
	                    			dao.finishDownload(asset);
	                			}

	                    	}
						} catch (Exception e) {
							FeedingModuleManagerImpl.writeDownLog("FAIL: " + asset.assetId);
							e.printStackTrace();
						}
	                } else {
	                	// Reached when the queue is empty, paused, or cancelled. The wait ends
	                	// after SLEEP_TIME or on notifyAll, and the break returns to the outer
	                	// loop so the feed update runs again.
	                	try {
	                		synchronized (this) {
	                			wait(SLEEP_TIME);
	                		}
	                		break;
	                	} catch (Exception e) {
	                		e.printStackTrace();
	                		break;
	                	} 	       
	                }
		        }	  
	    	}
	    }
	}
	
	
	/**
	 * Lazily creates the single instance on first call. Creating it also starts the worker thread.
	 */
	public static DownloadManager getInstance() {
		if (instance == null) instance = new DownloadManager();
		return instance;
	}
	
	private DownloadManager() {
		// Read before the thread starts, because the worker's first pass already depends on it.
		ignoreEmptyChecksum = FeedingModuleFactory.getInstance().ignoreNochecksumDowns();
		thread = new DownloaderThread();
		thread.start();
	}
	
	/**********************************
	 *    Relacionated to downloads   *
	 **********************************/
	
	/**
	 * Method processQueue.
	 * This method do some checkings, and determinate if the new object 
	 * downloads could be replaces the queued and determinate if the file could
	 * be downloaded.
	 * @param f - FeedEntry object. It is a FeedEntry obtain of the feed.json
	 * 			from server and contains an object AssetContent and AssetContentVO 
	 * 			with details of asset file to download or update. 
	 */
	public void processQueue(FeedEntry f, boolean optimized) { 
		// Builds a queue row from the entry, reconciles it with any pending row for the same feed,
		// asset and subscriber, decides whether it may download now, and saves it. Any exception
		// is logged and the entry is dropped.
		AssetDownload assetReturn = null; 	
		synchronized (locked) {			
			try {							
				Context context = MobileLibraryFactory.getInstance().getContext(); 
				SharedPreferences settings = context.getSharedPreferences("Session", 0);				
				String currentSubscriber = settings.getString(
						"currentSubscriber",
						null);
				// Add to download queue
				AssetDAOImpl assetDAO = new AssetDAOImpl();	
				
				//new AssetDownload
				AssetDownload assetDownload = new AssetDownload();
				assetDownload.feedId = f.getFeedId();
				assetDownload.assetId = f.getAssetContent().assetId;
				// checkIn records the enqueue time in milliseconds. failedCount is the new
				// object's starting value plus one.
				assetDownload.checkIn = new Date().getTime();
				assetDownload.failedCount = assetDownload.failedCount + 1;
				assetDownload.url = f.getAssetContent().remoteUrl;
				assetDownload.onDemand = f.getAssetContent().downloadOnlyOnDemmand == true ? 1 : 0;
				assetDownload.subscriberId = currentSubscriber;
				assetDownload.onlyWifi = f.getAssetContent().downloadOnlyOnWifi == true ? 1 : 0;
				assetDownload.optimized = optimized;
				assetDownload.size =  f.getAssetContent().fileLength;
				String checksum = f.getAssetContent().checksum;
				// The literal text "null" is treated like a missing checksum and stored as an
				// empty string.
				if (checksum.equals("null"))
					checksum = "";
				assetDownload.checksum = checksum;
				
				// Write the FeeEntry in the assetDownload object
				ByteArrayOutputStream baos = new ByteArrayOutputStream ();
				DataOutputStream dos = new DataOutputStream (baos);		       
		    	// The whole entry is serialized into the row so the worker and conciliateFeed can
		    	// rebuild it later without the original feed.
		    	f.writeObject(dos);
		    	dos.close();
		    	byte buff[] = baos.toByteArray(); 
		    	assetDownload.feedEntry = new String(Base64.encode(buff));
		    	
		    	assetReturn = assetDownload;
				AssetDownloadDAO dao = new AssetDownloadDAOImpl();
				
				// Only one pending row per feed, asset and subscriber is looked up here. If one
				// exists, processAssetDownload merges both rows and closes the old one, and it may
				// return null to drop the entry.
				AssetDownload assetDownloadQueue = dao.getAssetDownload(
					f.getFeedId(), f.getAssetContent().assetId, currentSubscriber );
				
				//Compare if exists one download pending with this file
				if(assetDownloadQueue != null){
					assetReturn = processAssetDownload(assetDownload, assetDownloadQueue);
				} else {
					// Delete and metadata-only entries with nothing pending need no file, so they
					// are applied directly and never queued.
					if(f.getAssetContent().getAction() == AssetContentVO.ACTION_DELETE || f.getAssetContent().getAction() == AssetContentVO.ACTION_METADATA) {						
						assetDAO.process(f, currentSubscriber); 
						UpdateFeedManager.getInstance().notifyFeedEntry(f);
						return;
					}
				}			
				if(assetReturn != null){
					boolean isDownloable;					
					// An "autoAcceptOnDemand" preference of "true" makes any accessible asset
					// downloadable without the DAO check or the checksum requirement.
					String automaticDownloadOnDemand = settings.getString("autoAcceptOnDemand", "false");
					boolean accesible = f.getAssetContent().accessible;
					if(Boolean.parseBoolean(automaticDownloadOnDemand) && accesible){
						assetReturn.downloable = true;
					} else {
						// If this applications MUST check that it has a valid checksum, then only proceed if we have a valid checksum
						if (assetReturn.checksum != null && !assetReturn.checksum.equals("") || ignoreEmptyChecksum) {
							// Reached only when a checksum exists or empty checksums are allowed.
							// The asset must then be accessible and pass the DAO rule that
							// considers the on-demand flag.
							isDownloable = accesible 
									&& assetDAO.isDownloable(
											f, currentSubscriber,
											f.getAssetContent().downloadOnlyOnDemmand);
							assetReturn.downloable = isDownloable;
						} else {
							assetReturn.downloable = false;
						}
					}			
					boolean isEmpty = true;
					isEmpty = dao.isEmpty();
					
					if (assetReturn != null) {						
						assetReturn.subscriberId = currentSubscriber;
	
						// On an empty queue every row is saved. Otherwise delete entries are not
						// saved.
						if (isEmpty) {
							dao.save(assetReturn);
						}
						else {
							if(f.getAssetContent().action != AssetContentVO.ACTION_DELETE)
								dao.save(assetReturn);
						}				
					}
				}
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
				e.printStackTrace();
			}
		}
				
	}

	
	/**
	 * Method conciliateFeed.
	 * This method replace/save and update the data in data base. 
	 * @param idFeed - feed id
	 */
	public void conciliateFeed(String idFeed) {
		// Reconciles the pending downloads of one feed with the files already in its folder. It
		// then clears the feed's conciliate flag and resumes the worker.
		AssetDownloadDAO dao = new AssetDownloadDAOImpl();
		try {
			Context context = MobileLibraryFactory.getInstance().getContext(); 
			SharedPreferences settings = context.getSharedPreferences("Session", 0);
			String currentSubscriber = settings.getString("currentSubscriber",
					null);
			//Pending Downloads from this feed
			ArrayList<AssetDownload> arrayDownloads = dao
					.getFeedPendingDownload(idFeed);						
			// For each pending row, the stored entry is decoded and pointed at the expected file
			// before the file is examined.
			for (AssetDownload download : arrayDownloads ) {				
				
				//Get the file from queue
				File file = new File(getFeedDirectory(idFeed, currentSubscriber), download.assetId);

				FeedEntry f = new FeedEntry();
				byte buff[] = Base64.decode(download.feedEntry);
		        ByteArrayInputStream bais = new ByteArrayInputStream (buff);
		        DataInputStream dis = new DataInputStream (bais);
		        f.readObject(dis);
		        dis.close();
			    f.getAssetContent().setContentPath(file.getAbsolutePath());
				if( file.exists()){					
					String checksum = FileMD5Hash.getMD5Checksum(file.getAbsolutePath());
					
					// A matching MD5 means the file is complete. The row is closed, the asset is
					// applied, and listeners receive the conciliation.
					if(checksum.equals(download.checksum)){
						dao.finishDownload(download);
						AssetDAOImpl assetDAO = new AssetDAOImpl();
						assetDAO.process(f, currentSubscriber );
						
						Feed feed = new Feed();
						SubscribedFeedDAO feedDao = new SubscribedFeedDAOImpl();
						feed = feedDao.find(idFeed, currentSubscriber);
						FeedVO feedVO = feed.toVO();
						FeedServiceSync.getInstance().notifyConciliation(f.toVO(), feedVO);
					}
				}
				else {
					//Check if it is a compressed file
					if(file.getPath().toLowerCase(Locale.getDefault()).endsWith(".zip") && download.checksum != null){
						
						AssetContentVO assetContentVO = f.getAssetContent().toVO();						
							
						Feed feed = new Feed();
						SubscribedFeedDAO feedDao = new SubscribedFeedDAOImpl();
						feed = feedDao.find(idFeed, currentSubscriber);
						FeedVO feedVO = feed.toVO();
						boolean onlyCheck = FeedServiceSync.getInstance().confirmConciliationDownload(assetContentVO, feedVO );
						if( onlyCheck == false){
							//Updates the pending downld from feed id for a determinate file.
							dao.finishDownload(download);
						}						
					}
				}			
			}		
			//Updates data.
			StatusFeedDAO sfDAO = new StatusFeedDAOImpl();
			// Runs after every row is handled, so the flag is cleared only once the loop
			// completes. Any exception skips both the save and the resume.
			StatusFeed statusFeed = sfDAO.find(idFeed);
			statusFeed.conciliate = false;
			sfDAO.save(statusFeed);						
			resume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Method process the asset downloads
	 */
	private void processDownload(AssetDownload dwn) throws Exception {
		// Downloads one row, verifies it, and either completes it or reschedules it. Every failure
		// path first tries to move the row's URL to the alternative CDN. Only when that rewrite is
		// impossible does it update checkIn and failedCount, and sometimes downloadable.
		Log.d(TAG, ">>> processDownload(): " + dwn.assetId);
		AssetDownloadDAO dao = new AssetDownloadDAOImpl();
		UpdateFeedManager ufm = UpdateFeedManager.getInstance();
		Context context = MobileLibraryFactory.getInstance().getContext(); 
		SharedPreferences settings = context.getSharedPreferences("Session", 0);
		String currentSubscriber = settings.getString("currentSubscriber", null);

		AssetDAOImpl assetDAO = new AssetDAOImpl();
		FeedEntry f = new FeedEntry();		
		try {
			byte buff[] = Base64.decode(dwn.feedEntry);
	        ByteArrayInputStream bais = new ByteArrayInputStream (buff);
	        DataInputStream dis = new DataInputStream (bais);
	        f.readObject(dis);	        
	        dis.close();
	        
	        //Generates the file on the device and then it downloads via HTTP
	        if(ignoreEmptyChecksum){
		        // Rows with an empty checksum and checks disabled go to the alternative CDN when a
		        // rewrite applies. Otherwise they use the URL as stored.
		        if(!dwn.checksum.equals("")){
		        	downloadFile(dwn.url, dwn.feedId, dwn.assetId, f, currentSubscriber);
		        } else {
		        	//if the alternative CDN is set, try replace cdn domain for it.
		        	String urlLocation = settings.getString("alternativeCDN", null);
		        	String localUrl = dwn.url;
		        	String urlChanged = generateAlternativeCDN(urlLocation, localUrl);
		        	if (urlChanged != null){
		        		//propagate changes for database
		        		dwn.url = urlChanged;
		        		dao.save(dwn);
		        	} else {
		        		urlChanged = dwn.url;
		        	}
		        	downloadFile(urlChanged, dwn.feedId, dwn.assetId, f, currentSubscriber);
		        }
	        } else {
	        	 //Generates the file on the device and then it downloads via HTTP
		        if(!dwn.checksum.equals("")){
		        	downloadFile(dwn.url, dwn.feedId, dwn.assetId, f, currentSubscriber);
		        }
	        }
	        
			String feedId = f.getFeedId();
			File directory = getFeedDirectory(feedId, currentSubscriber);
			String nameFile =  dwn.assetId;
			
			File result = new File(directory, nameFile);
			
			//Updates the content path of the object
			f.getAssetContent().setContentPath(result.getAbsolutePath());
			
			//Generates the MD5 checksum.
			String checksum;
			// An empty expected checksum with checks disabled is compared against itself, so the
			// row always counts as verified.
			if(dwn.checksum.equals("") && ignoreEmptyChecksum){
				checksum = dwn.checksum;
			} else {
				checksum = FileMD5Hash.getMD5Checksum(result.getAbsolutePath());
			}
			
			//Compare the checksum on the device whit checksum in the Internet.
			if( checksum.equals(dwn.checksum) ||  MobileLibraryFactory.getInstance().isConciliationMode() ){
				dao.finishDownload(dwn);
				Log.d(TAG, ">>> finishDownload(): " + dwn.assetId);
				SubscribedFeedDAO feedDao = new SubscribedFeedDAOImpl();
				Feed feed = feedDao.find(feedId, currentSubscriber);				
				if(feed.isManaged()){
					//Update the numbers in the local data base
					assetDAO.process(f, currentSubscriber );
				}
				ufm.notifyFeedEntry(f);
			} else {
				//delete the file if exists
				if (result.exists()){
					result.delete();
				}
				//Change for another CDN
				if(!cancelDownload){
					String urlLocation = settings.getString("alternativeCDN", null);
		        	String localUrl = dwn.url;
		        	String urlChanged = generateAlternativeCDN(urlLocation, localUrl);
		        	if (urlChanged != null){
		        		//propagate changes for database
		        		dwn.url = urlChanged;
		        		dao.save(dwn);
		        	} else {
						// Without a CDN rewrite, the row stays queued with a new checkIn but is no
						// longer marked downloadable.
						dwn.checkIn = new Date().getTime();
						dwn.downloable = false;							
						dao.save(dwn);						
		        	}
				}
			}				
		} catch (HttpException http) {
			// Only status codes 408 and 404 are handled. Any other HttpException is only logged
			// and the row is left as it was.
			FeedingModuleManagerImpl.writeDownLog("FAIL: " +  http.getMessage() + " -- " + http.toString()  );
			Logger.log(1, this, http.toString());	
			
				//if it is a not error founded, try with a new CDN.
				if (http.gerErrorCode() == 408) {
					//Change link
					String urlLocation = settings.getString("alternativeCDN", null);
		        	String localUrl = dwn.url;
		        	String urlChanged = generateAlternativeCDN(urlLocation, localUrl);
		        	if (urlChanged != null){
		        		//propagate changes for database
		        		dwn.url = urlChanged;
		        		dao.save(dwn);
		        	}else{
		        		//Assign to the daemon for next try.
			        	dwn.checkIn = new Date().getTime();
			        	dao.save(dwn);
			        	if(currentProgress > 0) {
			        		notifyDownloadError(processException(http), f, currentSubscriber);
			        	}
		        	}
				} else if (http.gerErrorCode() == 404){
					//Change link
					String urlLocation = settings.getString("alternativeCDN", null);
		        	String localUrl = dwn.url;
		        	String urlChanged = generateAlternativeCDN(urlLocation, localUrl);
		        	if (urlChanged != null){
		        		//propagate changes for database
		        		dwn.url = urlChanged;
		        		dao.save(dwn);
		        	}else{
			        	dwn.checkIn = new Date().getTime();
			        	// Each 404 without a rewrite counts as a retry. Past MAX_RETRIES the error
			        	// is reported and the row is marked not downloadable.
			        	dwn.failedCount++;
			        	if (dwn.failedCount > MAX_RETRIES || currentProgress > 0) {
			        		notifyDownloadError(processException(http), f, currentSubscriber);
			        		dwn.downloable = false;
			        	}
			        	dao.save(dwn);
			        	
		        	}
				}
		}catch (FileNotFoundException fnfe) {
			// Handled like a 404, except that no error is reported to listeners.
			FeedingModuleManagerImpl.writeDownLog("FAIL: " +  fnfe.getMessage() + " -- " + fnfe.toString()  );
			Logger.log(1, this, fnfe.toString());	
			//Change link
			String urlLocation = settings.getString("alternativeCDN", null);
        	String localUrl = dwn.url;
        	String urlChanged = generateAlternativeCDN(urlLocation, localUrl);
        	if (urlChanged != null){
        		//propagate changes for database
        		dwn.url = urlChanged;
        		dao.save(dwn);
        	}else{
        		
	        	dwn.checkIn = new Date().getTime();
	        	dwn.failedCount++;
	    		if ( dwn.failedCount > MAX_RETRIES ) {	    			
	    			dwn.downloable = false;
	    		}
	    		dao.save(dwn);
	    		
        	}	
		} catch (Exception e) {
			// Any other failure counts as a retry. Listeners hear of it only once failedCount
			// exceeds MAX_RETRIES.
			FeedingModuleManagerImpl.writeDownLog("FAIL: " +  e.getMessage() + " -- " + e.toString()  );
			Logger.log(1, this, e.toString());	
			
			//Change link
			String urlLocation = settings.getString("alternativeCDN", null);
        	String localUrl = dwn.url;
        	String urlChanged = generateAlternativeCDN(urlLocation, localUrl);
        	if (urlChanged != null){
        		//propagate changes for database
        		dwn.url = urlChanged;
        		dao.save(dwn);
        	}else{
        		
	        	dwn.checkIn = new Date().getTime();
	        	dwn.failedCount++;
	    		if ( dwn.failedCount > MAX_RETRIES ) {	    			
	    			notifyDownloadError(processException(e), f, currentSubscriber);
	    			dwn.downloable = false;
	    		}
	    		dao.save(dwn);
	    		
        	}	
		}
	}

	/**
	 * If the original value contains "cdn.softlayer.net" string then replace the domain for the alternative CDN url received
	 * @param alternativeCDNUrl
	 * @param originalUrl
	 * @return the changed url, or null if it can't be changed
	 */
	private String generateAlternativeCDN(String alternativeCDNUrl, String originalUrl) {
		String urlChanged = null;
    	if(originalUrl.contains(INITIAL_CDN_URL) && 
    			(alternativeCDNUrl != null && !alternativeCDNUrl.equals(""))){    		
	    		String baseUrl = "http://"; 
	    		String sufix = originalUrl.substring(INITIAL_CDN_URL.length()+17, originalUrl.length());
	    		urlChanged = baseUrl + alternativeCDNUrl + sufix;    		
    	} 
    	
    	return urlChanged;
	}


	/**
	 * Method downloadFile.
	 * This method select the file to download.
	 * @param httpPath 			remote url of the asset.
	 * @param filePath 			name of the asset file to save in device.
	 * @throws 					Exception.
	 */
	private void downloadFile(String httpPath, String feedId, String filePath, FeedEntry f, String currentSubscriber) throws Exception {
		// Streams the URL into the asset's file in the feed folder and reports progress about once
		// per second. It throws HttpException(404) on not-found and returns quietly on cancel. The
		// finally block always closes the streams and disconnects.
		InputStream input = null;
		FileOutputStream output = null;
		HttpURLConnection conn = null;		
		new AssetContent();
		AssetContentVO assetVO = f.getAssetContent().toVO();
	    Feed feed = new Feed();
		SubscribedFeedDAO feedDao = new SubscribedFeedDAOImpl();
		feed = feedDao.find(feedId, currentSubscriber);
		FeedVO feedVO = feed.toVO();
		try {
			URL url = new URL(httpPath);
			conn = (HttpURLConnection) url.openConnection();
			
		    // Get the file size
			long totalLength = conn.getContentLength();
            conn.disconnect();

            conn = (HttpURLConnection) url.openConnection();
			
			File result = new File(getFeedDirectory(feedId, currentSubscriber), filePath);
			// Any earlier copy is deleted, so the append-mode stream below always starts from an
			// empty file.
			if (result.exists()) {
				result.delete();
			}	
			
			long resumeFrom = 0;
			
			// resumeFrom is 0 here, so the header asks for the full range, for example
			// "bytes=0-5000" for 5000 bytes.
			String range = "bytes=" + resumeFrom + "-" + totalLength;
			conn.setRequestProperty("Range", range);			
			int HttpResponse = conn.getResponseCode();
			//Check if the code is not found -> then generate the exception.
			if (HttpResponse == 404)
				throw new HttpException(404);
			 
			// Bytes descargados historicamente (hubo pausas) + bytes descargados en esta corrida.
			long downloaded = resumeFrom;
			
			input = new BufferedInputStream(conn.getInputStream(), CHUNK_SIZE);

			output = new FileOutputStream(result, true);
			byte data[] = new byte[CHUNK_SIZE];
			int count;
			long karbytes = 0;
			long lastStep = System.currentTimeMillis();
			
			f.getAssetContent().setContentPath(result.getAbsolutePath());
			FeedServiceSync.getInstance().notifyProgress(0, 0, assetVO, feedVO);
			
			// Cancellation is checked once per chunk read, so a cancel takes effect within one
			// buffer.
			while ((count = input.read(data)) != -1) {
				if (cancelDownload)
					break;
				// Incrementamos la cuenta total de bytes recibidos
				downloaded += count;
				output.write(data, 0, count);
							
				//Calculate the progress
				karbytes += count;
				
				// Example: 524288 of 1048576 bytes gives 0.5. Speed is the bytes read since the
				// last report divided by 1024, over an interval just over a second. Progress is
				// capped at 0.99 until the loop ends, and only then is 1 sent.
				if ((System.currentTimeMillis() - lastStep) > 1000) {
					float downloadProgress = (float) downloaded / totalLength;
					
					// Dont notify download 100% until the download has finished.
					int speed = (int) (karbytes / 1024);
					
					//Notifies the status of the progress
					FeedServiceSync.getInstance().notifyProgress(Math.min(downloadProgress,0.99f), speed, assetVO, feedVO);
					lastStep = System.currentTimeMillis();
					karbytes = 0;
				}
			}						
			if (cancelDownload){
				Log.d(TAG, ">>> cancelDownload(): " + assetVO.getAssetId());
				FeedServiceSync.getInstance().notifyCancelDownload(assetVO, feedVO);
				return;
			}
			FeedServiceSync.getInstance().notifyProgress(1, 0, assetVO, feedVO);
			
		} finally {
			if (output != null) {
				output.flush();
				output.close();
			}
			if (input != null) {
				input.close();
			}
			// Disconnect from HTTP entry.
        	if(conn != null)
        		conn.disconnect();
		}
	}
	
	/**
	 * Chooses the folder layout from the feed's stored optimized flag, using optimized when the
	 * feed has no status. It returns null if the DAO throws DataAccessException or
	 * IllegalStateException.
	 */
	public File getFeedDirectory(String feedId, String currentSubscriber) {
		StatusFeedDAO statusFeedDao = new StatusFeedDAOImpl();
		File result = null;
		try {
			StatusFeed statusFeed = statusFeedDao.find(feedId);
			if (statusFeed != null)
				result = getFeedDirectory(feedId, currentSubscriber, statusFeed.optimized);
			else
				result = getFeedDirectory(feedId, currentSubscriber, true);
		} catch (DataAccessException e) {
			e.printStackTrace();
		} catch (IllegalStateException iae){
			iae.printStackTrace();
		}		
		return result;
	}
	
	private File getFeedDirectory(String feedId, String currentSubscriber, boolean optimized) {
		String folderName = feedId;
		// Optimized feeds share a folder named by the feed id. Others get a folder from
		// GUID.string2GUID of the feed id joined with the subscriber, so each subscriber's copies
		// are kept apart.
		if ( ! optimized ) {
			folderName = GUID.string2GUID(feedId + currentSubscriber);
		}
		// Path is <external storage>/Android/data/<package>/files/<applicationCode>/<folder>,
		// created with mkdirs when absent.
		String caheDir = Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
				+ MobileLibraryFactory.getInstance().getContext().getPackageName()
				+ "/files/";
		File folder = new File(caheDir + applicationCode + "/" + folderName);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder;
	}
	
		
	/**
	 * Method notifyDownloadError.
	 * To send a message to the LibraryInterface from de message catched in the layer below.
	 * @param e				Error while performing an operation.
	 */
	private void notifyDownloadError(LeapException e, FeedEntry f, String currentSubscriber) throws DataAccessException {		
		// Does nothing unless both the error and the entry are given. If the feed lookup finds
		// nothing, a blank Feed is sent as the feed value.
		if (f != null && e != null) {
			FeedVO feedVO = new Feed();
			SubscribedFeedDAO feedDao = new SubscribedFeedDAOImpl();
			Feed feed = feedDao.find(f.getFeedId(), currentSubscriber);			
			if (feed != null)
				feedVO = feed.toVO();
			
			FeedServiceSync.getInstance().notifyDownloadError(e, f.toVO(), feedVO);
		}
	}
	
	/**
	 * Merges a new row with the queued row for the same asset and closes the queued one. The
	 * return value is the row to save, or null to drop the entry. Example: a new UPDATE against a
	 * queued entry with action code 0 gives a merged row whose entry action is reset to 0. It
	 * returns null on IOException or when asset or feed ids differ, and in those cases the queued
	 * row is not closed.
	 */
	private AssetDownload processAssetDownload(AssetDownload dwn, AssetDownload dbAsset) {
		AssetDownload assetReturn = null;
		try {
			//Generates the FeedEntry
			FeedEntry feedEntryUpdate = new FeedEntry();
			byte buffUpdate[] = Base64.decode(dwn.feedEntry);
			ByteArrayInputStream baisUpdate = new ByteArrayInputStream (buffUpdate);
			DataInputStream disUpdate;
			disUpdate = new DataInputStream(baisUpdate);
			feedEntryUpdate.readObject(disUpdate);
			disUpdate.close();
		
			FeedEntry feedEntryQueue = new FeedEntry();
			byte buffUpdateQueue[] = Base64.decode(dbAsset.feedEntry);
			ByteArrayInputStream baisUpdateQueue = new ByteArrayInputStream (buffUpdateQueue);
			DataInputStream disUpdateQueue;
			disUpdateQueue = new DataInputStream(baisUpdateQueue);
			feedEntryQueue.readObject(disUpdateQueue);
			disUpdateQueue.close();
			
			AssetDownloadDAO dao = new AssetDownloadDAOImpl();
			
			//Compare the files (id)
			if (feedEntryUpdate.getAssetContent().assetId.equals(feedEntryQueue.getAssetContent().assetId)
					&& feedEntryUpdate.getFeedId().equals(feedEntryQueue.getFeedId()) ) {
							
				//The new instance has version -> Add to queue the new object
				if(feedEntryUpdate.getAssetContent().getAction() == AssetContentVO.ACTION_ADD){					
					assetReturn = dwn;
				}				
				//The new instace has to be deleted					
				if(feedEntryUpdate.getAssetContent().getAction() == AssetContentVO.ACTION_UPDATE){
					switch (feedEntryQueue.getAssetContent().getAction()) {
						case 0:
							assetReturn = serializedFeedEntry(feedEntryUpdate, feedEntryQueue, 1, 0);
							assetReturn.optimized = dwn.optimized;
							break;
						case 1:
							assetReturn = dwn;
							break;
						case 2:
							break;
						default:
							break;
					}
				}
				//The new instance has to been updated
				if(feedEntryUpdate.getAssetContent().getAction() == AssetContentVO.ACTION_METADATA ){
					switch (feedEntryQueue.getAssetContent().getAction()) {
						case 0:
							assetReturn = serializedFeedEntry(feedEntryUpdate, feedEntryQueue, 3, 0);
							assetReturn.optimized = dwn.optimized;
							break;
						case 1:
							assetReturn = dwn;
							break;
						case 2:
							break;
						case 3:
							//Update the queue
							assetReturn = dwn;
							break;
						default:
							break;
					}				
				}				
				//	Asset has to be removed before be sends to the queue
				if(feedEntryUpdate.getAssetContent().action == AssetContentVO.ACTION_DELETE){
					assetReturn = null;
				}	

				//Finish this asset into download queue.
				try {
					dao.finishDownload(dbAsset);
				} catch (DataAccessException e) {
					Logger.log(1, this, e.toString());	
					e.printStackTrace();
				}							
			}				
		} catch (IOException e) {
			Logger.log(1, this, e.toString());	
			e.printStackTrace();
		}	
				
		return assetReturn;
	}
	/**
	 * Builds a new AssetDownload combining the new entry with the queued one.
	 * @param dbAsset
	 * @param assetQueue
	 * @param assetAction
	 * @param assetQueueAction
	 * @return the new AssetDownload
	 */
	private AssetDownload serializedFeedEntry( FeedEntry dbAsset, FeedEntry assetQueue, int assetAction, int assetQueueAction){

		// With assetAction 3, the file fields come from the queued entry and are copied into the
		// new entry, so the older download target is kept while new metadata applies. Otherwise
		// the new entry supplies them, and the queued checksum is used only when the new one is
		// the literal "null".
		AssetDownload asset = new AssetDownload();

		//Serialized with values from Queue element
		if(assetAction == 3) {
			asset.url = assetQueue.getAssetContent().remoteUrl;
			asset.checksum = assetQueue.getAssetContent().checksum;
			asset.size = assetQueue.getAssetContent().fileLength;
			asset.assetId = assetQueue.getAssetContent().assetId;
			
			//Data in local db
			dbAsset.getAssetContent().remoteFile = assetQueue.getAssetContent().remoteFile;
			dbAsset.getAssetContent().remoteUrl = assetQueue.getAssetContent().remoteUrl;
			dbAsset.getAssetContent().fileLength = assetQueue.getAssetContent().fileLength;
			dbAsset.getAssetContent().assetId = assetQueue.getAssetContent().assetId;
			dbAsset.getAssetContent().name = assetQueue.getAssetContent().name;
			dbAsset.getAssetContent().creationDate = assetQueue.getAssetContent().creationDate;
			dbAsset.getAssetContent().updateAt = assetQueue.getAssetContent().updateAt;
			dbAsset.getAssetContent().version = assetQueue.getAssetContent().version;
			dbAsset.getAssetContent().checksum = assetQueue.getAssetContent().checksum;
			
		}else {
			//Serialized with values from new elements
			asset.assetId = dbAsset.getAssetContent().assetId;	
			asset.url = dbAsset.getAssetContent().remoteUrl;
			if(!dbAsset.getAssetContent().getChecksum().equals("null"))
				asset.checksum = dbAsset.getAssetContent().checksum;
			else
				asset.checksum = assetQueue.getAssetContent().checksum;
			asset.size = dbAsset.getAssetContent().fileLength;
		}
		
		// The stored entry's action is overwritten with assetQueueAction, which both callers pass
		// as 0.
		dbAsset.getAssetContent().action = assetQueueAction;
		
		//Serialized with values from both posible elements
		asset.feedId = dbAsset.getFeedId();
		asset.checkIn = new Date().getTime();
		asset.failedCount = asset.failedCount;
		// subscriberId is not set here. processQueue sets it before saving.
		asset.onDemand = dbAsset.getAssetContent().downloadOnlyOnDemmand == true ? 1 : 0;
		asset.onlyWifi = dbAsset.getAssetContent().downloadOnlyOnWifi == true ? 1 : 0;				
				
		//Generates the new AssetDownload....
		ByteArrayOutputStream baosUpdate = new ByteArrayOutputStream ();
		DataOutputStream dosUpdate = new DataOutputStream (baosUpdate);		       
		try {
			dbAsset.writeObject(dosUpdate);
			dosUpdate.close();
		} catch (IOException e) {
			Logger.log(1, this, e.toString());	
			
			e.printStackTrace();
		}    	   				
		byte buffUpdateSave[] = baosUpdate.toByteArray(); 
		// If serialization fails, the row stores the Base64 of whatever bytes were written before
		// the error.
		asset.feedEntry = new String(Base64.encode(buffUpdateSave));	 
		
		return asset;
	}

	public boolean isCancelDownload() {
		return cancelDownload;
	}

	public void setCancelDownload(boolean cancelDownload) {
		this.cancelDownload = cancelDownload;
	}
	
	/**
	 * Sets cancel together with pause, so a running download stops and getFromQueue returns
	 * nothing until pause is cleared. resume() clears only the cancel flag.
	 */
	public void setPauseAllDownload(boolean pauseAllDownload){
		this.pauseAllDownload = pauseAllDownload;
		this.cancelDownload = pauseAllDownload;
		synchronized (thread) {
			thread.notifyAll();
		}
	}
	
	public boolean isPauseAllDownload(){
		return pauseAllDownload;
	}
	
	private LeapException processException(Exception e)
		throws LeapException
	{
		// The instanceof checks run in order, and the first matching type decides the code: 602
		// with a communication-failure notification, 633, the JSON-RPC error's own code, or 0.
		LeapException leapException;
		if(e instanceof NoConnectionException)
		{
			ComunicationFailure.sendNotification();
			leapException = new LeapException(602, "LeapFeedingModule", e);
		} else
		if(e instanceof ConnectionException)
			leapException = new LeapException(633, "LeapFeedingModule", e);
		else
		if(e instanceof JSONRPCException)
		{
			int erroCode = ((JSONRPCException)e).getErrorCode();
			leapException = new LeapException(erroCode, "LeapCentral", e);
		} else
		{
			leapException = new LeapException(0, "LeapFeedingModule", e);
		}
		return leapException;
	}
	
	/**
	 * Returns null while paused. A feed under update gets priority, and within the chosen scope
	 * optimized rows come before the rest. A DataAccessException yields null, which the worker
	 * treats as an empty queue.
	 */
	public AssetDownload getFromQueue() {
		
		AssetDownload result = null;
		
		if ( pauseAllDownload ) {
			return null;
		}
		
		ProfileServiceImpl profileServiceImp = new ProfileServiceImpl();
		String currentSubscriber = profileServiceImp.getCurrentSubscriber();
		AssetDownloadDAO daemonDAO = new AssetDownloadDAOImpl();
		
		if ( updatingFeed != null ) {
			try {
				result = daemonDAO.getNextPendingDownloadOptimized(currentSubscriber, updatingFeed);
				if ( result == null ) {
					result = daemonDAO.getNextPendingDownload(currentSubscriber, updatingFeed);
				}
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
		} else {
			try {
				result = daemonDAO.getNextPendingDownloadOptimized(currentSubscriber);
				if ( result == null ) {
					result = daemonDAO.getNextPendingDownload(currentSubscriber);
				}
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Clears cancellation and wakes the worker from its idle wait, so it polls the queue
	 * immediately.
	 */
	public void resume() {
		this.cancelDownload = false;
		synchronized (thread){
			try {
				thread.notifyAll();
				
			} catch (Exception e) {				
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sets cancellation, which stops the current download loop and makes the worker idle. It then
	 * wakes the worker so it can respond.
	 */
	public void pause() {
		this.cancelDownload = true;
		synchronized (thread) {
			try {				
				thread.notifyAll();
			} catch (Exception e) {				
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Makes getFromQueue favour this feed's rows and wakes the worker to pick them up.
	 */
	public void notityStartUpdateFeed( String feedId) {
		updatingFeed = feedId;
		synchronized (thread) {
			thread.notifyAll();			
		}
	}
	
	/**
	 * Clears the priority feed regardless of the id passed, then wakes the worker.
	 */
	public void notityStopUpdateFeed( String feedId) {
		updatingFeed = null;
		synchronized (thread) {
			thread.notifyAll();			
		}
	}
	
		
}
