/*
 * Keeps in-memory category maps, category trees and resource lists for document and video content,
 * built from a virtual table of categories and from locally stored assets, and tells observers
 * when they change. prepare must run before notifyLogin or any feed callback, because it derives
 * the three feed ids that subscription and every feed filter compare against. Feed listeners call
 * receiveChangeTable and receiveChangeAsset, which write asset rows through a content resolver and
 * then call notifyChangeData. That starts a background TreeBuilderTask that rebuilds categories,
 * resources and trees, then queues NotifierCommands whose notifications are posted on the main
 * looper. While a rebuild runs, readers get copies of snapshots taken under lock before the
 * rebuild started.
 */
package com.nordenia.stencil.lib.core.resources;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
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
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.database.AssetsDAO;
import com.nordenia.stencil.lib.core.database.AssetsDAOImp;
import com.nordenia.stencil.lib.core.database.ReadedDAO;
import com.nordenia.stencil.lib.core.database.ReadedDAOImpl;
import com.nordenia.stencil.lib.core.database.ReadedTableInfo;
import com.nordenia.stencil.lib.core.database.SettingsDAOImp;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.Module;
import com.nordenia.stencil.lib.core.executor.Command;
import com.nordenia.stencil.lib.core.executor.Executor;
import com.nordenia.stencil.lib.core.executor.SubscribeToFeedCommand;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.CategoryTree;
import com.nordenia.stencil.lib.core.resources.entity.MutableTree;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;
import com.nordenia.stencil.lib.core.utils.FeedUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see ResourcesService
 */
class ResourcesServiceImpl extends Module implements ResourcesService {
    /**
     * These suffixes are appended to configFeedPrefix in prepare to form the category, document
     * and video feed names.
     */
    private static final String SUFFIX_CATEGORY = "_Category";
    private static final String SUFFIX_DOCUMENTS = "_ContentDocs";
    private static final String SUFFIX_VIDEOS = "_ContentVideos";
    private static final int PRIORITY = 1;
    private static final String THUMBNAIL = "Thumbnail";
	/**
	 * Table rows and assets in this category id are treated as thumbnails and left out of every
	 * category map.
	 */
	private static final String THUMBNAIL_CATEGORY_ID="ContentCategories_3";
	/**
	 * Asset ids starting with this prefix are treated as thumbnails throughout.
	 */
	private static final String THUMBNAIL_PREFIX="--T--";
	private static final Logger LOG = LoggerFactory.getLogger(ResourcesServiceImpl.class);

    /**
     * The feed ids stay null until prepare runs, so isCategoryFeed, isDocumentFeed and isVideoFeed
     * would throw a NullPointerException if called earlier.
     */
    private String resourcesCategoryFeedName;
    private String resourcesCategoryFeedId;

    private String resourcesDocumentFeedName;
    public String resourcesDocumentFeedId;

    private String resourcesVideoFeedName;
    public String resourcesVideoFeedId;

	@Inject
	private Executor executor;

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Inject
	private VirtualTablesModuleManager virtualTablesModuleManager;

	@Inject
	private LiteContentMModuleManager liteContentMModuleManager;

	@Inject
	private FeedingModuleManager feedingModuleManager;
	
	@Inject
	private Context context;
	
	@Inject
	private DatabaseOpenHelper dataBaseOpenHelper;

	@Inject 
	private AuthenticatorService authenticatorService;

	/**
	 * Only one receiver is held at a time, and registering another replaces it.
	 */
	private ResultReceiver mResultReceiver; //To send notification from Service to Activity for downloadings

	private final String configFeedPrefix;

	/**
	 * The boolean resource is read through getString and parsed with Boolean.valueOf, so any text
	 * other than "true" (ignoring case) gives false.
	 */
	private boolean autoAcceptOnDemand;
	
	/**
	 * The constructor fills one observable per Type, so observers.get returns a value for every
	 * Type constant.
	 */
	private Map<Type, StencilObservable> observers = new HashMap<Type, StencilObservable>();

	/**
	 * Set at login or fetched lazily in hasUnreaded; while it is null the count methods return 0.
	 */
	private String subscriberId;
	
    /**
     * These snapshots are copied at the start of a rebuild and set back to null at its end, always
     * under lock; a non-null value means a rebuild is running, and readers use it in place of the
     * live map or tree.
     */
    private Map<String, Category> oldDocumentVideoCategories;
    private Map<String, Category> oldDocumentCategories;
    private Map<String, Category> oldVideoCategories;
    private CategoryTree oldMixedTree;
    private CategoryTree oldVideoTree;
    private CategoryTree oldDocumentsTree;

    /**
     * Live maps: categories holds table hierarchies as they are, while videoCategories and
     * documentCategories prefix each hierarchy with "root." under a synthetic root entry.
     */
    private Map<String, Category> categories = new ConcurrentHashMap<String, Category>();
    private Map<String, Category> videoCategories = new ConcurrentHashMap<String, Category>();
    private Map<String, Category> documentCategories = new ConcurrentHashMap<String, Category>();
    /**
     * A TreeMap filled by reloadResources with only the categories that have assets.
     */
    private Map<String, Category> documentVideoCategories = new TreeMap<String, Category>();

    /**
     * Each tree is replaced with a new one at the end of a rebuild, never edited in place.
     */
    private CategoryTree mixedTree = new CategoryTree();
    private CategoryTree videoTree = new CategoryTree();
    private CategoryTree documentsTree = new CategoryTree();

	/**
	 * Static, so the flag is shared by every instance; it makes a TreeBuilderTask skip its work
	 * while another rebuild is flagged, and is reset in notifyLogin and onPostExecute.
	 */
	private static boolean isLoading = false;
    /**
     * Guards the six snapshot fields and the copies made from the live trees.
     */
    private final static Object lock = new Object();

    private List<Resource> allResources = new ArrayList<Resource>();
    /**
     * Replaced by a new list after each rebuild, so callers of getResources never hold the list
     * that the next rebuild clears and refills.
     */
    private volatile List<Resource> publishedResources = new ArrayList<Resource>();

	/**
	 * Bound to the main looper so observers are always called on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private StencilObservable observableFeeds = new StencilObservable();
	private StencilObservable observableDownloads = new StencilObservable();

    @Inject
    public ResourcesServiceImpl(DirectorService directorService, Application application) {
    	// Passes priority 1 to Module.
    	super(PRIORITY);
		// The module is registered with the director as soon as it is built.
		directorService.addModule(this);

		configFeedPrefix = application.getString(R.string.FEED_PREFIX);
		autoAcceptOnDemand = Boolean.valueOf(application.getString(R.bool.AUTOACCEPT_ONDEMAND));

		// One observable per Type, created up front so registerObserver and notifyChangeData can
		// look one up by type.
		for (Type type : Type.values()) {
			observers.put(type, new StencilObservable());
		}
	}

	@Override
	public void prepare() {
		// The lite content and virtual tables modules are registered before their services are
		// fetched below.
		mobileLibraryManager.registerModule(liteContentMModuleManager);
		mobileLibraryManager.registerModule(virtualTablesModuleManager);

		// A single listener receives both asset and table changes and forwards them to
		// receiveChangeAsset and receiveChangeTable.
		ResourcesListener resourcesListener = new ResourcesListener(this);
		liteContentMModuleManager.getLiteContentMService().registerLiteContentMListener(resourcesListener);
		virtualTablesModuleManager.getVirtualTablesService().registerVitualTablesListener(resourcesListener);

		// Example: a prefix "P" gives the feed name "P_Category", which FeedUtil.name2Id turns
		// into the id that queries and filters use.
		resourcesCategoryFeedName = configFeedPrefix+SUFFIX_CATEGORY;
		resourcesCategoryFeedId = FeedUtil.name2Id(resourcesCategoryFeedName);

		resourcesDocumentFeedName = configFeedPrefix+SUFFIX_DOCUMENTS;
		resourcesDocumentFeedId = FeedUtil.name2Id(resourcesDocumentFeedName);
		
		resourcesVideoFeedName = configFeedPrefix+SUFFIX_VIDEOS;
		resourcesVideoFeedId = FeedUtil.name2Id(resourcesVideoFeedName);
	}

	@Override
	public void notifyLogin(String subscriberId) {
        this.subscriberId = subscriberId;
		boolean isCatSubscribed;

		FeedVOList feedsVOList;
		// If the subscribed list can't be read, it is treated as empty, so a subscription to the
		// category feed is requested again.
		try {
			feedsVOList = virtualTablesModuleManager.getVirtualTablesService().retrieveSubscribedTableFeeds();
		}catch(LeapException e) {
			feedsVOList = new FeedVOList();
		}

		isCatSubscribed = FeedUtil.isFeedIdSubscribed(resourcesCategoryFeedId, feedsVOList);
		if(!isCatSubscribed) {
			// The subscription is only queued on the executor; it has not run yet when this method
			// returns.
			subscribeToFeed(resourcesCategoryFeedId, "Table");
		}

		FeedVOList feedsAssetVOList;
		try {		
			feedsAssetVOList = liteContentMModuleManager.getLiteContentMService().retrieveSubscribedAssetsFeeds();
		}catch(LeapException e) {
			feedsAssetVOList = new FeedVOList();
		}

		// The document and video feeds are both checked against the asset feed list and are
		// subscribed with the type "Document".
		boolean isDocSubscribed = FeedUtil.isFeedIdSubscribed(resourcesDocumentFeedId, feedsAssetVOList);
		if(!isDocSubscribed) {
			subscribeToFeed(resourcesDocumentFeedId, "Document");
		}

		boolean isVidSubscribed = FeedUtil.isFeedIdSubscribed(resourcesVideoFeedId, feedsAssetVOList);
		if(!isVidSubscribed) {
			subscribeToFeed(resourcesVideoFeedId, "Document");
		}

		// The flag is cleared before the rebuild, so a flag left by an earlier run cannot make
		// this login's rebuild skip its work.
		isLoading = false;
		notifyChangeData();
	}
	
	@Override
	public void executePoissonPill(String configPoissonPillId) {
		// Removes the read marks tied to this id from all three read tables.
		SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
		ReadedDAO readedDAO;
		readedDAO = new ReadedDAOImpl(db);
		readedDAO.deleteByPoissonPill(ReadedTableInfo.DOCUMENT, configPoissonPillId);			
		readedDAO.deleteByPoissonPill(ReadedTableInfo.VIDEO, configPoissonPillId);
		readedDAO.deleteByPoissonPill(ReadedTableInfo.DOCUMENT_AND_VIDEO, configPoissonPillId);
	}

	/**
	 * Subscribes to a feed
	 *
	 * @param feedId
	 */
	private void subscribeToFeed(String feedId, String feedType) {
		FeedServiceSync feedService = feedingModuleManager.getFeedService();
		// The command is queued and runs later on the executor.
		SubscribeToFeedCommand cmd = new SubscribeToFeedCommand(feedService, feedId, feedType);
		executor.add(cmd);
	}

	@Override
	public void registerObserver(Type type, Observer observer) {
		observers.get(type).addObserver(observer);
		// Queues a notification for this type, so the new observer, and any others of that type,
		// get current counts without waiting for a rebuild.
		executor.add(new NotifierCommand(type));
	}

	@Override
	public void unregisterObserver(Type type, Observer observer) {
		observers.get(type).deleteObserver(observer);		
	}
	
	void notifyChangeData() {
		// The rebuild is asynchronous; observers are notified only after it finishes.
		reloadResources();
	}

	void notifyChangeData(Type type) {
		final StencilObservable observer = observers.get(type);
		// Any type other than DOCUMENT is labelled "Video", including DOCUMENT_AND_VIDEO.
		String nameTypeResource = type == Type.DOCUMENT ? "Document" : "Video" ;
		// Counts are computed on the calling executor thread; only the delivery is posted to the
		// main thread.
		final Notification notification = new ResourcesNotification(count(type), hasUnreaded(type), false, null, 0.0F, nameTypeResource);
		// Observable.notifyObservers does nothing unless the changed flag is set, so it is set
		// here before the post, and notifyObservers clears it again.
		observer.setChanged();
		handler.post(new Runnable() {
			@Override
			public void run() {
				observer.notifyObservers(notification);
			}
		});
	}

	private synchronized void reloadResources() {

		// A new task is made on every call, because an AsyncTask instance can be executed only
		// once.
		final TreeBuilderTask task = new TreeBuilderTask();
		task.execute();
	}

	/**
	 * Rebuilds the maps and trees off the main thread, then queues notifications for every type
	 * once the rebuild is done.
	 */
	private class TreeBuilderTask extends AsyncTask<Void, Type, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// When a rebuild is already flagged, it returns false so onPostExecute neither
			// notifies nor clears the other run's flag.
			if (isLoading) {
				return false;
			}

			isLoading = true;
			
			reloadVideoDocuments();

			return true;
		}

		@Override
		protected void onProgressUpdate(Type... values) {
			// Queues a notification for the single type passed as progress.
			executor.add(new NotifierCommand(values[0]));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// The command without a type notifies every Type.
				executor.add(new NotifierCommand());
				// The flag is cleared only by the task that did the rebuild.
				isLoading = false;
			}
		}
		
	}

	/**
	 * Runs on the executor; a null mType means every Type value is notified in turn.
	 */
	private class NotifierCommand implements Command {
		private Type mType;

		NotifierCommand(Type type) {
			mType = type;
		}

		public NotifierCommand() {}


		@Override
		public void execute() {
			if (mType != null) {
				notifyChangeData(mType);
			} else {
				// No specific type: notify every type
				for (Type type : Type.values()) {
					notifyChangeData(type);
				}
			}
		}

	}

	private void reloadVideoDocuments() {
		// Order matters: snapshot under lock, rebuild the live maps, build the new trees, then
		// drop the snapshots. Readers use the snapshots throughout, so they never see the maps
		// while these are cleared.
		synchronized (lock) {
            // The mixed snapshot is copied from categories.
            oldDocumentVideoCategories = new TreeMap<String, Category>(categories);
            oldDocumentCategories = new TreeMap<String, Category>(documentCategories);
            oldVideoCategories = new TreeMap<String, Category>(videoCategories);
            oldMixedTree = new CategoryTree(mixedTree);
            oldVideoTree = new CategoryTree(videoTree);
            oldDocumentsTree = new CategoryTree(documentsTree);

        }
		// Categories are loaded first because reloadResources looks up each asset's category in
		// categories, videoCategories and documentCategories.
		reloadCategories();
		allResources.clear();
        // A null feed id is passed; assets are filtered by document and video feed id inside the
        // loop.
        reloadResources(null, Type.DOCUMENT_AND_VIDEO, documentVideoCategories);
		// A copy is published, so later clears of allResources do not reach readers.
		publishedResources = new ArrayList<Resource>(allResources);

        // The trees are built only after every map has been filled with its resources.
        mixedTree = new CategoryTree(categories.values());
        videoTree = new CategoryTree(videoCategories.values());
        documentsTree = new CategoryTree(documentCategories.values());

        // Clearing the snapshots switches createTempMap and createTempTree back to the new live
        // maps and trees.
        synchronized (lock) {
            oldDocumentVideoCategories = null;
            oldVideoCategories = null;
            oldDocumentCategories = null;
            oldMixedTree = null;
            oldVideoTree = null;
            oldDocumentsTree = null;
        }
	}

    private void reloadCategories() {
        // The maps are cleared before the query, so if the query fails all three are left empty
        // and only categories found on assets are added later.
        categories.clear();
        videoCategories.clear();
        documentCategories.clear();
        TableVO query;
        try {
            String columns = "Id,Name,Hierarchy";
            String tableName = resourcesCategoryFeedId;
            String clause = null;
            String order = "Hierarchy ASC";
            query = virtualTablesModuleManager.getVirtualTablesService().queryTable(columns, tableName, clause, order);
        } catch(LeapException e) {
            LOG.error("Can't query categories", e);
            return;
        }
        // Synthetic root entries use the feed id as their id and "root" as their hierarchy.
        Category tmpCategory = Category.create(resourcesVideoFeedId, "Videos", "root");
        videoCategories.put(resourcesVideoFeedId, tmpCategory);
        tmpCategory = Category.create(resourcesDocumentFeedId, "Documents", "root");
        documentCategories.put(resourcesDocumentFeedId, tmpCategory);		
		while(query.next()) {
            String id = query.getValue("Id").stringValue();
            // Names are stored URL-encoded and decoded here with the platform default charset.
            String name = URLDecoder.decode(query.getValue("Name").stringValue());
            String hierarchy = query.getValue("Hierarchy").stringValue();
            // Skips the thumbnail category whether it is found by id or by a "Thumbnail"
            // hierarchy, ignoring case.
            if((!id.equalsIgnoreCase(THUMBNAIL_CATEGORY_ID)) && (!hierarchy.equalsIgnoreCase(THUMBNAIL))) {
        		categories.put(id, Category.create(id, name, hierarchy));
                // Example: a row with hierarchy "Sales.Europe" is stored as "Sales.Europe" in
                // categories and as "root.Sales.Europe" in the document and video maps.
                documentCategories.put(id, Category.create(id, name, "root." + hierarchy));
				videoCategories.put(id, Category.create(id, name, "root." + hierarchy));
            }
		}
		// The query is closed only on this path; the failure branch above returns before a query
		// exists.
		query.close();
	}

	@Override
	public String getCategoryNameByHierarchy(Type type, String hierarchy) {
		Category category = getCategoryByHierarchy(type, hierarchy);
		// Returns an empty string rather than null when no category matches.
		return category != null ? category.getName() : "";
	}

	@Override
	public Category getCategoryByHierarchy(Type type, String hierarchy) {
		final MutableTree<Category> localTree = createTempTree(type);
		// Example: for DOCUMENT, "Sales" becomes "root.Sales", while the mixed tree keeps "Sales";
		// the test is contains, not startsWith, so any string holding "root." is left as is.
		if(type != Type.DOCUMENT_AND_VIDEO && !hierarchy.contains("root.")) {
			hierarchy = "root." + hierarchy ;
		}
		// The lookup uses a probe Category whose id, name and hierarchy are all the hierarchy
		// string, and returns null when nothing matches.
		final Category findedCategory = localTree.find(Category.create(hierarchy, hierarchy, hierarchy));
		return findedCategory;
	}

	@Override
	public List<ResourceTreeItem> getChildren(Type type, Category paretCategory) {
		final List<ResourceTreeItem> values = new ArrayList<ResourceTreeItem>();
		final CategoryTree localTree = createTempTree(type);
		// The caller's category is replaced by the tree's copy when one is found, so its resources
		// come from the current tree.
		final Category localCat = localTree.find(paretCategory);
		if(localCat != null) {
			paretCategory = localCat;
		}
		if(paretCategory!=null) {
			// Resources are added before subcategories; the sort below then reorders them.
			fillResources(values, paretCategory);
			fillCategory(localTree, paretCategory, values, type);
		}

		// Items with a category are ordered by hierarchy, and items without one (resources) go
		// after them. Example: lhs a resource and rhs a category gives 1. Two resources compare as
		// 0, and Collections.sort is stable, so resources keep the order fillResources gave them.
		Collections.sort(values, new Comparator<ResourceTreeItem>() {
			@Override
			public int compare(ResourceTreeItem lhs, ResourceTreeItem rhs) {
				int compare;
				if (lhs != null && lhs.category != null) {
					if (rhs != null && rhs.category != null) {
						try {
							compare = lhs.category.getHierarchy().compareTo(rhs.category.getHierarchy());
						} catch (Exception e) {
							compare = 0;
							e.printStackTrace();
						}
					} else {
						compare = -1;
					}
				} else {
					compare = (rhs != null && rhs.category != null) ? 1 : 0;
				}
				return compare;
			}
		});
		
		return values;
	}

	private void fillCategory(CategoryTree localTree,
							  Category paretCategory, List<ResourceTreeItem> values,
							  Type type) {
        for(Category category : localTree.getChildren(paretCategory)) {
        	// Counts the resources under this category in the given tree; categories with none are
        	// skipped below.
        	final int count = localTree.resourcesCount(category.getHierarchy(), category.getId());
        	// count builds another tree copy for each child, and it returns 0 before login, so
        	// every category then shows as read.
        	final int unreaded = count(type, category.getHierarchy());
        	category.setReaded(unreaded == 0);
        	// A category with no type takes the requested type here; one already tagged with
        	// another type is left out.
        	if((category.type == null || category.type == type) && count>0) {
        		category.type = type;
        		ResourceTreeItem currentItem = new ResourceTreeItem();
                currentItem.category = category;
                currentItem.type = ItemType.ITEM_CATEGORY;
                values.add(currentItem);
			}
        }
	}

	private void fillResources(List<ResourceTreeItem> values, Category category) {
		for(Resource resource: category.getResources()) {
              ResourceTreeItem currentItem = new ResourceTreeItem();
              currentItem.resource = resource;
              currentItem.type = ItemType.ITEM_RESOURCE;
              values.add(currentItem);
        }
	}

	/**
	 * Returns the snapshot while a rebuild runs, else the live map itself, not a copy; callers
	 * copy its values before walking them. A null or other type throws.
	 */
	private Map<String, Category> createTempMap(Type type) {
		Map<String, Category> categories ;
		if(type == Type.DOCUMENT) {
			synchronized (lock) {
                if(oldDocumentCategories != null) {
                    categories = oldDocumentCategories;
                } else {
                    categories = this.documentCategories;
                }
            }
		} else  if(type == Type.VIDEO) {
			synchronized (lock) {
                if(oldVideoCategories != null) {
                    categories = oldVideoCategories;
                } else {
                    categories = this.videoCategories;
                }
            }
		} else  if(type == Type.DOCUMENT_AND_VIDEO){
			synchronized (lock) {
                if(oldDocumentVideoCategories != null) {
                    categories = oldDocumentVideoCategories;
                } else {
                    categories = this.documentVideoCategories;
                }
            }
		} else {
			throw new RuntimeException("Unknown type '" + type + "'");
		}
		return categories;
	}

	@Override
	public List<Category> getCategories(Type type) {
		final List<Category> categories = new ArrayList<Category>(createTempMap(type).values());
		final List<Category> categoriesResult = new ArrayList<Category>();
		final CategoryTree localTree = createTempTree(type);
		for (Category category : categories) {
			// Only categories with at least one resource in the matching tree are returned.
			if(localTree.resourcesCount(category.getHierarchy(), category.getId())>0) {
			    categoriesResult.add(category);
			}
		}
		return categoriesResult;
	}

	@Override
	public List<Category> getCategories(Type type, String parentCategory) {
		final List<Category> categories = new ArrayList<Category>(createTempMap(type).values());
		final List<Category> categoriesResult = new ArrayList<Category>();
		final CategoryTree localTree = createTempTree(type);
		for (Category category : categories) {
			if(localTree.resourcesCount(category.getHierarchy(), category.getId())>0){
				if(isParentCategory(category.getHierarchy(), parentCategory)){
					categoriesResult.add(category);
				}				
			}
		}
		return categoriesResult;
	}

	/**
	 * Example: "Sales.Europe" with parent "Sales" gives true, with parent "Europe" gives false;
	 * for DOCUMENT hierarchies such as "root.Sales" the first segment is "root", so the parent
	 * "Sales" gives false. A null parent or "root" accepts all.
	 */
	private boolean isParentCategory(String category, String parentCategory){
		if(parentCategory == null || parentCategory.equals("root")){
			return true;
		}
		// Only the first segment of the hierarchy is compared
		String[] iCategories = category.split("\\.");
		return iCategories[0].equals(parentCategory);
	}
	
	@Override
	public Category getCategory(Type type, String categoryId) {
		Map<String, Category> categories = createTempMap(type);
		// Returns null when the id is not in the map.
		return categories.get(categoryId);
	}

	private void reloadResources(String feedId, Type type, Map<String, Category> resourceCategory) {
		// The target map is emptied and refilled only with categories that have assets.
		resourceCategory.clear();
		
		SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
		ReadedDAO readedDAO;
		readedDAO = new ReadedDAOImpl(db);		
		
		AssetsDAO assetsDAO;
		assetsDAO = new AssetsDAOImp(db);

		String accountClearances;
		SettingsDAOImp settingsDAO;
		settingsDAO = new SettingsDAOImp(db);
		// The account's clearances setting is passed to the DAO to filter which assets are listed.
		accountClearances =	settingsDAO.getValue("clearances");
		
		List<Asset> assets = assetsDAO.getAssetsList(feedId, accountClearances);
		
		Iterator<Asset> iter = assets.iterator();
		while (iter.hasNext()) {
			Asset asset = iter.next();
			// Thumbnails and assets from feeds other than the document and video feeds are
			// skipped.
			if(isThumbnail(asset.assetId) || !(isDocumentFeed(asset.feedId) || isVideoFeed(asset.feedId))) {
				continue;
			}

			String categoryId = asset.category;
			// Assets without a category are ignored entirely.
			if(categoryId != null) {
				Category category = resourceCategory.get(categoryId);
				if(category == null) {
					// The table category is reused when known; otherwise one is made from the
					// asset, whose custom1 must have at least five characters, the first five
					// being dropped for the name.
					Category tmpCategory = categories.get(categoryId);
					if (tmpCategory == null) {
						tmpCategory = Category.create(categoryId, asset.custom1.substring(5), categoryId);
					}
					// A copy is taken, so resources added during this rebuild go to the new
					// category object.
					category = new Category(tmpCategory);
					if (!isThumbnail(asset.assetId, asset.category)) {
						resourceCategory.put(categoryId, category);
						// categories is overwritten with the copy holding the resources, so the
						// mixed tree built later sees them.
						categories.put(categoryId, category);
					}
				}

				// Read state is looked up per subscriber in the mixed read table, whatever the
				// asset type.
				boolean isReaded = readedDAO.isReaded(ReadedTableInfo.DOCUMENT_AND_VIDEO, asset.assetId, subscriberId);
				// Assets from the document feed become DOCUMENT and all others VIDEO.
				Resource resource = Resource.create(asset.feedId.equals(resourcesDocumentFeedId) ? Type.DOCUMENT : Type.VIDEO, asset, isReaded, category.getName());
				category.add(resource);

				// Only associated resources whose content custom3 is longer than four characters
				// are published in allResources.
				if (resource.isAssociated() && resource.getContent().custom3.length() > 4 && !isThumbnail(asset.assetId, asset.category)) {
					allResources.add(resource);
			    }

				if (asset.feedId.equals(resourcesVideoFeedId) && !isThumbnail(asset.assetId, asset.category)) {
					// The entry from reloadCategories, already prefixed with "root.", is reused;
					// otherwise one is made by adding the prefix to the mixed hierarchy.
					Category videoCategory = videoCategories.get(categoryId);
					if (videoCategory == null) {
						videoCategory = Category.create(categoryId, category.getName(), "root." + category.getHierarchy());
					}
					videoCategory.add(resource);
					videoCategories.put(categoryId, videoCategory);
				}

				if (asset.feedId.equals(resourcesDocumentFeedId) && !isThumbnail(asset.assetId, asset.category)) {
					Category videoCategory = documentCategories.get(categoryId);
					if (videoCategory == null) {
					    videoCategory = Category.create(categoryId, category.getName(), "root." + category.getHierarchy());
					}
					videoCategory.add(resource);
					documentCategories.put(categoryId, videoCategory);
				}
			}
		}
	}


	boolean isThumbnail(String assetId, String categoryId) {
		// True for the thumbnail id prefix or the thumbnail category id (ignoring case);
		// categoryId must not be null.
		return assetId.startsWith(THUMBNAIL_PREFIX) || categoryId.equalsIgnoreCase(THUMBNAIL_CATEGORY_ID);
	}
	boolean isThumbnail(String assetId) {
		return assetId.startsWith(THUMBNAIL_PREFIX);
	}

	@Override
	public void setAsReaded(Type type, String resourceId) {
		SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
		ReadedDAO readedDAO;
		readedDAO = new ReadedDAOImpl(db);		
		readedDAO.markAsReaded(ReadedTableInfo.DOCUMENT_AND_VIDEO, resourceId, subscriberId);
		notifyChangeData();
	}

	@Override
	public boolean hasUnreaded(Type type) {
		if(subscriberId==null) {

			// On failure the stack trace is printed and subscriberId stays null.
			try {
				subscriberId = mobileLibraryManager.getProfileService().getCurrentProfile().subscriberId;
			} catch (LeapException e) {
				e.printStackTrace();
			}
		}
		final CategoryTree localTree = createTempTree(type);
		// The result is true when the tree's count() is positive.
		return localTree.count() > 0;
	}

	@Override
	public boolean hasUnreaded(Type type, String node) {
		if(subscriberId==null) {

			try {
				subscriberId = mobileLibraryManager.getProfileService().getCurrentProfile().subscriberId;
			} catch (LeapException e) {
				e.printStackTrace();
			}
		}
		final CategoryTree localTree = createTempTree(type);
		return localTree.countNotReaded(node) > 0;
	}

	@Override
	public int count(Type type) {
		int result = 0;
		// Before login, counts are 0 without touching the trees.
		if(subscriberId==null) {
			result = 0;
		} else {
			final CategoryTree localTree = createTempTree(type);
			result = localTree.count();
		}
		return result;
	}

	@Override
	public int count(Type type, String node) {
		int result = 0;
		if(subscriberId==null) {
			result = 0;
		} else {
			final CategoryTree localTree = createTempTree(type);
			result = localTree.countNotReaded(node);
		}
		return result;
	}

	@Override
	public int countAll(Type type, String node) {
		int result = 0;
		if(subscriberId==null) {
			result = 0;
		} else {
			final CategoryTree localTree = createTempTree(type);
			result = localTree.countAll(node);
		}
		return result;
	}

	private CategoryTree createTempTree(Type type) {
		final CategoryTree localTree;
		// A fresh copy is made under lock, so callers can walk it while a rebuild replaces the
		// fields; any type other than VIDEO or DOCUMENT, null included, uses the mixed tree.
		synchronized (lock) {
			if(type == Type.VIDEO) {
				if(oldVideoTree != null) {
					localTree = new CategoryTree(oldVideoTree);
				} else {
					localTree = new CategoryTree(videoTree);
				}
			} else if(type == Type.DOCUMENT) {
				if(oldDocumentsTree != null) {
					localTree = new CategoryTree(oldDocumentsTree);
				} else {
					localTree = new CategoryTree(documentsTree);
				}
			} else {
				if(oldMixedTree != null) {
					localTree = new CategoryTree(oldMixedTree);
				} else {
					localTree = new CategoryTree(mixedTree);
				}
			}
		}
		return localTree;
	}
	private boolean isCategoryFeed(String feedId) {
		return (resourcesCategoryFeedId.equals(feedId));
	}

	private boolean isDocumentFeed(String feedId) {
		return (resourcesDocumentFeedId.equals(feedId));
	}

	private boolean isVideoFeed(String feedId) {
		return (resourcesVideoFeedId.equals(feedId));
	}

	void receiveChangeTable(FeedEntryVTablesVO feedEntry, FeedVO feed) {
		// Only changes to the category table trigger a rebuild.
		if(isCategoryFeed(feed.getIdFeed())){
			notifyChangeData();
		}
	}

	void receiveChangeAsset(FeedEntryLiteContentMVO feedEntry) {
		// Both handlers are called; each checks the feed id, so at most one acts on an entry.
		receiveChangeAssetDocument(feedEntry);
		receiveChangeAssetVideo(feedEntry);
	}

	private void receiveChangeAssetDocument(FeedEntryLiteContentMVO feedEntry) {
		final AssetContentVO asset = feedEntry.getDocumentContent();
		// Thumbnail assets and entries from other feeds are ignored.
		if(isDocumentFeed(feedEntry.getFeedId()) && !isThumbnail(asset.getAssetId())) {
			
			FeedEntryVO         entry = getFeedEntryVO(feedEntry);
			ContentValues       values;
			ContentResolver     resolver = context.getContentResolver();
			StencilContentUri   stencilUri = new StencilContentUri(context);
			Uri                 uri;

			int action = asset.getAction();
			switch (action) {
			case AssetContentVO.ACTION_ADD:
				values = FeedUtil.loadAsset(feedEntry, action);
				uri = stencilUri.getAssetUri();
				resolver.insert(uri, values);
				
				break;

			case AssetContentVO.ACTION_UPDATE:
				values = FeedUtil.loadAsset(feedEntry, action);
				uri = stencilUri.getAssetUri();
				String whereUpdate = "feedid=? AND assetid=?";
				// Rows are matched by feed id together with asset id.
				String[] parameters = new String [] { entry.getFeedId(), entry.getAssetContent().getAssetId() };
				resolver.update(uri, values, whereUpdate , parameters);
				
				break;

			case AssetContentVO.ACTION_DELETE:
				uri = stencilUri.getAssetUri();
				String whereDelete = "feedid=? AND assetid=?";
				String[] parametersDelete = new String [] { entry.getFeedId(), entry.getAssetContent().getAssetId() };
				resolver.delete(uri, whereDelete, parametersDelete);

				SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
				ReadedDAO readedDAO;
				readedDAO = new ReadedDAOImpl(db);
				// After the row is deleted, its read mark is removed from the DOCUMENT read table.
				readedDAO.removeEntity(ReadedTableInfo.DOCUMENT, asset.getAssetId());
				break;

			case AssetContentVO.ACTION_METADATA:
				values = FeedUtil.loadAsset(feedEntry, action);
				uri = stencilUri.getAssetUri();
				String whereMetadata = "feedid=? AND assetid=?";
				String[] parametersMetadata = new String [] { entry.getFeedId(), entry.getAssetContent().getAssetId() };
				resolver.update(uri, values, whereMetadata , parametersMetadata);
				break;
			}
			// The rebuild runs after any action value, including ones that match no case.
			notifyChangeData();
		}
	}

	private void receiveChangeAssetVideo(FeedEntryLiteContentMVO feedEntry) {
		final AssetContentVO asset = feedEntry.getDocumentContent();
	  	if(isVideoFeed(feedEntry.getFeedId()) && !isThumbnail(asset.getAssetId())) {
		
			FeedEntryVO         entry = getFeedEntryVO(feedEntry);
			ContentValues       values;
			ContentResolver     resolver = context.getContentResolver();
			StencilContentUri   stencilUri = new StencilContentUri(context);
			Uri                 uri;

			int action = asset.getAction();
			switch (action) {
			case AssetContentVO.ACTION_ADD:
				values = FeedUtil.loadAsset(feedEntry, action);
				uri = stencilUri.getAssetUri();
				// If the insert throws, the existing row for the same feed and asset is deleted
				// and the insert is repeated; that second insert is not guarded.
				try {
					resolver.insert(uri, values);
				} catch (Exception e) {
					String whereDelete = "feedid=? AND assetid=?";
					String[] parametersDelete = new String [] { entry.getFeedId(), entry.getAssetContent().getAssetId() };
					resolver.delete(uri, whereDelete, parametersDelete);
					resolver.insert(uri, values);
				}
				notifyChangeData();
				break;
	
			// Unlike the other video actions, an update triggers no rebuild.
			case AssetContentVO.ACTION_UPDATE:
				values = FeedUtil.loadAsset(feedEntry, action);
				uri = stencilUri.getAssetUri();
				String whereUpdate = "feedid=? AND assetid=?";
				String[] parameters = new String [] { entry.getFeedId(), entry.getAssetContent().getAssetId() };
				resolver.update(uri, values, whereUpdate , parameters);
				break;
	
			case AssetContentVO.ACTION_DELETE:
				uri = stencilUri.getAssetUri();
				String whereDelete = "feedid=? AND assetid=?";
				String[] parametersDelete = new String [] { entry.getFeedId(), entry.getAssetContent().getAssetId() };
				resolver.delete(uri, whereDelete, parametersDelete);
				
				SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
				ReadedDAO readedDAO;
				readedDAO = new ReadedDAOImpl(db);
				readedDAO.removeEntity(ReadedTableInfo.VIDEO, asset.getAssetId());
				notifyChangeData();
				break;
	
			case AssetContentVO.ACTION_METADATA:
				values = FeedUtil.loadAsset(feedEntry, action);
				uri = stencilUri.getAssetUri();
				String whereMetadata = "feedid=? AND assetid=?";
				String[] parametersMetadata = new String [] { entry.getFeedId(), entry.getAssetContent().getAssetId() };
				resolver.update(uri, values, whereMetadata , parametersMetadata);
				notifyChangeData();
				break;
			}
		}
	}

	public void receiveOnDemandContent(FeedVO feedVO) {
		final String feedId=feedVO.getIdFeed();
		// Acts only on this module's three feeds, and only when auto-accept is enabled.
		if((isDocumentFeed(feedId) || isVideoFeed(feedId) || isCategoryFeed(feedId))  && autoAcceptOnDemand) {
			FeedServiceSync feedService = feedingModuleManager.getFeedService();
			try {
				LOG.debug("Activation to feed '{}' successful", feedId);
				feedService.downloadOnDemandFeed(feedId, true, feedVO.getType());
			} catch (LeapException e) {
				LOG.error("Activation to feed '" + feedId + "' failed", e);
			}
		}
	}

	/**
	 * Builds a FeedEntryVO holding just the entry id, feed id and asset content, which supply the
	 * where-clause arguments.
	 */
	private FeedEntryVO getFeedEntryVO(FeedEntryLiteContentMVO feedEntryW) {
		FeedEntryVO         feedEntryVO	= new FeedEntryVO();
		
		feedEntryVO.setIdFeedEntry(feedEntryW.getIdFeedEntry());
		feedEntryVO.setFeedId(feedEntryW.getFeedId());
		feedEntryVO.setAssetContent(feedEntryW.getDocumentContent());
		
		return feedEntryVO;
	}

	@Override
	public List<Resource> getResources() {
		// Returns the published list itself; each rebuild replaces it with a new list rather than
		// changing this one.
		return this.publishedResources;
	}

	public void receiveFeedUpdate(final StatusFeed statusFeed) {
		// The changed flag is set before posting, because notifyObservers on the main thread
		// ignores an unchanged observable.
		observableFeeds.setChanged();
		handler.post(new Runnable() {
			@Override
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

	@Override
	public void registerDownloadsObserver(Observer observer) {
		observableDownloads.addObserver(observer);
	}

	@Override
	public void unregisterDownloadsObserver(Observer observer) {
		observableDownloads.deleteObserver(observer);
	}



	public void receiveDownload(float aDownloadProgress, final AssetContentVO assetVO, FeedVO feedVO, int speed) {
		// Progress is dropped entirely when the authenticator disables downloads.
		boolean delinquent= authenticatorService.isDisableDownload();
		if(!delinquent) {
			final String feedId = feedVO.getIdFeed();
			// Thumbnail assets pass even when they come from another feed.
			if ((isDocumentFeed(feedId) || isVideoFeed(feedId) || isCategoryFeed(feedId)||isThumbnail(assetVO.getAssetId()))) {
				final String downloadingName = assetVO.getAssetId();
				boolean isDocument = isDocumentFeed(feedVO.getIdFeed());
				boolean isVideo = isVideoFeed(feedVO.getIdFeed());
				boolean isThumbnail = isThumbnail(assetVO.getAssetId());
				
				String assetName = "";
				// Thumbnail wins over document, document over video; a category-feed asset keeps
				// an empty name.
				if (isThumbnail)
					assetName = "THUMBNAIL";
				else if(isDocument)
					assetName = "DOCUMENT";
				else if(isVideo)
					assetName = "VIDEO";
				
				final String contPath = assetVO.getContentPath();

				// Only a progress of exactly 1.0 counts as complete, and only then is a ".ziplf"
				// file unpacked.
				if(aDownloadProgress == 1.0f) {
					if(contPath.endsWith(".ziplf")) {
						PackUtils.unpackFile(contPath);
					}
				}

				// Download notifications carry a count of 0 and no unread flag.
				final ResourcesNotification notification = new ResourcesNotification(0, false, false, downloadingName, aDownloadProgress, assetName);
				// With no receiver registered, the notification is dropped.
				if(mResultReceiver != null) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("progress", notification);
					bundle.putSerializable("speed", speed);
					// The speed is boxed to an Integer so it can go into the bundle as a
					// Serializable value.
					mResultReceiver.send(8345, bundle);
				}
			}
		}
			
	}
	@Override
	public void registerResultReceiver(ResultReceiver resultReceiver) {
		mResultReceiver = resultReceiver;
	}
	@Override
	public void unRegisterResultReceiver(ResultReceiver resultReceiver) {
		// Clears the receiver whichever one is passed.
		mResultReceiver = null; 
	}
	@Override
	public void notifyReconcileFinished() {
		// A finished reconcile triggers a full asynchronous rebuild.
		reloadResources();
	}

}
