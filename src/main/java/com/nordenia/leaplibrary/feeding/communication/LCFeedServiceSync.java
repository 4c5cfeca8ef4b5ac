package com.nordenia.leaplibrary.feeding.communication;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.SnapshotLCMVO;
import com.nordenia.leaplibrary.feeding.api.vo.SnapshotVTVO;
import com.nordenia.leaplibrary.feeding.communication.vo.LCFeedUpdateVO;
import com.nordenia.leaplibrary.feeding.communication.vo.LCFeedVOList;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.communications.ComunicationFailure;
import com.nordenia.leaplibrary.impl.communications.Proxy;
import com.nordenia.leaplibrary.jsonrpc.api.ConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCException;
import com.nordenia.leaplibrary.jsonrpc.api.NoConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.SessionException;
import com.nordenia.leaplibrary.log.Logger;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Synchronous client for the FeedService JSON-RPC methods. Every public call follows one pattern:
 * build the argument object, execute, and on a SessionException log in again from the saved
 * "Session" preferences and retry exactly once. Any failure, including a second SessionException
 * or a missing "Result" entry, is mapped by processException, logged at level 1 and thrown as a
 * LeapException.
 */
public class LCFeedServiceSync {
	
	/**
	 * Every response is read from this key. The expected JSON type differs per method: an array,
	 * an object, or a string that itself holds JSON.
	 */
	private final String resultLiteral = "Result";
	
	//params
	private final String accountCodeLiteral = "accountCode";
	private final String feedIdLiteral = "feedId";
	private final String isManagedLiteral = "IsManaged";
	private final String entryIdLiteral = "EntryId";
	private final String timeStampLiteral = "TimeStamp";
	private final String contentIdLiteral = "ContentId";
	private final String applicationLiteral = "Application";
	private final String subscriberLiteral = "Subscriber";
	
	private final String documentNameLiteral = "DocumentName";
	private final String lastSequenceNumberLiteral = "lastSequenceNumber";
	private final String takeLiteral = "take";
	/**
	 * Only retrieveSnapshot uses this name, and it sends its lastSequenceNumber argument under it
	 * rather than under lastSequenceNumberLiteral.
	 */
	private final String currentSequenceLiteral = "currentSequence";
	
	
	//METHODS
	private final String retrieveAvailableFeedsMethod = "FeedService.RetrieveAvailableFeedsV2";
	private final String subscribeToFeedMethod = "FeedService.SubscribeToFeed";
	private final String cancelSubscriptionMethod = "FeedService.CancelSubscription";
	private final String retrieveSubscribedFeedsMethod = "FeedService.RetrieveSubscribedFeedsV2";
	private final String registerFeedEntryACKMethod = "FeedService.RegisterFeedEntryACK";
	private final String registerDownloadedFileACKMethod = "FeedService.RegisterDownloadedFileACK";
	/**
	 * Both retrieveFeedUpdatesBatched and retrieveFeedUpdatesBatchedJson call this method with the
	 * same arguments. They differ only in how the result is handed back.
	 */
	private final String retrieveFeedUpdatesBatchedMethod = "FeedService.RetrieveFeedUpdatesBatchedV2";
	private final String retrieveSnapshotMethod = "FeedService.RetrieveVTSnapshot";
	private final String retrieveLCMSnapshotMethod = "FeedService.RetrieveLCMSnapshot";
	
	
	/**
	 * The re-login path changes this proxy's subscriber id, device password and session. That
	 * change outlives the call, so later calls through the same proxy read the refreshed session.
	 */
	private Proxy proxy;
	
	public LCFeedServiceSync(Proxy proxy){
		this.proxy = proxy;
	}
	

	/**
	 * Method to retrieve the underlying process exception cause.
	 * 
	 * @param exception Generated exception during web service communication.
	 * 
	 * @return Proper LeapException generated to be returned.
	 * 
	 * @throws LeapException Mapping of the generated exception into a proper library exception.
	 */
	private LeapException processException(Exception exception) throws LeapException {
		// The mapped exception is returned, not thrown; each caller logs it and then throws it.
		// Because the tests run in this order, a NoConnectionException gets 602 and the failure
		// notification even if it is also a ConnectionException.
		LeapException error = null;
		if( exception instanceof NoConnectionException ) {
			// Only the no-connection case broadcasts a communication failure. The other branches
			// just pick a code.
			ComunicationFailure.sendNotification();
			error = new LeapException(602, "LeapFeedingModule", exception);
		} else if( exception instanceof ConnectionException ) {
		    error = new LeapException(633, "LeapFeedingModule", exception);
		} else if( exception instanceof JSONRPCException ) {
			// Server-side errors keep the JSON-RPC error code and are tagged "LeapCentral" instead
			// of "LeapFeedingModule".
			int code = ( (JSONRPCException)exception ).getErrorCode();
			error = new LeapException(code, "LeapCentral", exception);
		} else {
		    // Everything else ends here with code 0. This includes a JSONException raised when
		    // "Result" is missing or has the wrong type.
		    error = new LeapException(0, "LeapFeedingModule", exception);
		}
		
		return error;
	}

	
	/**
	 * Method to retrieve the feeds available in the Feeding Service for an account.
	 * 
	 * @param accountCode code of the account
	 * 
	 * @return The available feeds in the Feeding Service.
	 * 
	 * @throws LeapException
	 */
	public LCFeedVOList retrieveAvailableFeeds(String accountCode) throws LeapException {
				
		// Unlike most methods here, the proxy is read before the try. An exception from
		// getJsonRpcClient, makeConnectionUrl or getSessionId therefore escapes unmapped and
		// unlogged.
		JSONRPCClient client = proxy.getJsonRpcClient();
		
		String ulrConnecton = proxy.makeConnectionUrl();
		String session = proxy.getSessionId();
		
		try {
		
			LCFeedVOList resultFeed = null;
			JSONObject args = new JSONObject();
			args.put(accountCodeLiteral, accountCode);
			JSONObject result;
			
			try {
				result = client.execute(session, ulrConnecton, retrieveAvailableFeedsMethod, args);
			} catch (SessionException se) {
				// The session has expired, so the credentials saved under "Session" are restored
				// and the proxy logs in again. getString returns null for a missing key, and that
				// null is passed to the proxy as is.
				Context context =  MobileLibraryFactory.getInstance().getContext();
				SharedPreferences sharedpreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
				String deviceCode = sharedpreferences.getString("devicePassword", null);
				String currentSubscriber = sharedpreferences.getString("currentSubscriber", null);
				proxy.setSubscriberId(currentSubscriber);
				proxy.setDevicePassword(deviceCode);
				// If login itself fails, the outer catch maps that failure and no further attempt
				// is made.
				proxy.login();
				// The local session copy is stale after login, so the retry must use the new id.
				// The URL and the args object are reused unchanged.
				session = proxy.getSessionId();
				// This is the single retry. A second SessionException goes to the outer catch like
				// any other error.
				result = client.execute(session, ulrConnecton, retrieveAvailableFeedsMethod, args);
			}
			
			resultFeed = new LCFeedVOList();
			// getJSONArray throws if "Result" is absent or not an array. That reaches
			// processException and becomes code 0.
			resultFeed.fromJSON( result.getJSONArray(resultLiteral) );

			return resultFeed;
			
		} catch (Exception e) {
			LeapException le = processException(e);
			Logger.log(1, this, le.toString());
			throw le;
		} 
	}

	
	/**
	 * Method to subscribe to a feed in the Feeding Service.
	 * 
	 * @param feedId Identifier of the feed.
	 * @param isManaged Whether the feed is managed.
	 * 
	 * @throws LeapException
	 */
	public void subscribeToFeed(String feedId, boolean isManaged) throws LeapException {
		
		try {
			
			JSONRPCClient client = proxy.getJsonRpcClient();
			
			String ulrConnecton = proxy.makeConnectionUrl();
			String session = proxy.getSessionId();
		
			JSONObject args = new JSONObject();
			args.put(feedIdLiteral, feedId);
			args.put(isManagedLiteral, isManaged);
			
			try {
				// The response is discarded; success means only that execute returned without
				// throwing.
				client.execute(session, ulrConnecton, subscribeToFeedMethod, args);
			} catch (SessionException se) {
				Context context =  MobileLibraryFactory.getInstance().getContext();
				SharedPreferences sharedpreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
				String deviceCode = sharedpreferences.getString("devicePassword", null);
				String currentSubscriber = sharedpreferences.getString("currentSubscriber", null);
				proxy.setSubscriberId(currentSubscriber);
				proxy.setDevicePassword(deviceCode);
				proxy.login();
				session = proxy.getSessionId();
				client.execute(session, ulrConnecton, subscribeToFeedMethod, args);
			}
			
		} catch (Exception e) {
			LeapException le = processException(e);
			Logger.log(1, this, le.toString());
			throw le;
		} 
	}
	
	
	/**
	 * Method to cancel a subscription to a Feed for the current User of the Feeding Service
	 * 
	 * @param feedId Identifier of the feed. 
	 * 
	 * @throws LeapException generated in the communication with the service. 
	 */
	public void cancelSubscription(String feedId) throws LeapException {

		try {
			
			JSONRPCClient client = proxy.getJsonRpcClient();
			
			String ulrConnecton = proxy.makeConnectionUrl();
			String session = proxy.getSessionId();
		
			JSONObject args = new JSONObject();
			args.put(feedIdLiteral, feedId);
			
			try {
				client.execute(session, ulrConnecton, cancelSubscriptionMethod, args);
			} catch (SessionException se) {
				Context context =  MobileLibraryFactory.getInstance().getContext();
				SharedPreferences sharedpreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
				String deviceCode = sharedpreferences.getString("devicePassword", null);
				String currentSubscriber = sharedpreferences.getString("currentSubscriber", null);
				proxy.setSubscriberId(currentSubscriber);
				proxy.setDevicePassword(deviceCode);
				proxy.login();
				session = proxy.getSessionId();
				client.execute(session, ulrConnecton, cancelSubscriptionMethod, args);
			}
			
		} catch (Exception e) {
			LeapException le = processException(e);
			Logger.log(1, this, le.toString());
			throw le;
		} 
	}

	/**
	 * Method to retrieve the feeds subscribed for an account.
	 * 
	 * @param accountCode code of the account that generated the subscription.
	 * 
	 * @return The subscribed feeds of the current user.
	 * 
	 * @throws LeapException Generated in the communication with the service.  
	 */
	public LCFeedVOList retrieveSubscribedFeeds(String accountCode) throws LeapException {
		
		try {
			
			JSONRPCClient client = proxy.getJsonRpcClient();
			
			String ulrConnecton = proxy.makeConnectionUrl();
			String session = proxy.getSessionId();
		
			LCFeedVOList resultFeed = null;
			JSONObject args = new JSONObject();
			args.put(accountCodeLiteral, accountCode);
			JSONObject result;
			
			try {
				result = client.execute(session, ulrConnecton, retrieveSubscribedFeedsMethod, args);
			} catch (SessionException se) {
				Context context =  MobileLibraryFactory.getInstance().getContext();
				SharedPreferences sharedpreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
				String deviceCode = sharedpreferences.getString("devicePassword", null);
				String currentSubscriber = sharedpreferences.getString("currentSubscriber", null);
				proxy.setSubscriberId(currentSubscriber);
				proxy.setDevicePassword(deviceCode);
				proxy.login();
				session = proxy.getSessionId();
				result = client.execute(session, ulrConnecton, retrieveSubscribedFeedsMethod, args);
			}
			
			resultFeed = new LCFeedVOList();
			resultFeed.fromJSON( result.getJSONArray(resultLiteral) );

			return resultFeed;
			
		} catch (Exception e) {
			LeapException le = processException(e);
			Logger.log(1, this, le.toString());
			throw le;
		} 
	}
	
	/**
	 * Method for registering the received confirmation for a new feed entry. 
	 * 
	 * @param feedId Identifier of the feed.
	 * @param entryId Identifier of the entry to confirm.
	 * @param accountCode Code of the account that generated the subscription.
	 * @param timeStamp Time of the registration.  
	 * 
	 * @throws LeapException
	 */
	public void registerFeedEntryACK(String feedId, String entryId, String accountCode, Date timeStamp) throws LeapException {

		try {
			
			JSONRPCClient client = proxy.getJsonRpcClient();
			
			String ulrConnecton = proxy.makeConnectionUrl();
			String session = proxy.getSessionId();
		
			JSONObject args = new JSONObject();
			// These keys are written inline with capitalised names ("FeedId", "AccountCode"),
			// unlike the lowercase feedIdLiteral and accountCodeLiteral used by other calls. The
			// server receives exactly these names.
			args.put("FeedId", feedId);
			args.put("EntryId", entryId);
			args.put("AccountCode", accountCode);
			// The Date is sent as a string built by IsoDate.dateToString, not as a number.
			args.put("TimeStamp", IsoDate.dateToString(timeStamp, 3));
			
			try {
				client.execute(session, ulrConnecton, registerFeedEntryACKMethod, args);
			} catch (SessionException se) {
				Context context =  MobileLibraryFactory.getInstance().getContext();
				SharedPreferences sharedpreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
				String deviceCode = sharedpreferences.getString("devicePassword", null);
				String currentSubscriber = sharedpreferences.getString("currentSubscriber", null);
				proxy.setSubscriberId(currentSubscriber);
				proxy.setDevicePassword(deviceCode);
				proxy.login();
				session = proxy.getSessionId();
				client.execute(session, ulrConnecton, registerFeedEntryACKMethod, args);
			}
			
		} catch (Exception e) {
			LeapException le = processException(e);
			Logger.log(1, this, le.toString());
			throw le;
		} 
	}

	/**
	 * Method for setting the confirmation of downloading a file.
	 * 
	 * @param feedId Identifier of the feed to which the file belongs.
	 * @param contentId Identifier of the file for which you are registering the download.
	 * @param application Application code that downloaded the file.
	 * @param accountCode Account code that generated the subscription.
	 * @param subscriber Identifier of the subscriber.
	 * @param documentName Name of the downloaded file.
	 * @param timeStamp Time of the operation.  
	 * 
	 * @throws LeapException
	 */
	public void registerDownloadedFileACK(String feedId, String contentId, String application, String accountCode, String subscriber, String documentName, Date timeStamp) throws LeapException {

		try {
			
			JSONRPCClient client = proxy.getJsonRpcClient();
			
			String ulrConnecton = proxy.makeConnectionUrl();
			String session = proxy.getSessionId();
		
			JSONObject args = new JSONObject();
			// This uses the same capitalised inline keys as registerFeedEntryACK. All seven
			// arguments are sent, and TimeStamp uses the same IsoDate formatting.
			args.put("FeedId", feedId);
			args.put("ContentId", contentId);
			args.put("Application", application);
			args.put("AccountCode", accountCode);
			args.put("Subscriber", subscriber);
			args.put("DocumentName", documentName);
			args.put("TimeStamp", IsoDate.dateToString(timeStamp, 3));
			
			try {
				client.execute(session, ulrConnecton, registerDownloadedFileACKMethod, args);
			} catch (SessionException se) {
				Context context =  MobileLibraryFactory.getInstance().getContext();
				SharedPreferences sharedpreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
				String deviceCode = sharedpreferences.getString("devicePassword", null);
				String currentSubscriber = sharedpreferences.getString("currentSubscriber", null);
				proxy.setSubscriberId(currentSubscriber);
				proxy.setDevicePassword(deviceCode);
				proxy.login();
				session = proxy.getSessionId();
				client.execute(session, ulrConnecton, registerDownloadedFileACKMethod, args);
			}
			
		} catch (Exception e) {
			LeapException le = processException(e);
			Logger.log(1, this, le.toString());
			throw le;
		} 
	}

	/**
	 * Method to retrieve a batch of feed updates after the given sequence number.
	 * 
	 * @param feedId identifier of the feed
	 * @param lastSequenceNumber last requested sequence number
	 * @param take number of updates to request
	 * 
	 * @return Feed update information.
	 * 
	 * @throws LeapException
	 */
	public LCFeedUpdateVO retrieveFeedUpdatesBatched(String feedId, String lastSequenceNumber, int take) throws LeapException {
		
		try {
			
			JSONRPCClient client = proxy.getJsonRpcClient();
			
			String ulrConnecton = proxy.makeConnectionUrl();
			String session = proxy.getSessionId();
		
			JSONObject args = new JSONObject();
			args.put(feedIdLiteral, feedId);
			args.put(lastSequenceNumberLiteral, lastSequenceNumber);
			// take is sent as a JSON number. The sequence number stays a string and is sent
			// exactly as the caller passed it.
			args.put(takeLiteral, take);
			JSONObject result;
			
			try {
				result = client.execute(session, ulrConnecton, retrieveFeedUpdatesBatchedMethod, args);
			} catch (SessionException se) {
				Context context =  MobileLibraryFactory.getInstance().getContext();
				SharedPreferences sharedpreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
				String deviceCode = sharedpreferences.getString("devicePassword", null);
				String currentSubscriber = sharedpreferences.getString("currentSubscriber", null);
				proxy.setSubscriberId(currentSubscriber);
				proxy.setDevicePassword(deviceCode);
				proxy.login();
				session = proxy.getSessionId();
				result = client.execute(session, ulrConnecton, retrieveFeedUpdatesBatchedMethod, args);
			}

			LCFeedUpdateVO lCFeedUpdateVO = new LCFeedUpdateVO();
			// Here "Result" must be an object. An array or a string fails with a JSONException and
			// is mapped to code 0.
			lCFeedUpdateVO.fromJSON(result.getJSONObject(resultLiteral));
			return lCFeedUpdateVO;
			
		} catch (Exception e) {
			LeapException le = processException(e);
			Logger.log(1, this, le.toString());
			throw le;
		} 
		
	}
	
	
	/**
	 * Method for retrieving SnapshotVTVO
	 * 
	 * @param feedId identifier of the feed 
	 * @param lastSequenceNumber current sequence of the feed
	 *  
	 * @return the snapshotVTVO
	 * @throws LeapException
	 */
	public SnapshotVTVO retrieveSnapshot(String feedId, String lastSequenceNumber) throws LeapException {
		
		try {
			
			JSONRPCClient client = proxy.getJsonRpcClient();
			
			String ulrConnecton = proxy.makeConnectionUrl();
			String session = proxy.getSessionId();
		
			JSONObject args = new JSONObject();
			args.put(feedIdLiteral, feedId);
			// The caller's lastSequenceNumber goes out under "currentSequence", not
			// "lastSequenceNumber".
			args.put(currentSequenceLiteral, lastSequenceNumber);
			JSONObject result;
			
			try {
				result = client.execute(session, ulrConnecton, retrieveSnapshotMethod, args);
			} catch (SessionException se) {
				Context context =  MobileLibraryFactory.getInstance().getContext();
				SharedPreferences sharedpreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
				String deviceCode = sharedpreferences.getString("devicePassword", null);
				String currentSubscriber = sharedpreferences.getString("currentSubscriber", null);
				proxy.setSubscriberId(currentSubscriber);
				proxy.setDevicePassword(deviceCode);
				proxy.login();
				session = proxy.getSessionId();
				result = client.execute(session, ulrConnecton, retrieveSnapshotMethod, args );
			}

			// "Result" is parsed twice here. Malformed JSON inside that string surfaces as a
			// LeapException with code 0, just like a missing key.
			SnapshotVTVO resultSnapshot = new SnapshotVTVO();
			
			// the snapshot arrives as a JSON string inside the result
			JSONObject JSONResultSnapshot = new JSONObject( result.getString(resultLiteral) );
			
			resultSnapshot.fromJSON( JSONResultSnapshot );
			
			return resultSnapshot;
			
		} catch (Exception e) {
			LeapException le = processException(e);
			Logger.log(1, this, le.toString());
			throw le;
		} 
	}
	
	/**
	 * Fetches the LCM snapshot of a feed. Only the feed id is sent, with no sequence number, and
	 * "Result" must be an array.
	 */
	public SnapshotLCMVO retrieveLCMSnapshot(String feedId) throws LeapException {
		
		try {
		
			JSONRPCClient client = proxy.getJsonRpcClient();
			
			String ulrConnecton = proxy.makeConnectionUrl();
			String session = proxy.getSessionId();
		
			JSONObject args = new JSONObject();
			args.put(feedIdLiteral, feedId);
			JSONObject result;
			
			try {
				result = client.execute(session, ulrConnecton, retrieveLCMSnapshotMethod, args);
			} catch (SessionException se) {
				SharedPreferences sharedpreferences = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session", Context.MODE_PRIVATE);
				String deviceCode = sharedpreferences.getString("devicePassword", null);
				String currentSubscriber = sharedpreferences.getString("currentSubscriber", null);
				proxy.setSubscriberId(currentSubscriber);
				proxy.setDevicePassword(deviceCode);
				proxy.login();
				session = proxy.getSessionId();
				result = client.execute(session, ulrConnecton, retrieveLCMSnapshotMethod, args );
			}

			SnapshotLCMVO resultSnapshot = new SnapshotLCMVO();
			JSONArray JSONResultSnapshot = result.getJSONArray(resultLiteral);
			resultSnapshot.fromJSON( JSONResultSnapshot );

			return resultSnapshot;

		} catch (Exception e) {
			LeapException le = processException(e);
			Logger.log(1, this, le.toString());
			throw le;
		} 
	}
	
	/**
	 * The main difference with prior method is that this one is retrieving directly
	 * the JSON object.
	 * 
	 * Method to retrieve a batch of feed updates after the given sequence number.
	 * 
	 * @param feedId identifier of the feed
	 * @param lastSequenceNumber last requested sequence number
	 * @param take number of updates to request
	 * 
	 * @return updates JSON object
	 * 
	 * @throws LeapException
	 */
	public JSONObject retrieveFeedUpdatesBatchedJson(String feedId, String lastSequenceNumber, int take) throws LeapException {
		
		try {
			
			JSONRPCClient client = proxy.getJsonRpcClient();
			
			String ulrConnecton = proxy.makeConnectionUrl();
			String session = proxy.getSessionId();
		
			JSONObject args = new JSONObject();
			args.put(feedIdLiteral, feedId);
			args.put(lastSequenceNumberLiteral, lastSequenceNumber);
			args.put(takeLiteral, take);
			JSONObject result;
			
			try {
				result = client.execute(session, ulrConnecton, retrieveFeedUpdatesBatchedMethod, args);
			} catch (SessionException se) {
				
			    Context context =  MobileLibraryFactory.getInstance().getContext();
				SharedPreferences sharedpreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
				String deviceCode = sharedpreferences.getString("devicePassword", null);
				String currentSubscriber = sharedpreferences.getString("currentSubscriber", null);
				proxy.setSubscriberId(currentSubscriber);
				proxy.setDevicePassword(deviceCode);
				proxy.login();
				session = proxy.getSessionId();
				result = client.execute(session, ulrConnecton, retrieveFeedUpdatesBatchedMethod, args);
				
			}
			// Returns the raw "Result" object without building an LCFeedUpdateVO, so callers
			// receive the server's fields as they arrive.
			return result.getJSONObject(resultLiteral);
		} catch (Exception e) {
			LeapException le = processException(e);
			Logger.log(1, this, le.toString());
			throw le;
		} 
	}
	
	/**
	 * The main difference with prior method is that this one is retrieving directly
	 * the JSON object.
	 * 
	 * @param accountCode code of the account
	 * 
	 * @return available feeds
	 * 
	 * @throws LeapException
	 */
	public JSONArray retrieveAvailableFeedsJson(String accountCode) throws LeapException {
				
		// As in retrieveAvailableFeeds, the proxy is read outside the try, so failures from these
		// three calls are neither mapped nor logged.
		JSONRPCClient client = proxy.getJsonRpcClient();
		
		String ulrConnecton = proxy.makeConnectionUrl();
		String session = proxy.getSessionId();
		
		try {
		
			JSONObject args = new JSONObject();
			args.put(accountCodeLiteral, accountCode);
			JSONObject result;
			
			try {
				result = client.execute(session, ulrConnecton, retrieveAvailableFeedsMethod, args);
			} catch (SessionException se) {
				
			    Context context =  MobileLibraryFactory.getInstance().getContext();
				SharedPreferences sharedpreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
				String deviceCode = sharedpreferences.getString("devicePassword", null);
				String currentSubscriber = sharedpreferences.getString("currentSubscriber", null);
				proxy.setSubscriberId(currentSubscriber);
				proxy.setDevicePassword(deviceCode);
				proxy.login();
				session = proxy.getSessionId();
				result = client.execute(session, ulrConnecton, retrieveAvailableFeedsMethod, args);
				
			}
			// Returns the raw array without wrapping it in an LCFeedVOList.
			return result.getJSONArray(resultLiteral);
		} catch (Exception e) {
			LeapException le = processException(e);
			Logger.log(1, this, le.toString());
			throw le;
		} 
	}
	
	
	/**
	 * The main difference with prior method is that this one is retrieving directly
	 * the JSON object.
	 * 
	 * Method to retrieve the feeds subscribed for an account.
	 * 
	 * @param accountCode code of the account that generated the subscription.
	 * 
	 * @return JSON array object with the subscribed feeds of the current user.
	 * 
	 * @throws LeapException Generated in the communication with the service.  
	 */
	public JSONArray retrieveSubscribedFeedsJson(String accountCode) throws LeapException {
		
		try {
			
			JSONRPCClient client = proxy.getJsonRpcClient();
			
			String ulrConnecton = proxy.makeConnectionUrl();
			String session = proxy.getSessionId();
		
			JSONObject args = new JSONObject();
			args.put(accountCodeLiteral, accountCode);
			JSONObject result;
			
			try {
				result = client.execute(session, ulrConnecton, retrieveSubscribedFeedsMethod, args);
			} catch (SessionException se) {
				
			    Context context =  MobileLibraryFactory.getInstance().getContext();
				SharedPreferences sharedpreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
				String deviceCode = sharedpreferences.getString("devicePassword", null);
				String currentSubscriber = sharedpreferences.getString("currentSubscriber", null);
				proxy.setSubscriberId(currentSubscriber);
				proxy.setDevicePassword(deviceCode);
				proxy.login();
				session = proxy.getSessionId();
				result = client.execute(session, ulrConnecton, retrieveSubscribedFeedsMethod, args);
				
			}
			return result.getJSONArray(resultLiteral);
		} catch (Exception e) {
			LeapException le = processException(e);
			Logger.log(1, this, le.toString());
			throw le;
		} 
	}
	
}
