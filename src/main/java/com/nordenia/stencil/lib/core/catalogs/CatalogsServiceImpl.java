/*
 * Keeps an in-memory, sorted list of catalogs built from the stored assets of the catalog feed,
 * and keeps it in step with feed activity. The constructor registers the module with the director
 * and reads configuration. prepare then derives the catalog and content feed names and ids, which
 * every later call relies on. notifyLogin records the subscriber, rebuilds the list and queues
 * subscriptions to the catalog, content, product and price feeds. Incoming document entries,
 * downloads and table rows are written through the content resolver and to unpacked files, after
 * which the list is rebuilt and observers are notified on the main thread.
 */
package com.nordenia.stencil.lib.core.catalogs;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.api.vo.RowChangesVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowChangesVOList;
import com.nordenia.leaplibrary.feeding.api.vo.RowContentItemVOList;
import com.nordenia.leaplibrary.feeding.api.vo.TableContentVO;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.impl.AccountHandlingServiceImpl;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;
import com.nordenia.leaplibrary.virtualtables.VirtualTablesModuleManager;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.StencilObservable;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;
import com.nordenia.stencil.lib.core.database.AssetsDAO;
import com.nordenia.stencil.lib.core.database.AssetsDAOImp;
import com.nordenia.stencil.lib.core.database.ReadedDAO;
import com.nordenia.stencil.lib.core.database.ReadedDAOImpl;
import com.nordenia.stencil.lib.core.database.ReadedTableInfo;
import com.nordenia.stencil.lib.core.database.SettingsDAO;
import com.nordenia.stencil.lib.core.database.SettingsDAOImp;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.Module;
import com.nordenia.stencil.lib.core.executor.Executor;
import com.nordenia.stencil.lib.core.executor.SubscribeToFeedCommand;
import com.nordenia.stencil.lib.core.executor.UnsubscribeToFeedCommand;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.PackUtils;
import com.nordenia.stencil.lib.core.utils.FeedUtil;
import com.nordenia.stencil.lib.core.utils.VTFiller;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.gallery3d.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observer;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CatalogsServiceImpl extends Module implements CatalogsService {

	private static final Logger LOG = LoggerFactory
			.getLogger(CatalogsServiceImpl.class);

	private static final int PRIORITY = 1;

	/**
	 * Suffixes and prefixes used to build feed names and to recognise preview entries and product
	 * image files.
	 */
	private static final String SUFFIX_CONTENT = "_Content";
	private static final String SUFFIX_CATALOGS = "_Catalogs";
	private static final String SUFIX_IMAGE = "-L";
	private static final String PREFIX_PREVIEW_ZIP = "FP_";
	private static final String PREFIX_PREVIEW_HTML = "--T--";
	private static final String SUFFIX_PRICES = "_PL_Base";

	/**
	 * Orders catalogs by the number after ':' in custom11, or in custom13 when custom11 has no
	 * "Sequence". Example: "Sequence: 3" becomes substring " 3", then trim gives 3. A value that
	 * fails to parse, including a null custom13, falls back to 999 on the left or 1000 on the
	 * right, so it sorts after parsed sequences below those values. If either custom11 is null,
	 * the assetIds are compared instead.
	 */
	private static final Comparator<Catalog> comparator = new Comparator<Catalog>() {
		@Override
		public int compare(Catalog left, Catalog right) {

			String leftSeq = left.getContent().custom11;
			String rightSeq = right.getContent().custom11;

			// Only a null custom11 triggers this fallback; a null custom13 is handled later by the
			// parse fallback.
			if (leftSeq == null || rightSeq == null) {
				return left.getContent().assetId
						.compareTo(right.getContent().assetId);
			}

			if (!leftSeq.contains("Sequence")) {
				leftSeq = left.getContent().custom13;
			}

			if (!rightSeq.contains("Sequence")) {
				rightSeq = right.getContent().custom13;
			}

			int beforeClearances;
			try {
				// With no ':' present, indexOf gives -1, so the whole string is parsed; for
				// example, "Sequence 3" fails and takes the fallback.
				beforeClearances = Integer.parseInt(leftSeq.substring(
						leftSeq.indexOf(":") + 1).trim());
			} catch (Exception e) {
				beforeClearances = 999;
			}

			int afterClearances;
			try {
				afterClearances = Integer.parseInt(rightSeq.substring(
						rightSeq.indexOf(":") + 1).trim());
			} catch (Exception e) {
				afterClearances = 1000;
			}

			return beforeClearances - afterClearances;
		}
	};

	/**
	 * Built once and shared by all product row changes. Each map call pairs a feed column with a
	 * provider column and its type. convert(rowId, items) turns one row into ContentValues; "_id"
	 * is the same column passed as rowIdColumnName in receiveChange.
	 */
	private static final VTFiller productFiller = (new VTFiller.Builder("_id"))

	.map("CatalogPage", "catalogPage", VTFiller.Type.VTString)
			.map("Description", "description", VTFiller.Type.VTString)
			.map("DetailsTemplateSelector", "detailsTemplateSelector",
					VTFiller.Type.VTString)
			.map("Discriminator", "discriminator", VTFiller.Type.VTString)
			.map("HotSpotPolygon", "hotSpotPolygon", VTFiller.Type.VTString)
			.map("InventoryLevel", "inventoryLevel", VTFiller.Type.VTInteger)
			.map("InventoryUpdatedAt", "inventoryUpdateAt",
					VTFiller.Type.VTTimeISO)
			.map("Name", "name", VTFiller.Type.VTString)
			.map("ProductCategory", "productCategory", VTFiller.Type.VTString)
			.map("Sku", "sku", VTFiller.Type.VTString)
			.map("UpdatedAt", "updateAt", VTFiller.Type.VTTimeISO)
			.map("InventoryStatus", "inventoryStatus", VTFiller.Type.VTString)
			.map("Custom1", "custom1", VTFiller.Type.VTString)
			.map("Custom2", "custom2", VTFiller.Type.VTString)
			.map("Custom3", "custom3", VTFiller.Type.VTString)
			.map("Custom4", "custom4", VTFiller.Type.VTString)
			.map("Custom5", "custom5", VTFiller.Type.VTString)
			.map("Custom6", "custom6", VTFiller.Type.VTString)
			.map("Custom7", "custom7", VTFiller.Type.VTString)
			.map("Custom8", "custom8", VTFiller.Type.VTString)
			.map("Custom9", "custom9", VTFiller.Type.VTString)
			.map("Custom10", "custom10", VTFiller.Type.VTString)
			.map("Custom11", "custom11", VTFiller.Type.VTString)
			.map("Custom12", "custom12", VTFiller.Type.VTString)
			.map("Custom13", "custom13", VTFiller.Type.VTString)
			.map("Custom14", "custom14", VTFiller.Type.VTString)
			.map("Custom15", "custom15", VTFiller.Type.VTString).create();

	/**
	 * Same as productFiller, but for price rows.
	 */
	private static final VTFiller priceFiller = (new VTFiller.Builder("_id"))

	.map("Ammount", "ammount", VTFiller.Type.VTFloat)
			.map("UOM", "uom", VTFiller.Type.VTString)
			.map("UpdatedAt", "updateAt", VTFiller.Type.VTTimeISO)
			.map("SKU", "sku", VTFiller.Type.VTString).create();

	/**
	 * Read from resources in the constructor; prefix of every catalog, product and price feed name
	 * built here.
	 */
	private final String configFeedPrefix;
	private String accountCode;
	/**
	 * When false, receiveOnDemandContent never starts a download.
	 */
	private boolean autoAcceptOnDemand;
	private boolean isTablet;

	/**
	 * Price list suffixes; each catalog gets one price feed per entry, and isListPriceFeed matches
	 * them.
	 */
	private List<String> pricesLists;
	/**
	 * Used as the owner of read marks; may still be null before login until countCatalogs or
	 * hasUnreadedCatalog fetches it from the profile.
	 */
	private String subscriberId;
	/**
	 * Only one receiver is held; it gets download progress from receiveDownload.
	 */
	private ResultReceiver mResultReceiver;

	@Inject
	private DatabaseOpenHelper dataBaseOpenHelper;

	@Inject
	private FeedingModuleManager feedingModuleManager;

	@Inject
	private VirtualTablesModuleManager virtualTablesModuleManager;

	@Inject
	private LiteContentMModuleManager liteContentMModuleManager;

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Inject
	private Executor executor;

	@Inject
	private AuthenticatorService authenticatorService;

	@Inject
	private Context context;

	/**
	 * Bound to the main looper, so every posted observer notification runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * observable carries catalog count notifications, while observableFeeds carries StatusFeed
	 * updates; they have separate observer sets.
	 */
	private StencilObservable observable = new StencilObservable();
	private StencilObservable observableFeeds = new StencilObservable();

	/**
	 * Visible catalogs, sorted by comparator. Donations catalogs are kept apart, and master
	 * catalogs are in neither list. Both lists are replaced by reloadCatalogs under the instance
	 * monitor.
	 */
	private List<Catalog> catalogs = new ArrayList<Catalog>();
	private List<Catalog> donationsCatalogs = new ArrayList<Catalog>();

	/**
	 * An empty string means no filter; otherwise it must match a realm in an asset's clearances
	 * (see isInClearanceFilter).
	 */
	private String clearanceFilter = "";

	/**
	 * Set in prepare. Every feed check and asset query depends on these, so prepare must run
	 * before login or any feed callback.
	 */
	private String catalogsFeedId;
	private String catalogsFeedName;
	private String contentFeedId;
	private String contentFeedName;

	@Override
	public void setClearanceFilter(String clearanceFilter) {
		// The list is rebuilt before notifying, so observers receive a count that already reflects
		// the new filter.
		this.clearanceFilter = clearanceFilter;
		reloadCatalogs();
		notifyChangeData();
	}

	@Inject
	public CatalogsServiceImpl(DirectorService director, Application application) {
		super(PRIORITY);
		// Adds itself to the director before its own fields are filled in.
		director.addModule(this);
		this.configFeedPrefix = application.getString(R.string.FEED_PREFIX);
		this.accountCode = application.getString(R.string.ACCOUNT_CODE);
		this.autoAcceptOnDemand = Boolean.valueOf(application
				.getString(R.bool.AUTOACCEPT_ONDEMAND));

		String[] prices = application.getResources().getStringArray(
				R.array.PRICES_LISTS);
		// Arrays.asList gives a fixed-size view, so pricesLists cannot be added to later.
		pricesLists = Arrays.asList(prices);
		isTablet = application.getResources().getBoolean(R.bool.isTablet);
	}

	@Override
	public void prepare() {

		mobileLibraryManager.registerModule(liteContentMModuleManager);
		mobileLibraryManager.registerModule(virtualTablesModuleManager);

		// A single listener receives both document and table callbacks and is handed this
		// instance.
		CatalogsListener catalogsListener = new CatalogsListener(this);
		liteContentMModuleManager.getLiteContentMService()
				.registerLiteContentMListener(catalogsListener);
		virtualTablesModuleManager.getVirtualTablesService()
				.registerVitualTablesListener(catalogsListener);

		catalogsFeedName = configFeedPrefix + SUFFIX_CATALOGS;
		// Example: with prefix "P", the catalog feed name is "P_Catalogs" and the content feed
		// name is "P_Content"; FeedUtil.name2Id turns each into the id compared against incoming
		// entries.
		catalogsFeedId = FeedUtil.name2Id(catalogsFeedName);
		contentFeedName = configFeedPrefix + SUFFIX_CONTENT;
		contentFeedId = FeedUtil.name2Id(contentFeedName);
	}

	@Override
	public void notifyLogin(String subscriberId) {
		// Stored first because reloadCatalogs looks up read marks for this subscriber.
		this.subscriberId = subscriberId;
		try {
			liteContentMModuleManager.getLiteContentMService()
					.acceptAutomaticallyOnDemandAssets();
		} catch (LeapException e) {
			// A failure here is only printed; login goes on to reload and subscribe.
			e.printStackTrace();
		}
		reloadCatalogs();
		checkSubscriptions();
	}

	/**
	 * Queues subscriptions for any feed not already subscribed. Product and price tables are
	 * checked only when the catalog feed is already subscribed, using the catalogs stored locally.
	 * On a first login, those tables are instead subscribed per catalog as ACTION_ADD entries
	 * arrive in receiveChange. The content feed is checked in every case.
	 */
	private void checkSubscriptions() {
		FeedVOList subscribedAssetFeedList;
		try {
			subscribedAssetFeedList = liteContentMModuleManager
					.getLiteContentMService().retrieveSubscribedAssetsFeeds();
		} catch (LeapException e) {
			// If the lookup fails, an empty list is used, so every feed is treated as unsubscribed
			// and a subscribe command is queued again.
			subscribedAssetFeedList = new FeedVOList();
		}

		boolean subscribed = FeedUtil.isFeedNameSubscribed(catalogsFeedName,
				subscribedAssetFeedList);

		if (!subscribed) {
			subscribeToFeed(catalogsFeedName, "Document");
		} else {

			FeedVOList subscribedTableFeedList;
			try {
				subscribedTableFeedList = virtualTablesModuleManager
						.getVirtualTablesService().retrieveSubscribedTableFeeds();
			} catch (LeapException e) {
				subscribedTableFeedList = new FeedVOList();
			}

			SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
			AssetsDAO assetsDAO = new AssetsDAOImp(db);
			SettingsDAO settingDAO = new SettingsDAOImp(db);
			String accountClearances = settingDAO.getValue("clearances");
			
			List<Asset> assets = assetsDAO.getAssetsList(catalogsFeedId, accountClearances);
			for (Asset asset : assets) {
				if (isAssetCatalog(asset.assetId, asset.custom4)) {
					// Example: the asset "Spring.v2.pdf" gives the name "Spring.v2", the product
					// feed "P_Spring.v2", and one price feed "P_Spring.v2_<suffix>" for each entry
					// of pricesLists.
					String catalogName = getCatalogName(asset.assetname);

					String productFeedName = getProductsFeedName(catalogName);
					subscribed = FeedUtil.isFeedNameSubscribed(productFeedName,
							subscribedTableFeedList);
					if (!subscribed) {
						subscribeToFeed(productFeedName,
								"Table");
					}

					for (String priceSufix : pricesLists) {
						String priceFeedName = configFeedPrefix + "_"
								+ catalogName + "_" + priceSufix;
						subscribed = FeedUtil.isFeedNameSubscribed(
								priceFeedName, subscribedTableFeedList);
						if (!subscribed) {
							subscribeToFeed(priceFeedName,
									"Table");
						}
					}
				}
			}
		}

		subscribed = FeedUtil.isFeedNameSubscribed(contentFeedName,
				subscribedAssetFeedList);
		if (!subscribed) {
			subscribeToFeed(contentFeedName, "Document");
		}

	}

	/**
	 * Only builds the command and queues it on the executor; no feed service call is made in this
	 * method.
	 */
	private void subscribeToFeed(String feedName, String feedType) {
		FeedServiceSync feedServiceSync = feedingModuleManager
				.getFeedService();
		String feedId = FeedUtil.name2Id(feedName);
		SubscribeToFeedCommand subscribeCmd = new SubscribeToFeedCommand(
				feedServiceSync, feedId, feedType);
		executor.add(subscribeCmd);
	}

	private void unsubscribeToFeed(String feedname, String feedType) {
		FeedServiceSync feedServiceSync = feedingModuleManager
				.getFeedService();
		String feedId = FeedUtil.name2Id(feedname);
		UnsubscribeToFeedCommand unsubscribeCmd = new UnsubscribeToFeedCommand(
				feedServiceSync, feedId, feedType);
		executor.add(unsubscribeCmd);
	}

	@Override
	public void executePoissonPill(String userGuid) {
		SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
		ReadedDAO readedDAO = new ReadedDAOImpl(db);
		// Deletes the catalog read marks stored for the given user guid.
		readedDAO.deleteByPoissonPill(ReadedTableInfo.CATALOG, userGuid);
	}

	@Override
	public void registerObserver(Observer observer) {
		observable.addObserver(observer);
		// Pushes a fresh count to all registered observers, which includes the one just added.
		notifyChangeData();
	}

	@Override
	public void unregisterObserver(Observer observer) {
		observable.deleteObserver(observer);
	}

	/**
	 * The count and unread flag are read from the database on the calling thread. Only the
	 * delivery is posted to the main thread, and the notification is built before posting, so
	 * observers see the values from this moment.
	 */
	private void notifyChangeData() {
		final int cnt = this.countCatalogs();
		final boolean hasUnreaded = this.hasUnreadedCatalog();
		final Notification notification = CatalogsNotification.newInstance(cnt,
				hasUnreaded);

		// Sets the changed flag before posting, so the notifyObservers call that runs later on the
		// main thread has a change to report.
		observable.setChanged();
		handler.post(new Runnable() {
			@Override
			public void run() {
				observable.notifyObservers(notification);
			}
		});
	}

	private synchronized void notifyChangeData(final float aDownloadProgress,
			final AssetContentVO assetVO) {
		final Notification notification = CatalogsNotification.newInstance(1,
				true);

		// At the start of a download (progress exactly 0), a catalog built from the incoming asset
		// is appended, unless a catalog with the same assetId is already listed. This lets it
		// appear before its entry is stored; the next reloadCatalogs replaces the whole list.
		if (aDownloadProgress == 0) {
			Asset asset = Asset.getAsset(catalogsFeedId, assetVO);
			Catalog currentDownloadCatalog = Catalog.create(asset,
					aDownloadProgress, catalogsFeedId, liteContentMModuleManager);
			if (!existCatalog(currentDownloadCatalog)) {
				catalogs.add(currentDownloadCatalog);
			}
		}

		observable.setChanged();
		handler.post(new Runnable() {
			@Override
			public void run() {
				observable.notifyObservers(notification);
			}
		});
	}

	/**
	 * Linear scan matching on assetId only; called while holding the monitor from the synchronized
	 * notifyChangeData.
	 */
	private boolean existCatalog(Catalog currentDownloadCatalog) {
		for (Catalog catalog : catalogs) {
			if (catalog.getContent().assetId
					.equals(currentDownloadCatalog.getContent().assetId))
				return true;
		}
		return false;
	}

	@Override
	public synchronized void setAsReaded(String catalogId) {
		SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
		ReadedDAO readedDAO = new ReadedDAOImpl(db);
		// The mark is stored for the current subscriberId; the notification that follows
		// recomputes the unread count.
		readedDAO.markAsReaded(ReadedTableInfo.CATALOG, catalogId, subscriberId);
		notifyChangeData();
	}

	@Override
	public synchronized int countCatalogs() {
		// Before notifyLogin has run, the subscriber is taken from the current profile. If that
		// fails, the id stays null and the count is made with a null subscriber.
		if (subscriberId == null) {
			try {
				subscriberId = mobileLibraryManager.getProfileService()
						.getCurrentProfile().subscriberId;
			} catch (LeapException e) {
				e.printStackTrace();
			}
		}
		SQLiteDatabase db = dataBaseOpenHelper.getReadableDatabase();
		ReadedDAO readedDAO = new ReadedDAOImpl(db);
		int readed = readedDAO.countReadedEntities(ReadedTableInfo.CATALOG,
				subscriberId);

		// Listed catalogs minus read marks. Example: 5 listed and 2 marked read gives 3.
		return catalogs.size() - readed;
	}

	@Override
	public synchronized boolean hasUnreadedCatalog() {
		if (subscriberId == null) {
			try {
				subscriberId = mobileLibraryManager.getProfileService()
						.getCurrentProfile().subscriberId;
			} catch (LeapException e) {
				e.printStackTrace();
			}
		}
		SQLiteDatabase db = dataBaseOpenHelper.getReadableDatabase();
		ReadedDAO readedDAO = new ReadedDAOImpl(db);
		int readed = readedDAO.countReadedEntities(ReadedTableInfo.CATALOG,
				subscriberId);

		// Same comparison as countCatalogs; it is true exactly when that count would be positive.
		return catalogs.size() > readed;
	}

	@Override
	public synchronized Catalog getCatalog(int position) {
		// Out-of-range positions, including negative ones, return null instead of throwing.
		return position >= 0 && position < catalogs.size() ? catalogs
				.get(position) : null;
	}

	@Override
	public synchronized List<Catalog> getCatalogs() {
		// Returns a copy, so callers can iterate while a reload replaces the internal list.
		return new ArrayList<Catalog>(catalogs);
	}

	@Override
	public String getDonationsCatalogId() {
		String catalogId = null;
		for (Catalog catalog : donationsCatalogs) {
			catalogId = catalog.getContent().assetId;
			if (catalogId != null) {
				// Takes the first donations catalog with a non-null assetId and drops its last six
				// characters; an id shorter than six characters makes substring throw.
				catalogId = catalogId.substring(0, catalogId.length() - 6);
				break;
			}
		}
		return catalogId;
	}

	/**
	 * Rebuilds both lists from the stored assets of the catalog feed that match the account
	 * clearances. Assets that fail isCatalog or the clearance filter are skipped. Master catalogs
	 * are dropped, donations catalogs go to donationsCatalogs, and all others go to catalogs. Only
	 * catalogs is sorted.
	 */
	private synchronized void reloadCatalogs() {
		catalogs.clear();
		donationsCatalogs.clear();
		SQLiteDatabase db = dataBaseOpenHelper.getReadableDatabase();
		AssetsDAO assetsDAO = new AssetsDAOImp(db);
		SettingsDAO settingDAO = new SettingsDAOImp(db);
		String accountClearances = settingDAO.getValue("clearances");
		// An empty stored value triggers a fetch from the account service and a second read. If
		// nothing gets stored, the query runs with the empty value.
		if (accountClearances.length() == 0) {
			updateClearances(settingDAO);
			accountClearances = settingDAO.getValue("clearances");
		}
		List<Asset> assets = assetsDAO.getAssetsList(catalogsFeedId, accountClearances);
		for (Asset asset : assets) {
			if (isCatalog(asset.assetId, asset.custom4) && isInClearanceFilter(asset.clearences)) {
				// Read state is looked up per asset for the current subscriberId; a null
				// subscriber is passed through as it is.
				ReadedDAO readedDAO = new ReadedDAOImpl(db);
				boolean idReaded = readedDAO.isReaded(
						ReadedTableInfo.CATALOG, asset.assetId, subscriberId);
				boolean isDynamic = isDynamicCatalog(asset.custom3);
				boolean isBookDynamic = isBookDynamicCatalog(asset.custom3);
				boolean isBookWithProducts = isBookWithProducts(asset.custom3);
				boolean hasResources = hasResources(asset.custom3);

				if (!isMasterCatalog(asset.custom10)
						&& !isDonationsCatalog(asset.custom10)) {
					catalogs.add(Catalog.create(asset, idReaded, isDynamic, isBookDynamic,
							isBookWithProducts, hasResources));
				}
				else if (!isMasterCatalog(asset.custom10)) {
					donationsCatalogs.add(Catalog.create(asset, idReaded, isDynamic, isBookDynamic,
							isBookWithProducts, hasResources));
				}
			}
		}
		Collections.sort(catalogs, comparator);
	}

	/**
	 * Stores the account clearances as "realm|ring;" pairs. Example: realms "es" and "en" with
	 * rings "1" and "2" give "es|1;en|2;". A failed fetch leaves the list empty, so newValue is
	 * empty and nothing is written.
	 */
	private void updateClearances(SettingsDAO settingsDAO) {
		ClearanceLevelVOList clearances = new ClearanceLevelVOList();
		try {
			AccountHandlingServiceImpl accountHandlingService = (AccountHandlingServiceImpl) mobileLibraryManager
					.getAccountHandlingService();
			clearances = accountHandlingService.getClearances(accountCode);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		String[] settingsClearancesValue = settingsDAO.getValues("clearances");
		String newValue = "";
		for (ClearanceLevelVO clearanceLevelVO : clearances) {
			newValue = newValue + clearanceLevelVO.realm + "|"
					+ clearanceLevelVO.ring + ";";
		}
		// getValues must return at least two entries. When both are empty, the value is inserted;
		// when the first is non-empty, it is updated. When only the second is non-empty, nothing
		// is written.
		if (settingsClearancesValue[0].length() == 0
				&& settingsClearancesValue[1].length() == 0) {
			if (newValue.length() > 0) {
				settingsDAO.insert("clearances", newValue);

			}
		} else if (settingsClearancesValue[0].length() > 0
				&& settingsClearancesValue[1].length() >= 0) {
			if (newValue.length() > 0) {
				settingsDAO.update("clearances", newValue);

			}
		}
	}

	/** A catalog of the language chosen (the clearance filter), or one that no clearance restricts */
	private boolean isInClearanceFilter(String clearances) {
		// Example: with filter "es" and clearances "es|1;en|2;", the string contains "es|", so the
		// catalog is kept. A null or empty clearances value always passes.
		return clearanceFilter.length() == 0 || clearances == null || clearances.length() == 0
				|| clearances.contains(clearanceFilter + "|");
	}

	/**
	 * Plain substring tests on custom10; a null custom10 is neither master nor donations.
	 */
	private static boolean isMasterCatalog(String custom10) {
		return custom10 != null && custom10.contains("Master");
	}

	private static boolean isDonationsCatalog(String custom10) {
		return custom10 != null && custom10.contains("Donations");
	}

	/**
	 * Stricter than isCatalog: custom4 must contain "StartAt". Only FP_ previews are excluded.
	 * Subscription setup and the product and price feed lookups use this test.
	 */
	private static boolean isAssetCatalog(String assetId, String custom4) {
		return custom4 != null && custom4.contains("StartAt")
				&& !assetId.startsWith(PREFIX_PREVIEW_ZIP);
	}

	/**
	 * Any non-null custom4 qualifies. Both the FP_ zip previews and the --T-- html previews are
	 * excluded.
	 */
	private static boolean isCatalog(String assetId, String custom4) {
		return custom4 != null && !assetId.startsWith(PREFIX_PREVIEW_ZIP)
				&& !assetId.startsWith(PREFIX_PREVIEW_HTML);
	}

	/**
	 * Each of these presentation-mode tests strips "PresentationMode:" and then needs an exact
	 * match. Example: "PresentationMode:doublePageBookletProductAndResources" sets both
	 * isBookWithProducts and hasResources, while "dynamicCatalog" sets only isDynamicCatalog.
	 */
	private static boolean isBookWithProducts(String custom3) {
		String mode = custom3 == null ? null : custom3.replace("PresentationMode:", "");
		return mode != null
				&& (mode.equals("doublePageBookletProductAndResources") || mode
						.equals("doublePageBooklet") );
	}

	private static boolean hasResources(String custom3) {
		String mode = custom3 == null ? null : custom3.replace("PresentationMode:", "");
		return mode != null
				&& (mode.equals("doublePageBookletProductAndResources")
						|| mode.equals("doublePageBookletDCProductAndResources")
						|| mode.equals("dynamicCatalogProductAndResources")
						|| mode.equals("doublePageBookletResourcesOnly")
						);
	}

	private static boolean isDynamicCatalog(String custom3) {
		String mode = custom3 == null ? null : custom3.replace("PresentationMode:", "");
		return mode != null
				&& (mode.equals("dynamicCatalog") || mode
						.equals("dynamicCatalogProductAndResources"));
	}

	private static boolean isBookDynamicCatalog(String custom3) {
		String mode = custom3 == null ? null : custom3.replace("PresentationMode:", "");
		return mode != null
				&& (mode.equals("doublePageBookletDynamicCatalog") || mode
						.equals("doublePageBookletDCProductAndResources"));
	}

	/**
	 * Drops only the last extension. For example, "Spring.v2.pdf" becomes "Spring.v2", and a name
	 * with no dot is returned unchanged.
	 */
	private String getCatalogName(String catalogName) {
		int index = catalogName.lastIndexOf('.');
		if (index >= 0) {
			catalogName = catalogName.substring(0, index);
		}
		return catalogName;
	}

	private String getProductsFeedName(String name) {
		return configFeedPrefix + "_" + name;
	}

	/**
	 * Uses only the SUFFIX_PRICES name ("_PL_Base"), not each entry of pricesLists.
	 */
	private String getPricesFeedName(String name) {
		return configFeedPrefix + "_" + name + SUFFIX_PRICES;
	}

	private boolean isCatalogFeed(String feedId) {
		return feedId.equals(catalogsFeedId);
	}

	private boolean isContentFeed(String feedId) {
		return feedId.equals(contentFeedId);
	}

	/**
	 * Runs the stored-asset query on every call and compares feedName with the SUFFIX_PRICES feed
	 * name of each qualifying catalog.
	 */
	private boolean isPriceFeed(String feedName) {
		SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
		AssetsDAO assetsDAO = new AssetsDAOImp(db);
		SettingsDAO settingDAO = new SettingsDAOImp(db);
		
		String accountClearances = settingDAO.getValue("clearances");
		List<Asset> assets = assetsDAO.getAssetsList(catalogsFeedId, accountClearances);

		for (Asset asset : assets) {
			if (isAssetCatalog(asset.assetId, asset.custom4)) {
				String name = getCatalogName(asset.assetname);
				String priceFeedName = getPricesFeedName(name);
				if (priceFeedName.equals(feedName)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Like isPriceFeed, but compares with the product feed name "<prefix>_<catalog>".
	 */
	private boolean isProductFeed(String feedName) {
		SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
		AssetsDAO assetsDAO = new AssetsDAOImp(db);
		
		SettingsDAO settingDAO = new SettingsDAOImp(db);
		String accountClearances = settingDAO.getValue("clearances");
		List<Asset> assets = assetsDAO.getAssetsList(catalogsFeedId, accountClearances);

		for (Asset asset : assets) {
			if (isAssetCatalog(asset.assetId, asset.custom4)) {
				String name = getCatalogName(asset.assetname);
				String prodFeedName = getProductsFeedName(name);
				if (prodFeedName.equals(feedName)) {
					return true;
				}
			}
		}

		return false;
	}

	public void receiveOnDemandContent(FeedVO feedVO) {
		String feedId = feedVO.getIdFeed();
		boolean delincuent = authenticatorService.isDisableDownload();
		// isCatalogFeed is tested first, so catalog feed entries skip the two database-backed
		// checks. A download starts only if auto-accept is on and downloads are not disabled.
		if ((isCatalogFeed(feedId) || isProductFeed(feedVO.getName())
				|| isPriceFeed(feedVO.getName())) && autoAcceptOnDemand
				&& !delincuent) {
			FeedServiceSync feedServiceSync = feedingModuleManager
					.getFeedService();
			try {
				feedServiceSync.downloadOnDemandFeed(feedId, true,
						feedVO.getType());
				LOG.debug("Activation to onDemand feed '{}' successful",
						feedVO.getName());
			} catch (LeapException e) {
				// A failed activation is only logged; there is no retry here.
				LOG.error(
						"Activation to onDemand feed '" + feedVO.getName()
								+ "' failed", e);
			}
		}
	}

	void receiveDownload(final float aDownloadProgress, int speed,
			final AssetContentVO assetVO, FeedVO feedVO) {
		boolean delincuent = authenticatorService.isDisableDownload();
		// Only catalog-feed assets that pass isCatalog and are not master catalogs are handled,
		// and only while downloads are allowed.
		if (isCatalogFeed(feedVO.getIdFeed())
				&& isCatalog(assetVO.getAssetId(), assetVO.getCustom4())
				&& !isMasterCatalog(assetVO.getCustom10()) && !delincuent) {

			// Exact float comparisons: unpacking happens only when progress is reported as exactly
			// 1.0, and the placeholder is added only at exactly 0.0.
			if (aDownloadProgress == 1.0F) {

				String contPath = assetVO.getContentPath();

				if (contPath.endsWith(".ziplf")) {
					// "Docs" packages are unpacked by PackUtils.unpackFile(path). Other packages
					// are unpacked into a "_zip_single" folder, and catalog pages are built into a
					// "_zip" folder. Example: "/x/cat.ziplf" gives "/x/cat_zip" and
					// "/x/cat_zip_single".
					if (assetVO.getCustom4().equals("ContentType:Docs")) {
						PackUtils.unpackFile(contPath);
					} else {
						try {
							ZipFile zip = new ZipFile(contPath);
							File folder = new File(contPath.replace(
									".ziplf", "_zip"));
							File folderSingle = new File(contPath.replace(
									".ziplf", "_zip_single"));
							if (!folder.isDirectory()) {
								folder.mkdirs();
							}

							if (!folderSingle.isDirectory()) {
								folderSingle.mkdirs();
							}
							PackUtils.unpackFile(contPath, folderSingle);
							Utils.createCatalogPages(folder, zip, isTablet,
									context);
						} catch (Exception e) {
							// Unpacking errors are printed and not passed on, so the download
							// callback still returns normally.
							e.printStackTrace();
						}
					}
				}
			} else if (aDownloadProgress == 0.0F) {
				notifyChangeData(aDownloadProgress, assetVO);
			} else {
				// Progress and speed are sent under the keys "progress" and "speed"; with no
				// receiver registered, they are dropped.
				if (mResultReceiver != null) {
					Bundle resultData = new Bundle();
					resultData.putFloat("progress", aDownloadProgress);
					resultData.putInt("speed", speed);
					mResultReceiver.send(8344,
							resultData);
				}
			}
		}
	}

	/**
	 * Applies one document entry. For catalog feed entries, it updates the asset row and manages
	 * that catalog's product and price subscriptions; for content feed entries, it updates the
	 * asset row and the unpacked files. Both branches rebuild and notify while holding the
	 * instance monitor, the same lock reloadCatalogs takes.
	 */
	void receiveChange(FeedEntryLiteContentMVO feedEntry) {
		boolean delincuent = authenticatorService.isDisableDownload();
		AssetContentVO asset = feedEntry.getDocumentContent();
		if (isCatalogFeed(feedEntry.getFeedId())
				&& isCatalog(asset.getAssetId(), asset.getCustom4())
				&& !delincuent) {

			synchronized (CatalogsServiceImpl.this) {
				SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
				FeedEntryVO feedEntryVO = getFeedEntryVO(feedEntry);
				StencilContentUri uri = new StencilContentUri(context);
				Cursor cursor;
				ContentValues values;
				int action = asset.getAction();
				switch (action) {
				case AssetContentVO.ACTION_ADD:
					String[] selectionArgs = new String[] {
							feedEntryVO.getFeedId(),
							feedEntryVO.getAssetContent().getAssetId() };
					cursor = context.getContentResolver().query(
							uri.getAssetUri(), AssetQuery.PROJECTION,
							"feedid=? AND assetid=?", selectionArgs, null);
					// An ADD for an asset that is already stored is applied as an update, and no
					// subscriptions are queued again.
					if (cursor.moveToNext()) {
						values = FeedUtil.loadAsset(feedEntry, action);
						context.getContentResolver().update(
								uri.getAssetUri(),
								values,
								"feedid=? AND assetid=?",
								new String[] { feedEntryVO.getFeedId(),
										feedEntryVO.getAssetContent()
												.getAssetId() });
						break;

					} else {

						// Only a new catalog triggers subscriptions, so its product and price
						// tables follow its arrival.
						values = FeedUtil.loadAsset(feedEntry, action);
						context.getContentResolver().insert(
								uri.getAssetUri(),
								values);

						String name = getCatalogName(asset.getName());

						String productFeedName = getProductsFeedName(name);

						subscribeToFeed(productFeedName,
								"Table");

						// every price list of the catalog, as at login
						for (String priceSufix : pricesLists) {
							subscribeToFeed(configFeedPrefix + "_" + name + "_" + priceSufix,
									"Table");
						}

					}

					break;
				case AssetContentVO.ACTION_UPDATE:
					values = FeedUtil.loadAsset(feedEntry, action);
					context.getContentResolver()
							.update(uri.getAssetUri(),
									values,
									"feedid=? AND assetid=?",
									new String[] { feedEntryVO.getFeedId(),
											feedEntryVO.getAssetContent()
													.getAssetId() });

					break;
				case AssetContentVO.ACTION_DELETE:
					context.getContentResolver()
							.delete(uri.getAssetUri(),
									"feedid=? AND assetid=?",
									new String[] { feedEntryVO.getFeedId(),
											feedEntryVO.getAssetContent()
													.getAssetId() });

					// Only the SUFFIX_PRICES price feed is unsubscribed, not each entry of
					// pricesLists.
					String name = getCatalogName(asset.getName());

					// Unsuscribe to product table
					String productFeedName = getProductsFeedName(name);

					unsubscribeToFeed(productFeedName,
							"Table");

					// Unsuscribe to price table
					String priceFeedName = getPricesFeedName(name);
					unsubscribeToFeed(priceFeedName,
							"Table");

					// The read mark is removed for all users, and the unpacked folder is deleted
					// for .ziplf packages.
					ReadedDAO readedDAO = new ReadedDAOImpl(db);
					readedDAO.removeEntity(ReadedTableInfo.CATALOG,
							asset.getAssetId());

					String path = asset.getContentPath();
					if (path != null && path.endsWith(".ziplf")) {
						PackUtils.removeUnpacked(path);
					}

					break;

				case AssetContentVO.ACTION_METADATA:
					values = FeedUtil.loadAsset(feedEntry, action);
					context.getContentResolver()
							.update(uri.getAssetUri(),
									values,
									"feedid=? AND assetid=?",
									new String[] { feedEntryVO.getFeedId(),
											feedEntryVO.getAssetContent()
													.getAssetId() });
					break;
				}

				reloadCatalogs();
				notifyChangeData();
			}
		} else if (isContentFeed(feedEntry.getFeedId())) {
			// Content entries are not checked against the disabled-download flag.
			synchronized (CatalogsServiceImpl.this) {
				StencilContentUri uri = new StencilContentUri(context);
				FeedEntryVO feedEntryVO = getFeedEntryVO(feedEntry);
				String path = feedEntryVO.getDocumentContent()
						.getContentPath();
				ContentValues values;
				int action = asset.getAction();
				switch (action) {
				case AssetContentVO.ACTION_ADD:
					values = FeedUtil.loadAsset(feedEntry, action);
					context.getContentResolver().insert(uri.getAssetUri(),
							values);

					// After unpacking a content package, each product image found in it is
					// registered as its own asset.
					if (path.endsWith(".ziplf")) {
						PackUtils.unpackFile(path);
						saveListFile(path, feedEntry.getFeedId());
					}
					break;
				case AssetContentVO.ACTION_UPDATE:
					values = FeedUtil.loadAsset(feedEntry, action);
					context.getContentResolver()
							.update(uri.getAssetUri(),
									values,
									"feedid=? AND assetid=?",
									new String[] { feedEntryVO.getFeedId(),
											feedEntryVO.getAssetContent()
													.getAssetId() });

					break;
				case AssetContentVO.ACTION_DELETE:
					context.getContentResolver()
							.delete(uri.getAssetUri(),
									"feedid=? AND assetid=?",
									new String[] { feedEntryVO.getFeedId(),
											feedEntryVO.getAssetContent()
													.getAssetId() });
					if (path.endsWith(".ziplf")) {
						PackUtils.removeUnpacked(path);
					}

					break;
				case AssetContentVO.ACTION_METADATA:
					values = FeedUtil.loadAsset(feedEntry, action);
					context.getContentResolver()
							.update(uri.getAssetUri(),
									values,
									"feedid=? AND assetid=?",
									new String[] { feedEntryVO.getFeedId(),
											feedEntryVO.getAssetContent()
													.getAssetId() });
					break;
				}

				reloadCatalogs();
				notifyChangeData();
			}
		}

	}

	/**
	 * Scans the unpacked "_zip" folder. For each file whose name contains the configured image
	 * extension, it inserts an asset row and renames the file by appending "lf". Example, with
	 * extension "jpg": "ABC-L.jpg" gives assetid "ABC" and contentpath ".../ABC-L.jpglf".
	 */
	private void saveListFile(String path, String feedId) {
		String folderPath = path.replace(".ziplf", "_zip");
		File folder = new File(folderPath);
		File[] file = folder.listFiles();
		int i = 0;
		String pathFile;
		String productImageFilesExtension = context.getString(R.string.PRODUCT_IMAGEFILE_EXTENSION);

		for (i = 0; i < file.length; i++) {
			String name = file[i].getName();

			if (name.contains(productImageFilesExtension)) {

				try {
					int index = name.lastIndexOf(".");
					if (index > 0) {
						name = name.substring(0, index);
					}
					pathFile = file[i].getAbsolutePath();
					pathFile = pathFile + "lf";

					StencilContentUri uri = new StencilContentUri(context);
					ContentValues values;

					values = new ContentValues();
					values.put("feedid", feedId);

					// Removes the "-L" marker so the assetid matches the plain product id.
					name = name.replace(SUFIX_IMAGE, "");
					name = name.replace("." + productImageFilesExtension, "");
					values.put("assetid", name.trim());
					values.put("assetname", name);
					values.put("contentpath", pathFile);
					context.getContentResolver().insert(uri.getAssetUri(),
							values);

					// The row is inserted before the rename, so its path points to the name the
					// file is about to get.
					file[i].renameTo(new File(pathFile));

				} catch (Exception e) {
					e.printStackTrace();
					// If anything fails, the file is deleted rather than left without a matching
					// row.
					file[i].delete();
				}

			}

		}
	}

	/**
	 * Routes a table entry by its feed name split on "_". Example: "P_Spring_PL_Base" gives
	 * catalogId "Spring" and priceList "Base" (index 3), so it is treated as a price feed if a
	 * pricesLists entry ends it. "P_Spring" ends with its catalogId and goes to the product table.
	 * A catalog name containing "_" shifts these indexes.
	 */
	void receiveChange(FeedEntryVTablesVO feedEntryVTablesVO, FeedVO feedVO) {
		boolean delincuent = authenticatorService.isDisableDownload();
		String feedName = feedVO.getName();

		StencilContentUri uri = new StencilContentUri(context);

		if (feedName.startsWith(accountCode) && !delincuent) {

			// A name that starts with accountCode but has no "_" makes index 1 throw.
			String catalogId = feedName.split("_")[1];

			if (isListPriceFeed(feedName)) {
				String priceList = feedName.split("_")[3];
				notifyChangePriceVT(feedEntryVTablesVO, catalogId, priceList,
						priceFiller, uri.getPriceUri(), "_id");
			} else if (feedName.endsWith(catalogId)) {
				notifyChangeGenericVT(feedEntryVTablesVO, catalogId,
						productFiller, uri.getProductUri(), "_id");
			}

		}
	}

	/**
	 * Suffix match against each configured price list; the first match returns true.
	 */
	private boolean isListPriceFeed(String feedName) {
		for (String listSufix : pricesLists) {
			if (feedName.endsWith(listSufix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Applies product row changes. ADD tags the row with its catalogId, UPDATE and DELETE match on
	 * the row id alone, and CLEAN removes every row of this catalog. Unknown actions are ignored.
	 */
	private void notifyChangeGenericVT(FeedEntryVTablesVO feedEntryVTablesVO,
			String catalogId, VTFiller filler, Uri uri, String rowIdColumnName) {
		TableContentVO tableContent = feedEntryVTablesVO.getTableContent();
		RowChangesVOList changesList = tableContent.getRowChanges();

		for (RowChangesVO rowChangesVO : changesList) {
			String rowId = rowChangesVO.getRowId();
			RowContentItemVOList rowContentItemVOList = rowChangesVO
					.getContent();
			ContentValues values;
			switch (rowChangesVO.getAction()) {
			case RowChangesVO.ACTION_ADD:

				values = filler.convert(rowId, rowContentItemVOList);
				values.put("catalogId", catalogId);
				context.getContentResolver().insert(uri, values);
				break;
			case RowChangesVO.ACTION_UPDATE:
				values = filler.convert(rowId, rowContentItemVOList);
				context.getContentResolver().update(uri, values,
						rowIdColumnName + "=?", new String[] { rowId });
				break;
			case RowChangesVO.ACTION_DELETE:
				context.getContentResolver().delete(uri,
						rowIdColumnName + "=?", new String[] { rowId });
				break;
			case RowChangesVO.ACTION_CLEAN:
				context.getContentResolver().delete(uri, "catalogId=?",
						new String[] { catalogId });
				break;
			}
		}

	}

	/**
	 * Price rows are scoped by both catalogId and priceList for ADD, UPDATE and CLEAN; DELETE
	 * matches on the row id alone.
	 */
	private void notifyChangePriceVT(FeedEntryVTablesVO feedEntryVTablesVO,
			String catalogId, String priceList, VTFiller filler, Uri uri,
			String rowIdColumnName) {
		TableContentVO tableContent = feedEntryVTablesVO.getTableContent();
		RowChangesVOList changesList = tableContent.getRowChanges();

		for (RowChangesVO rowChangesVO : changesList) {
			String rowId = rowChangesVO.getRowId();
			RowContentItemVOList rowContentItemVOList = rowChangesVO
					.getContent();
			ContentValues values;
			switch (rowChangesVO.getAction()) {
			case RowChangesVO.ACTION_ADD:

				values = filler.convert(rowId, rowContentItemVOList);
				values.put("catalogId", catalogId);
				values.put("priceList", priceList);
				context.getContentResolver().insert(uri, values);
				break;
			case RowChangesVO.ACTION_UPDATE:
				values = filler.convert(rowId, rowContentItemVOList);
				context.getContentResolver().update(uri, values,
						rowIdColumnName + "=? AND catalogId=? AND priceList=?", new String[] { rowId, catalogId, priceList });
				break;
			case RowChangesVO.ACTION_DELETE:
				context.getContentResolver().delete(uri,
						rowIdColumnName + "=?", new String[] { rowId });
				break;
			case RowChangesVO.ACTION_CLEAN:
				context.getContentResolver().delete(uri,
						"catalogId=? AND priceList=?",
						new String[] { catalogId, priceList });
				break;
			}
		}

	}

	/**
	 * Wraps the entry so its feed id and asset id can be read for the provider where clauses.
	 */
	private FeedEntryVO getFeedEntryVO(FeedEntryLiteContentMVO feedEntry) {
		FeedEntryVO feedEntryVO = new FeedEntryVO();
		feedEntryVO.setIdFeedEntry(feedEntry.getIdFeedEntry());
		feedEntryVO.setFeedId(feedEntry.getFeedId());
		feedEntryVO.setAssetContent(feedEntry.getDocumentContent());
		return feedEntryVO;
	}

	/**
	 * Posts the StatusFeed to the feed observers on the main thread; catalog observers are not
	 * involved.
	 */
	public void receiveFeedUpdate(final StatusFeed statusFeed) {
		observableFeeds.setChanged();
		handler.post(new java.lang.Runnable() {
			@Override
			public void run() {
				observableFeeds.notifyObservers(statusFeed);
			}
		});
	}

	@Override
	public void registerFeedsObserver(Observer observer) {
		// Unlike registerObserver, this does not send an immediate notification.
		observableFeeds.addObserver(observer);
	}

	@Override
	public void unregisterFeedsObserver(Observer observer) {
		observableFeeds.deleteObserver(observer);

	}

	public void notifyReconcileFinished() {

	}

	public void notifyFeedsSyncWithPending(int feedsPending) {

	}

	@Override
	public void registerResultReceiver(ResultReceiver mReceiver) {
		// Replaces any receiver already registered.
		mResultReceiver = mReceiver;

	}

	@Override
	public void unRegisterResultReceiver(ResultReceiver mReceiver) {
		// Clears the receiver no matter which receiver is passed in.
		mResultReceiver = null;

	}
}
