package com.nordenia.leaplibrary.virtualtables;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.delegates.RowActionListener;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.api.vo.HeaderVOList;
import com.nordenia.leaplibrary.feeding.api.vo.TableVO;
import com.nordenia.leaplibrary.virtualtables.api.delegates.VirtualTablesListenerDelegate;
import com.nordenia.leaplibrary.virtualtables.api.delegates.VirtualTablesServiceDelegate;

/**
 * Virtual Tables Service
 *
 * <p>This service is responsible for retrieving VT Feeds, manage subscription and querying information.
 */
public interface VirtualTablesService {

	/**
	 * Asynchronous. The outcome arrives through subscribeToTableFeedSuccessful(FeedVO) or
	 * subscribeToTableFeedFailed on the delegate.
	 */
	public void subscribeToTableFeed(String feedId, VirtualTablesServiceDelegate delegate);

	/**
	 * Deprecated overload. The two-argument form takes the same feed id and delegate without the
	 * isManaged flag.
	 */
	@Deprecated
	public void subscribeToTableFeed(String feedId, boolean isManaged, VirtualTablesServiceDelegate delegate);

	/**
	 * Asynchronous. The outcome arrives through cancelTableFeedSubscriptionSuccessful or
	 * cancelTableFeedSubscriptionFailed on the delegate.
	 */
	public void cancelTableFeedSubscription(String feedId, VirtualTablesServiceDelegate delegate);

	/**
	 * Asynchronous. Results go to retrieveSubscribedTableFeedsSuccessful or
	 * retrieveSubscribedTableFeedsFailed.
	 */
	public void retrieveSubscribedTableFeeds(VirtualTablesServiceDelegate delegate);

	/**
	 * Synchronous form of the call above. Failures surface as a thrown LeapException instead of a
	 * delegate callback.
	 */
	public FeedVOList retrieveSubscribedTableFeeds() throws LeapException;

	/**
	 * Downloads On Demand table snapshot for every subscribed On Demand table.
	 *
	 * After invoking this function, use {@link VirtualTablesListenerDelegate#virtualTablesDidReceiveOnDemandContent(com.nordenia.leaplibrary.feeding.api.vo.FeedVO)} for notification upon completion of download.
	 */
	void downloadAllOnDemand();

	/**
	 * Downloads On Demand table content snapshot for the specified subscribed On Demand table.
	 *
	 * After invoking this function, use {@link VirtualTablesListenerDelegate#virtualTablesDidReceiveOnDemandContent(com.nordenia.leaplibrary.feeding.api.vo.FeedVO)} for notification upon completion of download.
	 *
	 * @throws LeapException if the download cannot be requested.
	 * @param feedId unique id that identifies the OnDemand feed of interest.
	 */
	void downloadOnDemandSubscribedTableFeed(String feedId)throws LeapException;

	/**
	 * Retrieves the subscribed OnDemand feeds synchronously.
	 *
	 * @return List with all OnDemand Feeds subscribed for this device.
	 * @throws LeapException
	 */
	FeedVOList retrieveOnDemandSubscribedTableFeeds() throws LeapException;

	/**
	 * Retrieves the subscribed OnDemand feeds asynchronously.
	 * This function result will be passed to the delegate object that will receive callbacks from invocation.
	 *
	 * @param delegate object that implements retrieval of subscribed OnDemand feed callbacks.
	 */
	void retrieveOnDemandSubscribedTableFeeds(VirtualTablesServiceDelegate delegate);

	/**
	 * Retrieves the available table feeds.
	 *
	 * @param delegate object that implements retrieval of available table feed callbacks.
	 */
	public void retrieveAvailableTableFeeds(VirtualTablesServiceDelegate delegate);

	/**
	 * Queries a subscribed feed.
	 *
	 * @param feedId The string identifier of the feed containing data of interest.
	 * @param where Criteria upon which table rows will be selected.
	 * @param orderBy Field name and sort direction for the query.
	 * @param limit Number of records to retrieve.
	 * @throws LeapException In case the query cannot be performed.
	 * @return TableVO aggregating the table records that match the query.
	 */
	public TableVO queryTable(String feedId, String where, String orderBy, String limit)
			throws LeapException;

	/**
	 * Returns the existent unobserved table records in the database.
	 *
	 * @param feedId
	 * @return TableVO object containing the unobserved records.
	 * @throws LeapException
	 */
	TableVO getUnobservedTableRecords(String feedId) throws LeapException;

	/**
	 * This operation retrieves the set of field names of the table associated with a specific table feed.
	 *
	 * @param feedId: The ID of the table feed for which the field names are requested.
	 * @throws LeapException
	 * @return HeaderVOList containing the set of names of the fields associated with the table.
	 */
	public HeaderVOList getColumns(String feedId) throws LeapException;

	/**
	 * Registers the receiver of sync, snapshot, change, clean and OnDemand notifications declared
	 * in VirtualTablesListenerDelegate.
	 */
	public void registerVitualTablesListener(VirtualTablesListenerDelegate listenerDelegate);

	/**
	 * Registers the listener for row actions.
	 */
	public void registerRowActionListener(RowActionListener delegate);

	
}
