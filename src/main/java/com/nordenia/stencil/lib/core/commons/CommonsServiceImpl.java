/*
 * Acts as the app's shared "commons" module for three feeds (settings, rewards and brand), whose
 * ids are built in prepare from the configured prefix. prepare therefore has to run before
 * notifyLogin or any feed-id check. On login it queues subscriptions for whichever feeds are not
 * yet subscribed. It then rebuilds the in-memory settings and rewards lists from virtual-table
 * queries. Brand asset changes are written through the content provider. Asset paths for terms,
 * login icon and background are resolved by language and screen size. Feed status, pending counts
 * and reconcile completion are relayed to feed observers on the main thread.
 */
package com.nordenia.stencil.lib.core.commons;

import android.app.Application;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.clickthrough.api.ClickthroughModuleManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.api.vo.TableVO;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;
import com.nordenia.leaplibrary.virtualtables.VirtualTablesModuleManager;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.StencilObservable;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.commons.entity.Reward;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.database.AssetsDAO;
import com.nordenia.stencil.lib.core.database.AssetsDAOImp;
import com.nordenia.stencil.lib.core.database.ReadedDAO;
import com.nordenia.stencil.lib.core.database.ReadedDAOImpl;
import com.nordenia.stencil.lib.core.database.ReadedTableInfo;
import com.nordenia.stencil.lib.core.database.SettingsDAOImp;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.Module;
import com.nordenia.stencil.lib.core.executor.Executor;
import com.nordenia.stencil.lib.core.executor.SubscribeToFeedCommand;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.utils.FeedUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Commons Service Implementation.
 *
 */
class CommonsServiceImpl extends Module implements CommonsService {

	private static final Logger LOG = LoggerFactory
			.getLogger(CommonsServiceImpl.class);

	@Inject
	private MobileLibraryManager mobileLibraryManager;
	@Inject
	private LiteContentMModuleManager liteContentMModuleManager;
	@Inject
	private VirtualTablesModuleManager virtualTablesModuleManager;
	@Inject
	private ClickthroughModuleManager clickthroughModuleManager;
	@Inject
	private FeedingModuleManager feedingModuleManager;
	@Inject
	private Executor executor;
	@Inject
	private DatabaseOpenHelper dataBaseOpenHelper;

	/**
	 * Observers of settings and rewards data. These are kept apart from observableFeeds, which
	 * carries feed sync events.
	 */
	private StencilObservable observable = new StencilObservable();

	/**
	 * This name, its id and the other four feed fields are filled only by prepare (prefix plus
	 * suffix, then FeedUtil.name2Id), so they are null until it runs.
	 */
	private String commonsSettingsFeedName;
	private String commonsSettingsFeedId;
	private String commonsRewardsFeedName;
	private String commonsRewardsFeedId;
	private String commonsBrandFeedName;
	private String commonsBrandFeedId;
	private Application application;
	private final String configFeedPrefix;

	/**
	 * The settings cache is cleared and refilled in place by reloadSettings, and getSettings hands
	 * out this same instance.
	 */
	private List<Setting> settings = new ArrayList<Setting>();

	/**
	 * The rewards cache is temporarily replaced by getRewards(String) while it runs a filtered
	 * query, then restored.
	 */
	private List<Reward> rewards = new ArrayList<Reward>();

	/**
	 * Bound to the main looper, so every feed observer notification posted here runs on the UI
	 * thread whatever thread raised the event.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private StencilObservable observableFeeds = new StencilObservable();
	private static final String SUFFIX_SETTINGS = "_Settings";
	private static final String SUFFIX_REWARDS = "_PPRewards";
	private static final String SUFFIX_BRAND = "_Brand";
	private static final String PREFIX_LOGIN = "login_";
	/**
	 * Names starting with this prefix also start with PREFIX_LOGIN, which is why getLoginIcon
	 * excludes names containing "background".
	 */
	private static final String PREFIX_BACKGROUND = "login_background";
	/**
	 * Suffixes are matched with contains, so "_mdpi" also matches a name containing "_land_mdpi".
	 */
	private static final String SUFFIX_ICON_XHDPI = "_xhdpi";
	private static final String SUFFIX_ICON_XXHDPI = "_xxhdpi";
	private static final String SUFFIX_ICON_MDPI = "_mdpi";
	private static final String SUFFIX_ICON_HDPI = "_hdpi";
	private static final String SUFFIX_ICON_LAND_MDPI = "_land_mdpi";
	private static final String SUFFIX_ICON_LAND_HDPI = "_land_hdpi";
	private static final String SUFFIX_ICON_LAND_XHDPI = "_land_xhdpi";
	private static final String SUFFIX_ICON_LAND_XXHDPI = "_land_xxhdpi";

	private static final int PRIORITY = 1;

	/**
	 * Compared with the part of an asset's custom1 after its first colon.
	 */
	private static final String ENROLL_TERMS_CONDITIONS_EN = "enroll_terms_conditions_en.html";
	private static final String ENROLL_TERMS_CONDITIONS_ES = "enroll_terms_conditions_es.html";

	/**
	 * Set on each notifyLogin and used to scope the read-record deletion after a reconcile.
	 */
	private String subscriberId;
	/**
	 * Raised by notifyReconcileStarted and consumed by the next notifyLogin.
	 */
	private boolean reconcileActive = false;
	private boolean autoAcceptOnDemand;
	private boolean isTablet;

	@Inject
	public CommonsServiceImpl(final DirectorService director,
			final Application app) {
		super(PRIORITY);
		director.addModule(this);
		application = app;
		configFeedPrefix = application.getString(R.string.FEED_PREFIX);
		// Boolean.valueOf yields true only for the text "true" in any letter case; anything else
		// leaves on-demand auto-accept off.
		autoAcceptOnDemand = Boolean.valueOf(application.getString(R.bool.AUTOACCEPT_ONDEMAND));
		isTablet = application.getResources().getBoolean(R.bool.isTablet);
	}

	/**
	 * Registers the lite content, virtual tables and clickthrough modules with the library
	 * manager. One CommonsListener then serves as listener for both content and table changes, and
	 * the three feed ids are derived. Example: prefix "P" gives "P_Settings", whose id comes from
	 * FeedUtil.name2Id.
	 */
	public void prepare() {
		mobileLibraryManager.registerModule(liteContentMModuleManager);
		mobileLibraryManager.registerModule(virtualTablesModuleManager);
		mobileLibraryManager.registerModule(clickthroughModuleManager);

		final CommonsListener commonsListener = new CommonsListener(this);
		liteContentMModuleManager.getLiteContentMService()
				.registerLiteContentMListener(commonsListener);

		virtualTablesModuleManager.getVirtualTablesService()
				.registerVitualTablesListener(commonsListener);

		commonsSettingsFeedName = configFeedPrefix + SUFFIX_SETTINGS;
		commonsSettingsFeedId = FeedUtil.name2Id(commonsSettingsFeedName);

		commonsBrandFeedName = configFeedPrefix + SUFFIX_BRAND;
		commonsBrandFeedId = FeedUtil.name2Id(commonsBrandFeedName);

		commonsRewardsFeedName = configFeedPrefix + SUFFIX_REWARDS;
		commonsRewardsFeedId = FeedUtil.name2Id(commonsRewardsFeedName);
	}

	/**
	 * Stores the subscriber and subscribes any commons feed missing from the current subscription
	 * lists. It clears read records if a reconcile started since the last login, then reloads the
	 * cached data.
	 */
	public void notifyLogin(String subscriberId) {
		this.subscriberId = subscriberId;
		FeedVOList tableFeedSubscribedList;
		try {
			tableFeedSubscribedList = virtualTablesModuleManager
					.getVirtualTablesService().retrieveSubscribedTableFeeds();
		} catch (LeapException e) {
			// A failed lookup counts as no subscriptions, so both table feeds get a subscribe
			// command queued.
			tableFeedSubscribedList = new FeedVOList();
		}
		if (!FeedUtil.isFeedIdSubscribed(commonsSettingsFeedId,
				tableFeedSubscribedList)) {
			// The subscription is only queued on the executor here, not performed before this
			// method goes on.
			subscribeToFeed(commonsSettingsFeedId,"Table");
		}
		FeedVOList assetFeedSubcribedList;
		try {
			assetFeedSubcribedList = liteContentMModuleManager
					.getLiteContentMService().retrieveSubscribedAssetsFeeds();
		} catch (LeapException e) {
			assetFeedSubcribedList = new FeedVOList();
		}
		// The brand feed is a document feed, so it is checked against the asset subscription list
		// rather than the table list.
		if (!FeedUtil.isFeedIdSubscribed(commonsBrandFeedId,
				assetFeedSubcribedList)) {
			subscribeToFeed(commonsBrandFeedId,"Document");
		}

		// Reuses the table list fetched above instead of querying again.
		if (!FeedUtil.isFeedIdSubscribed(commonsRewardsFeedId,
				tableFeedSubscribedList)) {
			subscribeToFeed(commonsRewardsFeedId,"Table");
		} 

		// The reset happens here rather than in notifyReconcileStarted so that subscriberId is the
		// freshly logged-in one.
		if(reconcileActive) {
			clearToRecolcile();
			reconcileActive = false;
		}


		//WHEN LOGIN, NOTIFY CHANGE DATA!!!
		notifyChangeData();
	}


	public void executePoissonPill(String subscriberId) {
		//NOTHING TO DO
	}


	/**
	 * Wraps the feed service, feed id and type in a SubscribeToFeedCommand and hands it to the
	 * executor to run.
	 */
	private void subscribeToFeed(final String feedId,String feedType) {
		FeedServiceSync feedServiceSync = feedingModuleManager.getFeedService();
		SubscribeToFeedCommand subscribeCmd = new SubscribeToFeedCommand(
				feedServiceSync, feedId,feedType);
		executor.add(subscribeCmd);
	}

	/**
	 * Each registration triggers a full reload of settings and rewards.
	 */
	public void registerObserver(Type type, Observer observer) {
		observable.addObserver(observer);
		notifyChangeData();
	}

	public void unregisterObserver(Type type, Observer observer) {
		observable.deleteObserver(observer);
	}

	/**
	 * Reloads settings, then rewards, on the calling thread, then flags the data observable as
	 * changed.
	 */
	void notifyChangeData() {
		reloadSettings();
		reloadRewards();
		observable.setChanged();
	}

	/**
	 * The stored id is the receiver, so a null argument just yields false, but calling before
	 * prepare fails on the null id.
	 */
	private boolean isSettingsFeed(String feedId) {
		return commonsSettingsFeedId.equals(feedId);
	}

	private boolean isRewardsFeed(String feedId) {
		return commonsRewardsFeedId.equals(feedId);
	}

	private boolean isBrandFeed(String feedId) {
		return commonsBrandFeedId.equals(feedId);
	}

	/**
	 * Only the feed id decides. Any change in the settings or rewards table reloads both caches;
	 * the entry itself is not read.
	 */
	void receiveChangeTable(FeedEntryVTablesVO feedEntryVTablesVO, FeedVO feedVO) {

		if (isSettingsFeed(feedVO.getIdFeed())||isRewardsFeed(feedVO.getIdFeed())) {
			notifyChangeData();
		}
	}

	/**
	 * Brand asset changes are written to the provider first so the reload that follows sees them;
	 * assets of other feeds are ignored.
	 */
	void receiveChangeAsset(FeedEntryLiteContentMVO feedEntry) {
		if (isBrandFeed(feedEntry.getFeedId())){
			receiveChange(feedEntry);
			notifyChangeData();
		} 
	}

	/**
	 * Turns one asset action into a provider call on rows keyed by feed id and asset id. It holds
	 * the same monitor as the synchronized getters. An action matching no case does nothing.
	 */
	void receiveChange(FeedEntryLiteContentMVO feedEntry) {

		AssetContentVO asset = feedEntry.getDocumentContent();


		synchronized (this) {

			StencilContentUri stencilContentUri = new StencilContentUri(application);

			FeedEntryVO feedEntryVO = getFeedEntryVO(feedEntry);

			switch (asset.getAction()) {
			// Deletes every asset row with this feed id and asset id.
			case AssetContentVO.ACTION_DELETE:
				final String selectionDelete = "feedid=? AND assetid=?";

				final String[] selectionArgsDelete = {
						feedEntryVO.getFeedId(),
						feedEntryVO.getAssetContent().getAssetId() };

				application.getContentResolver().delete(stencilContentUri.getAssetUri(),
						selectionDelete, selectionArgsDelete);
				break;
			// Inserts a new row built by FeedUtil.loadAsset for the add action.
			case AssetContentVO.ACTION_ADD:

				ContentValues values = FeedUtil.loadAsset(feedEntry, asset.getAction());

				application.getContentResolver().insert(stencilContentUri.getAssetUri(), values);

				break;
			// Metadata and full updates hit the same rows; they differ only in the values
			// FeedUtil.loadAsset builds for each action.
			case AssetContentVO.ACTION_METADATA:

				ContentValues valuesMetadata = FeedUtil.loadAsset(feedEntry,
						asset.getAction());

				final String whereMetadata = "feedid=? AND assetid=?";
				final String[] whereArgsMetadata= {
						feedEntryVO.getFeedId(),
						feedEntryVO.getAssetContent().getAssetId() };

				application.getContentResolver().update(stencilContentUri.getAssetUri(),
						valuesMetadata, whereMetadata, whereArgsMetadata);
				break;
			case AssetContentVO.ACTION_UPDATE:

				ContentValues valuesUpdate = FeedUtil.loadAsset(feedEntry,
						asset.getAction());

				final String selectionUpdate = "feedid=? AND assetid=?";
				final String[] selectionArgsUpdate = {
						feedEntryVO.getFeedId(),
						feedEntryVO.getAssetContent().getAssetId() };

				application.getContentResolver().update(stencilContentUri.getAssetUri(),
						valuesUpdate, selectionUpdate, selectionArgsUpdate);
				break;
			}
		}
	}

	/**
	 * Copies the entry id, feed id and document content into a FeedEntryVO so the asset id can be
	 * read from it.
	 */
	private FeedEntryVO getFeedEntryVO(FeedEntryLiteContentMVO feedEntry){
		FeedEntryVO feedEntryVO=new FeedEntryVO();
		feedEntryVO.setIdFeedEntry(feedEntry.getIdFeedEntry());
		feedEntryVO.setFeedId(feedEntry.getFeedId());
		feedEntryVO.setAssetContent(feedEntry.getDocumentContent());
		return feedEntryVO;
	}

	/**
	 * Downloads on-demand content only for the three commons feeds, and only when auto-accept is
	 * enabled; any other feed is left alone.
	 */
	public void receiveOnDemandContent(FeedVO feedVO) {
		String feedId =  feedVO.getIdFeed();
		if((isBrandFeed(feedId) || isSettingsFeed(feedId) || isRewardsFeed(feedId))&&autoAcceptOnDemand){
			FeedServiceSync feedServiceSync = feedingModuleManager
			.getFeedService();
			// Logged before the download is attempted, so it appears even when the call below
			// fails.
			LOG.debug("Activation to feed '{}' successful", feedId);
			try {
				feedServiceSync.downloadOnDemandFeed(feedId, true,feedVO.getType());
			} catch (LeapException e) {
				// The failure is logged and swallowed, so callers get no signal.
				LOG.error("Activation to feed '" + feedId + "' failed", e);
			}
		}
	}


	/**
	 * Clears first, so if the query fails the settings list stays empty rather than keeping stale
	 * rows.
	 */
	private void reloadSettings() {

		settings.clear();

		TableVO table;
		try {
			final String select = "key,value,type";
			final String from = commonsSettingsFeedId;
			final String where = null;
			final String orderby = null;
			table = virtualTablesModuleManager.getVirtualTablesService()
					.queryTable(select, from, where, orderby);
		} catch (LeapException e) {
			LOG.error("Can't query categories", e);
			return;
		}

		while (table.next()) {
			final String key = table.getValue("key").stringValue();

			String value = table.getValue("value").stringValue();
			if (value != null) {
				// Uses the single-argument decoder, which relies on the platform default charset;
				// a null value stays null in the Setting.
				value = URLDecoder.decode(value);
			}
			final String type = table.getValue("type").stringValue();

			settings.add(Setting.create(key, value, type));
		}
		table.close();
	}

	/**
	 * Returns the cached list itself rather than a copy, so later reloads change what the caller
	 * holds.
	 */
	@Override
	public synchronized List<Setting> getSettings() {
		return settings;
	}

	@Override
	public synchronized List<Reward> getRewards() {
		return rewards;
	}

	/**
	 * Saves the full list, points rewards at a fresh list for the filtered reload to fill, then
	 * restores the full list. Example: "3,7" queries Category IN (3,7).
	 */
	@Override
	public synchronized List<Reward> getRewards(String categoriesIds) {
		List<Reward> allRewards = rewards;
		rewards = new ArrayList<Reward>();
		reloadRewards(categoriesIds);
		List<Reward> filteredRewards = rewards;
		rewards = allRewards;
		return filteredRewards;
	}

	/**
	 * Runs a fresh table query on every call instead of checking the cache.
	 */
	@Override
	public synchronized boolean hasRewards() {
		return verifyRewards();
	}



	/**
	 * Reads the "clearances" setting to filter the feed's assets. It returns the content path of
	 * the first asset whose name after the first colon matches the file for the device language.
	 * Example: custom1 "x:enroll_terms_conditions_es.html" under a Spanish locale. Languages other
	 * than ES and EN, or no match, return null.
	 */
	@Override
	public String getEnrollTermsConditions(String feedId) {

		String pathEnrollTerms=null;

		SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
		AssetsDAO assetsDAO = new AssetsDAOImp(db);
		SettingsDAOImp settings = new SettingsDAOImp(db);

		String clearance=settings.getValue("clearances");

		List<Asset> assetsList = assetsDAO.getAssetsList(feedId,clearance);


		for(Asset asset:assetsList){				
			String fileName = asset.custom1;
			// Only the first colon counts: "a:b:c" becomes "b:c", and a name with no colon is used
			// whole.
			int last = fileName.indexOf(":");
			if(last>=0){
				fileName=fileName.substring(last+1, fileName.length());
			}

			// Upper-cased with the English locale so the result is "ES" or "EN" whatever the
			// device locale's casing rules.
			String lang = Locale.getDefault().getLanguage().toUpperCase(Locale.ENGLISH);

			if(lang.equals("ES") && fileName.equals(ENROLL_TERMS_CONDITIONS_ES)){
				pathEnrollTerms=asset.contentPath;
				break;
			}else if(lang.equals("EN") && fileName.equals(ENROLL_TERMS_CONDITIONS_EN)){
				pathEnrollTerms=asset.contentPath;
				break;
			}
		}

		return pathEnrollTerms;	
	}


	/**
	 * Maps the screen size bucket to a density suffix, using the landscape variants on tablets.
	 * Returns the first asset named with the background prefix and containing that suffix.
	 * Undefined size buckets leave the suffix null, which makes the result null.
	 */
	@Override
	public String getLoginBackground(String feedId) {

		String pathBackground=null;

		SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
		AssetsDAO assetsDAO = new AssetsDAOImp(db);
		SettingsDAOImp settings = new SettingsDAOImp(db);

		String clearance=settings.getValue("clearances");

		List<Asset> assetsList = assetsDAO.getAssetsList(feedId,clearance);

		String sizeExtension=null;

		// Masking keeps only the size bits of screenLayout. Example: a normal-size phone gives
		// SCREENLAYOUT_SIZE_NORMAL and suffix "_hdpi".
		int screenSize =application.getResources().getConfiguration().screenLayout &
		Configuration.SCREENLAYOUT_SIZE_MASK;

		switch(screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			if(isTablet){
				sizeExtension=SUFFIX_ICON_LAND_MDPI; 
			}else{
				sizeExtension=SUFFIX_ICON_MDPI;
			}
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			if(isTablet){
				sizeExtension=SUFFIX_ICON_LAND_HDPI; 
			}else{
				sizeExtension=SUFFIX_ICON_HDPI;
			}
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			if(isTablet){
				sizeExtension=SUFFIX_ICON_LAND_XHDPI; 
			}else{
				sizeExtension=SUFFIX_ICON_XHDPI;
			}
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			if(isTablet){
				sizeExtension=SUFFIX_ICON_LAND_XXHDPI; 
			}else{
				sizeExtension=SUFFIX_ICON_XXHDPI;
			}
			break;
		}

		for(Asset asset:assetsList){				
			String fileName = asset.custom1;
			int last = fileName.indexOf(":");
			if(last>=0){
				fileName=fileName.substring(last+1, fileName.length());
			}

			// Example: "login_background_hdpi.png" matches on a normal-size phone; assets are
			// scanned in list order and the first match wins.
			if(sizeExtension!=null && fileName.contains(sizeExtension) && fileName.startsWith(PREFIX_BACKGROUND)){
				pathBackground=asset.contentPath;
				break;
			}

		}

		return pathBackground;	
	}


	/**
	 * Like getLoginBackground, but ignores the tablet flag. It takes the first asset named with
	 * the login prefix and the size suffix that does not contain "background". Because of
	 * contains, "_hdpi" also matches "_land_hdpi" names.
	 */
	@Override
	public String getLoginIcon(String feedId) {


		String pathIcon=null;

		SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
		AssetsDAO assetsDAO = new AssetsDAOImp(db);
		SettingsDAOImp settings = new SettingsDAOImp(db);

		String clearance=settings.getValue("clearances");

		List<Asset> assetsList = assetsDAO.getAssetsList(feedId,clearance);

		String sizeExtension=null;

		int screenSize =application.getResources().getConfiguration().screenLayout &
		Configuration.SCREENLAYOUT_SIZE_MASK;

		switch(screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			sizeExtension=SUFFIX_ICON_MDPI; 
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			sizeExtension=SUFFIX_ICON_HDPI; 
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			sizeExtension=SUFFIX_ICON_XHDPI; 
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			sizeExtension=SUFFIX_ICON_XXHDPI; 
			break;
		}

		for(Asset asset:assetsList){				
			String fileName = asset.custom1;
			int last = fileName.indexOf(":");
			if(last>=0){
				fileName=fileName.substring(last+1, fileName.length());
			}

			if(sizeExtension!=null && fileName.contains(sizeExtension) && fileName.startsWith(PREFIX_LOGIN) && !fileName.contains("background")){
				pathIcon=asset.contentPath;
				break;
			}

		}

		return pathIcon;	
	}

	/**
	 * Flags the change at once, then posts the notification to the main thread with the StatusFeed
	 * as argument.
	 */
	public void receiveFeedUpdate(final StatusFeed statusFeed) {
		observableFeeds.setChanged();

		handler.post(new Runnable() {
			public void run() {
				observableFeeds.notifyObservers(statusFeed);
			}
		});	
	}

	@Override
	public void registerFeedsObserver(Observer observer) {
		observableFeeds.addObserver(observer);
	}

	@Override
	public void unregisterFeedsObserver(Observer observer) {
		observableFeeds.deleteObserver(observer);
	}


	/**
	 * Starts reconciliation of subscribed content feeds; LeapException propagates to the caller.
	 */
	@Override
	public void reconciliate() throws LeapException {
		liteContentMModuleManager.getLiteContentMService().reconcileSubscribedFeeds();
	}


	/**
	 * Notifies with no argument, so observers get null, unlike the StatusFeed or Integer sent by
	 * the other feed notifications.
	 */
	public void notifyReconcileFinished() {
		observableFeeds.setChanged();

		handler.post(new Runnable() {
			public void run() {
				observableFeeds.notifyObservers();
			}
		});		

	}

	public void notifyReconcileStarted() {
		reconcileActive=true;
	}

	/**
	 *  After a reconciliation, deletes the read records of the current subscriber
	 *  as a poisson pill does.
	 */
	private void clearToRecolcile(){

		// Deletes this subscriber's read records in five categories: catalog, document, video,
		// document and video, and message.
		SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();

		ReadedDAO readed = new ReadedDAOImpl(db);

		readed.deleteByPoissonPill(ReadedTableInfo.CATALOG, subscriberId);
		readed.deleteByPoissonPill(ReadedTableInfo.DOCUMENT, subscriberId);
		readed.deleteByPoissonPill(ReadedTableInfo.VIDEO, subscriberId);
		readed.deleteByPoissonPill(ReadedTableInfo.DOCUMENT_AND_VIDEO, subscriberId);
		readed.deleteByPoissonPill(ReadedTableInfo.MESSAGE, subscriberId);


	}

	/**
	 * The pending count reaches observers boxed as an Integer argument, posted to the main thread.
	 */
	public void notifyFeedsSyncWithPending(final int pending) {
		observableFeeds.setChanged();

		handler.post(new Runnable() {
			public void run() {
				observableFeeds.notifyObservers(pending);
			}
		});	
	}

	/**
	 * Rebuilds the full rewards cache; on query failure it stays empty.
	 */
	private void reloadRewards() {

		rewards.clear();

		TableVO table;
		try {
			final String select = "Category,Price,CurrencyId,Name,SKU";
			final String from = commonsRewardsFeedId;
			final String where = null;
			final String orderby = null;
			table = virtualTablesModuleManager.getVirtualTablesService()
					.queryTable(select, from, where, orderby);
		} catch (LeapException e) {
			LOG.error("Can't query categories", e);
			return;
		}

		while (table.next()) {
			final String category = table.getValue("Category").stringValue();

			final String price = table.getValue("Price").stringValue();

			final String currencyId = table.getValue("CurrencyId")
					.stringValue();
			String name = table.getValue("Name").stringValue();
			if(name!=null) {
				try {
					// If UTF-8 decoding throws, the name keeps its still-encoded value.
					name = URLDecoder.decode(name,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			final String sku = table.getValue("SKU").stringValue();

			rewards.add(Reward.create(category, price, currencyId, name, sku));
		}
		table.close();

	}


	/**
	 * Same as the unfiltered reload but restricted by a Category IN clause. categoriesIds is
	 * inserted as given, so it must already be a comma-separated list.
	 */
	private void reloadRewards(String categoriesIds) {

		rewards.clear();

		TableVO table;
		try {
			final String select = "Category,Price,CurrencyId,Name,SKU";
			final String from = commonsRewardsFeedId;
			final String where = "Category IN ("+categoriesIds+")";
			final String orderby = null;
			table = virtualTablesModuleManager.getVirtualTablesService()
					.queryTable(select, from, where, orderby);
		} catch (LeapException e) {
			LOG.error("Can't query categories", e);
			return;
		}

		while (table.next()) {
			final String category = table.getValue("Category").stringValue();
			final String price = table.getValue("Price").stringValue();
			final String currencyId = table.getValue("CurrencyId").stringValue();
			String name = table.getValue("Name").stringValue();
			if(name!=null) {
				try {
					name = URLDecoder.decode(name,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			final String sku = table.getValue("SKU").stringValue();

			rewards.add(Reward.create(category, price, currencyId, name, sku));
		}
		table.close();

	}

	/**
	 * True if the rewards table returns at least one row; a failed query yields false.
	 */
	private boolean verifyRewards() {

		TableVO table;
		boolean hasRewards=false;
		try {
			final String select = "Category,Price,CurrencyId,Name,SKU";
			final String from = commonsRewardsFeedId;
			final String where = null;
			final String orderby = null;
			table = virtualTablesModuleManager.getVirtualTablesService()
					.queryTable(select, from, where, orderby);
		} catch (LeapException e) {
			LOG.error("Can't query categories", e);
			return hasRewards;
		}

		if(table.next()) hasRewards=true;
		table.close();
		return hasRewards;
	}

}
