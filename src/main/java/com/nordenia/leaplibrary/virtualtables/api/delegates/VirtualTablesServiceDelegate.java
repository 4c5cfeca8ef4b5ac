package com.nordenia.leaplibrary.virtualtables.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;

/**
 * This interface must be implemented to receive callbacks from VirtualTables service.
 *
 * This callback is fired when mentioned operations are asynchronously invoked through VirtualTables module service.
 */
public interface VirtualTablesServiceDelegate {

	/**
	 * Called when success on subscription feed operation takes place.
	 *
	 * @param feedVO a feedVO object identifying the feed that was subscribed by current handset.
	 */
	void subscribeToTableFeedSuccessful(FeedVO feedVO);

	/**
     * Called when an error occurs on subscription feed operation.
     *
     * @param leapError
     */
	void subscribeToTableFeedFailed(LeapError leapError);
	
	/**
	 * Called when success on subscription feed operation takes place.
	 */
	@Deprecated
	void subscribeToTableFeedSuccessful();

	/**
     * Called when a cancel subscription feed operation succeeds.
     */
	void cancelTableFeedSubscriptionSuccessful();

	/**
     * Called when an error occurs on cancel subscription feed operation.
     *
     * @param leapError
     */
	void cancelTableFeedSubscriptionFailed(LeapError leapError);

	/**
     * Invoked when retrieval of all subscribed OnDemand feeds is successful and list of feeds (possibly empty) is informed.
     *
     * @param feeds List with feeds, if empty, no table is available.
     * @see com.nordenia.leaplibrary.virtualtables.VirtualTablesService#retrieveOnDemandSubscribedTableFeeds(VirtualTablesServiceDelegate)
     */
    void retrieveSubscribedOnDemandTableFeedsSuccessful(FeedVOList feeds);

    /**
     * Invoked when retrieval of subscribed OnDemand feeds failed.
     *
     * @param leapError Error that occurred while retrieving the feed list.
     * @see com.nordenia.leaplibrary.virtualtables.VirtualTablesService#retrieveOnDemandSubscribedTableFeeds(VirtualTablesServiceDelegate)
     */
    void retrieveSubscribedOnDemandTableFeedsFailed(LeapError leapError);

    /**
     * @see com.nordenia.leaplibrary.virtualtables.VirtualTablesService#retrieveAvailableTableFeeds(VirtualTablesServiceDelegate)
     *
	 * @param feedVOList list of feeds available for the user.
	 */
	void retrieveAvailableTableFeedsSuccessful(FeedVOList feedVOList);

    /**
     * @see com.nordenia.leaplibrary.virtualtables.VirtualTablesService#retrieveAvailableTableFeeds(VirtualTablesServiceDelegate)
     *
     * @param leapError
     */
	void retrieveAvailableTableFeedsFailed(LeapError leapError);

	/**
	 * @see com.nordenia.leaplibrary.virtualtables.VirtualTablesService#retrieveSubscribedTableFeeds(VirtualTablesServiceDelegate)
	 * @param items list of feeds subscribed for the user.
	 */
	void retrieveSubscribedTableFeedsSuccessful(FeedVOList items);

	/**
	 * @see com.nordenia.leaplibrary.virtualtables.VirtualTablesService#retrieveSubscribedTableFeeds(VirtualTablesServiceDelegate)
	 * @param leapError
	 */
	void retrieveSubscribedTableFeedsFailed(LeapError leapError);
}
