/*
 * Keeps an in-memory list of message assets from one messages feed, tracks which ones the current
 * subscriber has read, and reports counts to observers on the main thread. prepare must run first:
 * it registers a listener built on this instance and derives the feed id that every incoming
 * change is checked against. notifyLogin stores the subscriber, rebuilds the list and queues a
 * feed subscription if one is missing. receiveChange writes asset changes to the content provider
 * and then calls notifyChangeData, which rebuilds the list and posts a count notification. The
 * messages list is shared state, guarded by this instance's monitor.
 */
package com.nordenia.stencil.lib.core.messages;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.StencilObservable;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.database.AssetsDAO;
import com.nordenia.stencil.lib.core.database.AssetsDAOImp;
import com.nordenia.stencil.lib.core.database.ReadedDAO;
import com.nordenia.stencil.lib.core.database.ReadedDAOImpl;
import com.nordenia.stencil.lib.core.database.ReadedTableInfo;
import com.nordenia.stencil.lib.core.database.SettingsDAOImp;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.executor.Executor;
import com.nordenia.stencil.lib.core.executor.SubscribeToFeedCommand;
import com.nordenia.stencil.lib.core.messages.entity.Messages;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.utils.FeedUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementacion del servicio de mensajes
 * 
 */
class MessagesServiceImpl extends com.nordenia.stencil.lib.core.director.Module implements MessagesService {

	private static final Logger LOG = LoggerFactory.getLogger(MessagesServiceImpl.class);
	
	private static final int PRIORITY = 1;
	
	public static final String DOMAIN = "StencilMessages";
	
	/**
	 * Appended to the configured feed prefix in prepare, so a prefix "X" gives the feed name
	 * "X_Messages" before it is turned into an id.
	 */
	private static final String SUFFIX_MESSAGES = "_Messages";
	
	@Inject
	private Executor executor;
	
	@Inject
	private Context context;
	
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	
	@Inject
    private LiteContentMModuleManager liteContentMModuleManager;
	
    @Inject
    private FeedingModuleManager feedingModuleManager;
    
    @Inject
	private DatabaseOpenHelper dataBaseOpenHelper;
    
    private String subscriberId;
    
    private StencilObservable observable = new StencilObservable();
	/**
	 * Bound to the main looper, so every posted notifyObservers call reaches observers on the UI
	 * thread whatever thread triggered it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Rebuilt from the database by reloadMessages and read by the count, unread and list methods,
	 * which are all synchronized on this instance.
	 */
	private List<Messages> messages = new ArrayList<Messages>();
	
	private final String configAccountCode;
	private final String configFeedPrefix;
	/**
	 * Stays null until prepare runs, so before then isMessagesFeed returns false and every
	 * incoming change or on-demand feed is ignored.
	 */
	private String messagesFeedId;
	
	
	private String sendSuggestionMail;
	private String suggestionMessageType;
	/**
	 * The resource is read as text, and Boolean.valueOf gives true only for "true" in any letter
	 * case; anything else disables auto-download.
	 */
	private boolean autoAcceptOnDemand;
	
    @Inject
    private MessagingModuleManager messagingModuleManager;

    
    /**
     * A separate observable for feed status updates, kept apart from the message count
     * notifications.
     */
    private StencilObservable observableFeeds = new StencilObservable();
	
	
	@Inject
	public MessagesServiceImpl(DirectorService director, Application application) {
		super(PRIORITY);
		// The module registers itself with the director during construction, before prepare or
		// notifyLogin are called on it.
		director.addModule(this);
		configAccountCode = application.getString(R.string.ACCOUNT_CODE);
		configFeedPrefix = application.getString(R.string.FEED_PREFIX);
		sendSuggestionMail = application.getString(R.string.SUGGESTION_DEFAULT_EMAIL);
		suggestionMessageType = application.getString(R.string.SUGGESTION_MESSAGETYPE);
		autoAcceptOnDemand = Boolean.valueOf(application.getString(R.bool.AUTOACCEPT_ONDEMAND));
		
	}
	
	@Override
	public void prepare() {
		// The lite content module is registered with the library manager before its service is
		// used to add the listener.
		mobileLibraryManager.registerModule(liteContentMModuleManager);
		MessagesListener messagesListener = new MessagesListener(this);
		liteContentMModuleManager.getLiteContentMService().registerLiteContentMListener(messagesListener);
        String feedName = configFeedPrefix + SUFFIX_MESSAGES;
        // Later compared by equality in isMessagesFeed against each incoming feed id.
        messagesFeedId = FeedUtil.name2Id(feedName);
	}
	
	@Override
	public void notifyLogin(String subscriberId) {
		this.subscriberId = subscriberId;
		// The list is rebuilt first so its read flags reflect the newly stored subscriber.
		reloadMessages();
		checkSubscriptions();
		
	}
	private void checkSubscriptions() {
		FeedVOList subscribedAssetFeedList;
		try {
            subscribedAssetFeedList = liteContentMModuleManager.getLiteContentMService().retrieveSubscribedAssetsFeeds();
		} catch (LeapException ex) {
			// If retrieval fails, an empty list makes the check below treat the feed as
			// unsubscribed, so a subscription is queued.
			subscribedAssetFeedList = new FeedVOList();
		}
		if (!FeedUtil.isFeedIdSubscribed(messagesFeedId, subscribedAssetFeedList)) {
			subscribeToFeed(messagesFeedId,"Document");
		}
	}

	private void subscribeToFeed(String feedId, String type) {
		FeedServiceSync feedServiceSync = feedingModuleManager.getFeedService();		
		SubscribeToFeedCommand subscribeCmd = new SubscribeToFeedCommand(feedServiceSync, feedId, type);
		// The command is only queued, so the subscription happens whenever the executor runs it,
		// not before this method returns.
		executor.add(subscribeCmd);
	}
	
	@Override
	public void executePoissonPill(String subscriberId) {
		SQLiteDatabase db=dataBaseOpenHelper.getWritableDatabase();
		ReadedDAO readedDAO=new ReadedDAOImpl(db);
		// Removes this subscriber's read records for messages. Neither the cached list nor the
		// observers are updated here.
		readedDAO.deleteByPoissonPill(ReadedTableInfo.MESSAGE,subscriberId);
	}

	@Override
	public void registerObserver(Observer observer) {
		observable.addObserver(observer);
		// Registration triggers a reload and a notification to all registered observers, so the
		// new observer gets the current count right away.
		notifyChangeData();
	}

	@Override
	public void unregisterObserver(Observer observer) {
		observable.deleteObserver(observer);
	}

	private void notifyChangeData() {
		reloadMessages();
		// The change flag is set here, before the posted notifyObservers call runs on the main
		// thread.
		observable.setChanged();
		// Count and unread state are computed on the calling thread, so the posted notification
		// carries values fixed at this point.
		final int cnt = countMessages();
		final boolean hasUnreaded = hasUnreadedMessages();
		final Notification notification = MessagesNotification.newInstance(cnt, hasUnreaded);
		handler.post(new Runnable() {
			public void run() {
				observable.notifyObservers(notification);
			}
		});
	}

	/**
	 * Holds the values passed to observers. The two-argument factory marks it as not downloading,
	 * with a null name and 0 percent; the four-argument factory sets downloading to true.
	 */
	static class MessagesNotification implements Notification {
		
		private int count;
		private boolean unread;
		private boolean downloading;
		private String downloadingName;
		private float downloadingPercentage;

		public MessagesNotification(int count, boolean unread, boolean downloading, String downloadingName, float downloadingPercentage) {
			this.count = count;
			this.unread = unread;
			this.downloading = downloading;
			this.downloadingName = downloadingName;
			this.downloadingPercentage = downloadingPercentage;
		}

		public static MessagesNotification newInstance(int count, boolean hasUnreaded) {
			return new MessagesNotification(count, hasUnreaded, false, null, 0);
		}

		public static MessagesNotification newInstance(int count, boolean hasUnreaded, String downloadingName, float downloadingPercentage) {
			return new MessagesNotification(count, hasUnreaded, true, downloadingName, downloadingPercentage);
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public boolean hasUnread() {
			return unread;
		}

		@Override
		public boolean isDownloading() {
			return downloading;
		}

		@Override
		public String getDownloadingName() {
			return downloadingName;
		}

		@Override
		public float getDownloadingPercentage() {
			return downloadingPercentage;
		}

	}
	
	public void receiveOnDemandContent(FeedVO feedVO) {
		String feedId = feedVO.getIdFeed();
		// Other feeds are ignored, and the messages feed is ignored too when auto-accept is off.
		if (! isMessagesFeed(feedId) || !autoAcceptOnDemand) return;
        FeedServiceSync feedServiceSync = feedingModuleManager.getFeedService();
        LOG.debug("Activation to feed '{}' successful", feedId);
        try {
        	// Failures are only logged. The debug line above is written before this call, so it
        	// appears even when the download fails.
        	feedServiceSync.downloadOnDemandFeed(feedId, true, feedVO.getType());
        } catch (LeapException e) {
            LOG.error("Activation to feed '" + feedId + "' failed", e);
        }
	}

	@Override
	public synchronized int countMessages() {
		SQLiteDatabase db=dataBaseOpenHelper.getWritableDatabase();
		ReadedDAO readedDAO=new ReadedDAOImpl(db);
		// Falls back to the current profile when no login has set the subscriber. If that throws,
		// subscriberId stays null and the count runs with null.
		if(subscriberId == null) {			
			try {
				subscriberId =  mobileLibraryManager.getProfileService().getCurrentProfile().subscriberId;
			} catch (LeapException e) {
				e.printStackTrace();
			}
		}
		// Unread count is list size minus stored read records. For example, 5 messages with 2 read
		// records gives 3.
		return messages.size()-readedDAO.countReadedEntities(ReadedTableInfo.MESSAGE, subscriberId);
	}

	
	private boolean isMessagesFeed(String feedId) {
		// Throws NullPointerException if feedId is null. Returns false while messagesFeedId is
		// still null.
		return feedId.equals(messagesFeedId);
	}
	
	void receiveChange(FeedEntryLiteContentMVO feedEntry) {
		String feedId = feedEntry.getFeedId();
		if (! isMessagesFeed(feedId)) return;
		StencilContentUri stencilContentUri = new StencilContentUri(context);
		AssetContentVO asset = feedEntry.getDocumentContent();
		
		// This reload reflects the state before the write. notifyChangeData reloads again after
		// the write.
		reloadMessages();
		synchronized (this) {
			FeedEntryVO feedEntryVO = getFeedEntryVO(feedEntry); 
			int action = asset.getAction();
			// An action value outside the four cases writes nothing, but observers are still
			// notified below.
			switch(action) {
			case AssetContentVO.ACTION_ADD:
				ContentValues valuesInsert = FeedUtil.loadAsset(feedEntry, action);
				context.getContentResolver().insert(stencilContentUri.getAssetUri(), valuesInsert);
				break;
			case AssetContentVO.ACTION_UPDATE:
				ContentValues valuesUpdate = FeedUtil.loadAsset(feedEntry, action);
				// Updates and deletes match rows by the entry's feed id and asset id, taken from
				// the FeedEntryVO built above.
				String selectUpdate = "feedid=? AND assetid=?";
				String[] selectArgsUpdate = {feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId()};
				context.getContentResolver().update(stencilContentUri.getAssetUri(), valuesUpdate, selectUpdate, selectArgsUpdate);
				break;
			case AssetContentVO.ACTION_DELETE:
				String selectDelete = "feedid=? AND assetid=?";
				String[] selectArgsDelete = {feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId()};
				context.getContentResolver().delete(stencilContentUri.getAssetUri(), selectDelete, selectArgsDelete);
				break;
			case AssetContentVO.ACTION_METADATA:
				ContentValues valuesMetadata = FeedUtil.loadAsset(feedEntry, action);
				String selectMetadata = "feedid=? AND assetid=?";
				String[] selectArgsMetadata = {feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId()};
				context.getContentResolver().update(stencilContentUri.getAssetUri(), valuesMetadata, selectMetadata, selectArgsMetadata);
				break;
			}
			// Runs inside the lock, so the reload and count happen right after this entry's write.
			notifyChangeData();
		}
		
	}

	private synchronized void reloadMessages() {
		messages.clear();
		SQLiteDatabase db=dataBaseOpenHelper.getWritableDatabase();
		AssetsDAO assetsDAO=new AssetsDAOImp(db);
		SettingsDAOImp settingsDAO=new SettingsDAOImp(db);
		// The stored clearances setting is passed to the asset query together with the feed id.
		String accountClearances=settingsDAO.getValue("clearances");
		List<Asset> assets = assetsDAO.getAssetsList(messagesFeedId, accountClearances);
		for (Asset asset : assets) {
			// Assets whose custom3 holds a future StartAt date are left out, so they appear
			// neither in the list nor in the counts.
			if(!isStartAtUpper(asset.custom3)){
				ReadedDAO readedDAO=new ReadedDAOImpl(db);
				// Each asset's read flag is looked up for the current subscriber.
				boolean idReaded=readedDAO.isReaded(ReadedTableInfo.MESSAGE, asset.assetId, subscriberId);
				messages.add(Messages.create(asset,idReaded));
			}
		}
	}

	@Override
	public synchronized List<Messages> getMessages() {
		// A copy is sorted and returned, so callers cannot change the cached list.
		List<Messages> msgs = new ArrayList<Messages>(messages);
		Collections.sort(msgs, new Comparator<Messages>() {
			@Override
			public int compare(Messages msg1, Messages msg2) {
				// Newest creation date comes first. If either date is null, the pair compares as
				// equal.
				if (msg1.getCreationDate() != null && msg2.getCreationDate() != null)
					return msg2.getCreationDate().compareTo(msg1.getCreationDate());
				return 0;
			}
		});
		return msgs;
	}

	@Override
	public synchronized void setAsReaded(String messageId) {
		SQLiteDatabase db=dataBaseOpenHelper.getWritableDatabase();
		ReadedDAO readedDAO=new ReadedDAOImpl(db);
		readedDAO.markAsReaded(ReadedTableInfo.MESSAGE, messageId, subscriberId);
		notifyChangeData();
	}

	@Override
	public synchronized boolean hasUnreadedMessages() {
		if(subscriberId==null){
			try {
				subscriberId = mobileLibraryManager.getProfileService().getCurrentProfile().subscriberId;
			} catch (LeapException e) {
				e.printStackTrace();
			}
		}
		SQLiteDatabase db=dataBaseOpenHelper.getWritableDatabase();
		ReadedDAO readedDAO=new ReadedDAOImpl(db);
		// True when messages outnumber read records. For example, 3 messages and 3 read records
		// gives false.
		return messages.size()>readedDAO.countReadedEntities(ReadedTableInfo.MESSAGE, subscriberId);
	}
	
	// True when the value holds a "StartAt:" date that lies in the future
	private static boolean isStartAtUpper(String startAt) {
		if (startAt.contains("StartAt")) {
			// Drops the "StartAt:" prefix and surrounding spaces before parsing. Unparseable text
			// prints the stack trace and yields false.
			String sDate=startAt.replace("StartAt:", "");
			sDate=sDate.trim();
			Date currentDate = new Date();
			try {
				// The parsed date is midnight local time, so a start date of today is already in
				// the past once the day has begun.
				Date dateStartAt = new SimpleDateFormat("yyy-MM-dd").parse(sDate);
				if (dateStartAt.getTime() > currentDate.getTime()) {
					return true;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Copies only the entry id, feed id and document content. receiveChange uses it just for the
	 * feed id and asset id in its selections.
	 */
	private FeedEntryVO getFeedEntryVO(FeedEntryLiteContentMVO feedEntry) {
		FeedEntryVO feedEntryVO = new FeedEntryVO();
		feedEntryVO.setIdFeedEntry(feedEntry.getIdFeedEntry());			
		feedEntryVO.setFeedId(feedEntry.getFeedId());
		feedEntryVO.setAssetContent(feedEntry.getDocumentContent());
		return feedEntryVO;
	}
	

	@Override
	public boolean sendSugesstions(String suggestions) {
		boolean result = false;
		
		// The current time is reduced modulo 2^32 to fit a 32-bit range before seeding the GUID
		// used as the message id.
		long time = System.currentTimeMillis() % 0x100000000L;
		String id = new GUID(time).toString();
		JSONObject jsonObject = new JSONObject();
		try {
			// The JSON payload carries the configured sender address and the user's suggestion
			// text.
			jsonObject.put("sender", sendSuggestionMail);
			jsonObject.put("message", suggestions);

			SubscriberMessageVO subscriberMessageVO = new SubscriberMessageVO();
			subscriberMessageVO.setId(id);
			// The message type is the account code followed directly by the configured suggestion
			// type.
			subscriberMessageVO.setMessageType(configAccountCode + suggestionMessageType);
			subscriberMessageVO.setTtl(0);
			subscriberMessageVO.setMessageEncoding("json");
			subscriberMessageVO.setContent(jsonObject.toString());
			subscriberMessageVO.setPostedAt(new Date());
		
		
        MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
        messagingService.sendMessage(subscriberMessageVO);
        
        // Reached only when JSON building and sendMessage both finish without exception; otherwise
        // the error is logged and false is returned.
        result = true;
		} catch (JSONException e) {
			LOG.error("answerPoll: exception parsing json: {}", e.getMessage());
		} catch (LeapException e) {
			LOG.error("sendMessageFailed: {}", e.description);
		 }
		
		return result;
	}

	public void receiveFeedUpdate(final StatusFeed statusFeed) {
		// Marks the change, then delivers the status object unchanged to feed observers on the
		// main thread.
		observableFeeds.setChanged();
		handler.post(new Runnable() {
			public void run() {
				observableFeeds.notifyObservers(statusFeed);
			}
		});
	}

	@Override
	public void registerFeedsObserver(Observer observer) {
		// Unlike registerObserver, adding a feed observer triggers no immediate notification.
		observableFeeds.addObserver(observer);
	}

	@Override
	public void unregisterFeedsObserver(Observer observer) {
		observableFeeds.deleteObserver(observer);
	}

}
