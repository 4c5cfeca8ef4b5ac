/*
 * Keeps an in-memory list of time zones read from a feed-backed virtual table and returns it
 * through getTimeZones. The constructor registers the module with the director and reads the feed
 * prefix from resources. prepare builds the feed id, registers the virtual tables module and
 * attaches a TimeZonesFeedListener. On login the module adds a feed subscription command to the
 * executor and rebuilds the list at once; after that, each change on the time zones feed relayed
 * by the listener rebuilds it again. The list is cleared and refilled in place.
 */
package com.nordenia.networkbuilder.core.timezones;

import android.app.Application;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.TableVO;
import com.nordenia.leaplibrary.virtualtables.VirtualTablesModuleManager;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.executor.Executor;
import com.nordenia.stencil.lib.core.executor.SubscribeToFeedCommand;
import com.nordenia.stencil.lib.core.utils.FeedUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Time zones service module implementation
 */
public class TimeZonesImpl extends com.nordenia.stencil.lib.core.director.Module implements
		TimeZones {

	private static final Logger LOG = LoggerFactory
			.getLogger(TimeZonesImpl.class);
	
    @Inject
	private MobileLibraryManager mobileLibraryManager;
	
	@Inject
	private VirtualTablesModuleManager virtualTablesModuleManager;

	@Inject
	private FeedingModuleManager feedingModuleManager;

	@Inject
	private Executor executor;

	/**
	 * The same list instance is kept for the module's lifetime, and getTimeZones returns this
	 * reference rather than a copy, so callers holding it see each rebuild, including the moment
	 * it is empty.
	 */
	private final List<TimeZone> timeZones = new ArrayList<TimeZone>();
	/**
	 * Null until prepare runs; notifyLogin, notifyChangeData and receiveChangeTable all use it, so
	 * prepare must come first.
	 */
	private String timeZonesId;
	private String configFeedPrefix;

	private Application application;

    @Inject
    public TimeZonesImpl(DirectorService director,Application application) {
        super(1);
        director.addModule(this);
        this.application = application;
		// The prefix is read at construction; prepare appends "_TimeZones" to it and converts the
		// result with FeedUtil.name2Id.
		this.configFeedPrefix = application.getString(R.string.FEED_PREFIX);
     }

	@Override
	public List<TimeZone> getTimeZones() {
		return timeZones;
	}

	@Override
	public void prepare() {
		// init feed name
		timeZonesId = FeedUtil.name2Id(configFeedPrefix
				+ "_TimeZones");
		// NOTE: watch that the order of registration is this
		mobileLibraryManager.registerModule(virtualTablesModuleManager);
		// The listener keeps a reference to this module and forwards table changes to
		// receiveChangeTable.
		TimeZonesFeedListener timeZonesListener = new TimeZonesFeedListener(this);
		virtualTablesModuleManager.getVirtualTablesService().registerVitualTablesListener(timeZonesListener);
	}

	@Override
	public void executePoissonPill(String executingSubscriber) {
	}

	@Override
	public void notifyLogin(String subscriber) {
		// the time zones table comes from a feed the user must be subscribed to
		executor.add(new SubscribeToFeedCommand(feedingModuleManager.getFeedService(), timeZonesId, "Table"));
		// Rebuilds at once from whatever the local table already holds; the subscription is only
		// added to the executor here, so data that arrives later comes in through the listener.
		notifyChangeData();
	}

	private void notifyChangeData() {
		// Clearing happens before the query, so if the query throws, the method returns with an
		// empty list rather than a stale one.
		timeZones.clear();

		TableVO tableVO = null;
		try {
			// With no where clause and no order clause, every row is read, in whatever order the
			// table returns.
			String fields = "rowId,ID,Description",
					tableName = timeZonesId, whereClause = null, orderClause = null;

			tableVO = virtualTablesModuleManager.getVirtualTablesService().queryTable(fields, tableName,
					whereClause, orderClause);
		} catch (LeapException le) {
			LOG.error("Can't query categories", le);
			return;
		}

		// fill object array 
		while (tableVO.next()) {
			String rowId = tableVO.getValue("rowId").stringValue();
			String id = tableVO.getValue("ID").stringValue();
			String description = tableVO.getValue("Description").stringValue();
	
			// Descriptions are URL-decoded, so "UTC%2B01%3A00" becomes "UTC+01:00", while a
			// literal '+' becomes a space; this one-argument decode uses the platform default
			// charset.
			if (description != null ) description =  URLDecoder.decode(description);

			TimeZone timeZone = TimeZone.create(rowId, id, description);
			timeZones.add(timeZone);
		}

		// close the cursor when the query is done
		tableVO.close();
	}
	
	/**
	 * Handle any change in time zones feed
	 * @param feedEntryVTablesVO changed feed entry
	 * @param feedVO feed that changed
	 */
	void receiveChangeTable(FeedEntryVTablesVO feedEntryVTablesVO, FeedVO feedVO) {
	
	 
		// Only the time zones feed triggers a rebuild, and the whole table is re-read rather than
		// applying just the changed entry.
		if (feedVO.getIdFeed().equals(timeZonesId)) {
			notifyChangeData();
		
		}
	}
}
