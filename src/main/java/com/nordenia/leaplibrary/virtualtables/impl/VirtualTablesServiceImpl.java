/*
 * Adapts the feed service reached through FeedingModuleFactory into a table-oriented service.
 * Request methods with a delegate start a new thread, call the feed service there, and report the
 * result through the delegate's success or failure callback. Query methods without a delegate call
 * the feed service directly on the caller's thread. The constructor registers the instance as a
 * feed listener, so feed events arrive here and are passed on to two listener vectors. Content
 * events are passed on only when their type is "Table". An exception thrown by a listener or
 * delegate is logged at level 1 and does not stop delivery to the others.
 */
package com.nordenia.leaplibrary.virtualtables.impl;

import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.delegates.FeedListenerDelegate;
import com.nordenia.leaplibrary.feeding.api.delegates.RowActionListener;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.api.vo.HeaderVOList;
import com.nordenia.leaplibrary.feeding.api.vo.RowActionVOList;
import com.nordenia.leaplibrary.feeding.api.vo.TableVO;
import com.nordenia.leaplibrary.feeding.impl.FeedingModuleFactory;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedList;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.log.Logger;
import com.nordenia.leaplibrary.virtualtables.VirtualTablesService;
import com.nordenia.leaplibrary.virtualtables.api.delegates.VirtualTablesListenerDelegate;
import com.nordenia.leaplibrary.virtualtables.api.delegates.VirtualTablesServiceDelegate;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;

import java.util.Iterator;
import java.util.Vector;

/**
 * Acts both as the table-facing service and as the feed service's listener, so one instance is
 * both the caller into the feed service and the receiver of its callbacks.
 */
class VirtualTablesServiceImpl implements VirtualTablesService,FeedListenerDelegate{

	/**
	 * Listeners for table events, kept in registration order and free of duplicates by
	 * registerVitualTablesListener. Every broadcast loop below reads the size once and then
	 * indexes into the vector from zero.
	 */
	private Vector<VirtualTablesListenerDelegate> vitualTablesListener = new Vector<VirtualTablesListenerDelegate>();
	/**
	 * Row action listeners, kept separate from the table listeners. They are notified only by
	 * didReceiveRowActionChange, and always on a background thread.
	 */
	private Vector<RowActionListener> rowActionListeners = new Vector<RowActionListener>();
	
	public VirtualTablesServiceImpl() {
		// Registration happens during construction, so feed events can reach this object as soon
		// as it is built, even before any listener has been added.
		FeedingModuleFactory.getInstance().getFeedService().registerListener(this);
	}
	@Override
	public void retrieveAvailableTableFeeds(final VirtualTablesServiceDelegate delegate) {
		
		// The work runs on a new thread and this method returns at once. The delegate's callbacks
		// are invoked on that background thread, not on the caller's thread.
		Thread timeoutThread = new Thread(){
			
			public void run() {
				
					try {
							// Blocks the background thread until the feed service answers. A
							// LeapException thrown here skips the success callback entirely.
							FeedList resultFeedList = FeedingModuleFactory.getInstance().getFeedService().retrieveAvailableFeeds(1);
							try {
								// This inner try keeps an exception thrown by the delegate's
								// success callback from reaching the outer catch. So a failing
								// success handler is only logged and never triggers the failure
								// callback.
								delegate.retrieveAvailableTableFeedsSuccessful(resultFeedList.toVO());
							} catch(Exception e) {
								// Inside the anonymous Thread, `this` is the thread object, so the
								// log names the thread rather than the service.
								Logger.log(1, this, e.toString());
							}
					} catch (LeapException e) {
							// The LeapException is wrapped in a LeapError, the type the delegate's
							// failure callbacks take.
							LeapError leapError = new LeapError(e);
							try {
								delegate.retrieveAvailableTableFeedsFailed(leapError);
							} catch(Exception ex) {
								Logger.log(1, this, ex.toString());
							}
							
					}
				
			}
		};
		
		timeoutThread.start();
	}

	@Override
	public void subscribeToTableFeed(final String feedId, final boolean isManaged,  final VirtualTablesServiceDelegate delegate) {
		Thread timeoutThread = new Thread(){
			
			public void run() {
				
					try {
						// The returned value is not used. Compare the two-argument overload, which
						// passes the subscribed FeedVO to the delegate.
						FeedingModuleFactory.getInstance().getFeedService().subscribeToFeed(feedId, isManaged, 1);
						try {
							// This success callback takes no argument, unlike the one called by
							// subscribeToTableFeed(feedId, delegate).
							delegate.subscribeToTableFeedSuccessful();
						} catch(Exception e) {
							Logger.log(1, this, e.toString());
						}
					} catch (LeapException e) {
							LeapError leapError = new LeapError(e);
							try {
								delegate.subscribeToTableFeedFailed(leapError);
							} catch(Exception ex) {
								Logger.log(1, this, ex.toString());
							}
					}
				
			}
		};
		
		timeoutThread.start();
	}

	@Override
	public void cancelTableFeedSubscription(final String feedId,final VirtualTablesServiceDelegate delegate) {
Thread timeoutThread = new Thread(){
			
			public void run() {
				
					try {
						// Same pattern as the other request methods: success and failure go to the
						// cancel-specific delegate callbacks.
						FeedingModuleFactory.getInstance().getFeedService().cancelSubscription(feedId,1);
						try {
							delegate.cancelTableFeedSubscriptionSuccessful();
						} catch(Exception e) {
							Logger.log(1, this, e.toString());
						}
					} catch (LeapException e) {
							LeapError leapError = new LeapError(e);
							try {
								delegate.cancelTableFeedSubscriptionFailed(leapError);
							} catch(Exception ex) {
								Logger.log(1, this, ex.toString());
							}
					}
				
			}
		};
		
		timeoutThread.start();
	}

	@Override
	public void retrieveSubscribedTableFeeds(final VirtualTablesServiceDelegate delegate) {
Thread timeoutThread = new Thread(){
			
			public void run() {
				
					try {
						// Gets a FeedList entity and turns it into the value-object list with
						// toVO() before handing it to the delegate. The synchronous
						// retrieveSubscribedTableFeeds() instead asks the feed service by module
						// name.
						FeedList resultFeedList  =  FeedingModuleFactory.getInstance().getFeedService().retrieveSubscribedFeeds(1);
						try {
							delegate.retrieveSubscribedTableFeedsSuccessful(resultFeedList.toVO());
						} catch(Exception e) {
							Logger.log(1, this, e.toString());
						}
					} catch (LeapException e) {
							LeapError leapError = new LeapError(e);
							try {
								delegate.retrieveSubscribedTableFeedsFailed(leapError);
							} catch(Exception ex) {
								Logger.log(1, this, ex.toString());
							}
					}
				
			}
		};
		
		timeoutThread.start();
	}

	@Override
	public void retrieveOnDemandSubscribedTableFeeds(final VirtualTablesServiceDelegate delegate) {
		Thread timeoutThread = new Thread(){
			
			public void run() {
				
					try {
						// Reuses the synchronous filter on the outer instance. The result goes to
						// the same retrieveSubscribedTableFeeds callbacks as the full list, so the
						// delegate cannot tell the two requests apart by which callback fires.
						FeedVOList resultFeedList = VirtualTablesServiceImpl.this.retrieveOnDemandSubscribedTableFeeds();
						try {
							delegate.retrieveSubscribedTableFeedsSuccessful(resultFeedList);
						} catch(Exception e) {
							Logger.log(1, this, e.toString());
						}
					} catch (LeapException e) {
							LeapError leapError = new LeapError(e);
							try {
								delegate.retrieveSubscribedTableFeedsFailed(leapError);
							} catch(Exception ex) {
								Logger.log(1, this, ex.toString());
							}
					}
				
			}
		};
		
		timeoutThread.start();
	}

	@Override
	public HeaderVOList getColumns(String feedId) throws LeapException {
		
		// Direct pass-through: any LeapException reaches the caller on the caller's thread.
		return FeedingModuleFactory.getInstance().getFeedService().getColumns(feedId);
	}

	@Override
	public TableVO queryTable(String selectQuery, String feedId,String whereQuery,String orderQuery) throws LeapException {
		// The select, where and order arguments are passed to the feed service unchanged, in the
		// order feed id, where, order after the select query.
		return FeedingModuleFactory.getInstance().getFeedService().queryTable(selectQuery, feedId,whereQuery,orderQuery);
	}

	@Override
	public void registerVitualTablesListener(VirtualTablesListenerDelegate delegate) {
		// contains relies on equals, so registering the same listener twice leaves a single entry
		// and it receives each event once.
		if(!vitualTablesListener.contains(delegate)) {
			vitualTablesListener.add(delegate);
		}
		
	}

	@Override
	public TableVO getUnobservedTableRecords(String suscriberId) throws LeapException {
		
		// Direct pass-through to the feed service. Exceptions reach the caller.
		return FeedingModuleFactory.getInstance().getFeedService().getUnobservedTableRecords(suscriberId);
	}

	@Override
	public void didReceiveUnanagedChange(FeedEntryVO vo, FeedVO subscriptionVO) {
		
		// vo and its feed type must be non-null. There is no outer catch here, so an exception on
		// this line goes back to the feed service's caller.
		String type = vo.getFeedType();
		
		if(type.equals("Table")){			
			
			int listenerCount = vitualTablesListener.size();
			for(int counter = 0; counter < listenerCount; counter++){
				VirtualTablesListenerDelegate virtualTablesCounterListener = vitualTablesListener.get(counter);
				try{
					// A new FeedEntryVTablesVO is built for each listener, so listeners never
					// share one converted object. A failed conversion is logged and skips only
					// that listener.
					FeedEntryVTablesVO feedEntryVTablesVO = new FeedEntryVTablesVO();
					feedEntryVTablesVO.fromFeedEntryVO(vo);
					virtualTablesCounterListener.virtualTablesDidReceiveUnmanagedChange(feedEntryVTablesVO,subscriptionVO);
				}
				catch(Exception ex)
				{
					Logger.log(1, this,ex.toString());
				}
			}		
		}
	}

	@Override
	public void didReceiveManagedChange(FeedVO subcriptionVO) {
	
			try
			{
			// A null subscription or one whose type is not "Table" is ignored. A null type throws
			// here and is caught and logged by the outer catch.
			if(subcriptionVO!=null&&subcriptionVO.getType().equals("Table"))
			{
					
				int listenerCount = vitualTablesListener.size();
				
				for(int counter = 0; counter < listenerCount; counter++){
					
					VirtualTablesListenerDelegate virtualTablesCounterListener = vitualTablesListener.get(counter);
					
					try{
							virtualTablesCounterListener.virtualTablesDidReceiveManagedChange(subcriptionVO);
						}
					catch(Exception em)
					{
						Logger.log(1, this,em.toString());
					}
						
					}
				
				}
			}
		catch(Exception e)
		{
			Logger.log(1, this,e.toString());
		}
		
	}
	
	

	@Override
	public void didReceiveRowActionChange(final RowActionVOList rowActions) {
		// A null list is dropped without notifying anyone.
		if(rowActions != null) {
			try {
				// Listeners run on a new thread, so this method returns before any listener has
				// seen the change. rowActions is final so the anonymous thread can capture it.
				Thread thread = new Thread(){
					public void run() {
						
						int rowActionsListenerCount = rowActionListeners.size();
						for(int counter = 0; counter< rowActionsListenerCount; counter++) {
							RowActionListener rowActionCounterListener = rowActionListeners.get(counter);
							try {
								rowActionCounterListener.virtualTablesDidReceiveRowActionChange(rowActions);
							} catch(Exception ex) {
								
									Logger.log(1, this, ex.toString());
								
							}
						}
						
					}
				};
				
				thread.start();
			} catch(Exception e) {
				// Catches failures in creating or starting the thread. Listener exceptions are
				// handled inside run().
				Logger.log(1, this, e.toString());
			}
		}
	}
	
	@Override
	public void registerRowActionListener(RowActionListener listener) {
		if(!rowActionListeners.contains(listener)) {
			rowActionListeners.add(listener);
		}
	}
	
	/**
	 * Kept only to satisfy the listener interface. It does nothing.
	 */
	@Override
	@Deprecated
	public void liteContentMDidDownloadEndWithToken(String token,String fileName)
	{
		
	}
	

	@Override
	public void didReceiveOnDemandContent(FeedVO subscriptionVO) {
				
		try
		{
			if(subscriptionVO!=null)
			{
				// A null type throws on the next line. That exception is caught and logged by the
				// outer catch, so no listener is called.
				String type = subscriptionVO.getType();

				if(type.equals("Table"))
				{
					
				int listenerCount = vitualTablesListener.size();
				for(int counter = 0; counter < listenerCount; counter++)
				{
					// elementAt and get behave the same on a Vector. Both read by index.
					VirtualTablesListenerDelegate vtListenerDelegate = vitualTablesListener.elementAt(counter);
					try{
							vtListenerDelegate.virtualTablesDidReceiveOnDemandContent(subscriptionVO);
						}
					catch(Exception exe)
					{
						Logger.log(1, this,exe.toString());
					}
				}
			
			}
		}
		}
		catch(Exception ex)
		{
			Logger.log(1, this,ex.toString());
		}
	}
	
	
	@Override
	public void didReceiveSnapshot(FeedVO subscriptionVO) {
		try
		{
			if(subscriptionVO!=null)
			{
				String type = subscriptionVO.getType();
				// Snapshots are forwarded only for "Table" subscriptions, following the same
				// filter as on-demand content.
				if(type.equals("Table"))
				{
					
					int listenerCount = vitualTablesListener.size();
					for(int counter = 0; counter < listenerCount; counter++)
					{
						VirtualTablesListenerDelegate virtualTableDelegate = vitualTablesListener.elementAt(counter);
						try 
						{
							virtualTableDelegate.virtualTablesDidReceiveSnapshot(subscriptionVO);
						} 
						catch(Exception ex) 
						{			
							Logger.log(1, this, ex.toString());
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			Logger.log(1, this,ex.toString());
		}
	}
	
	

	@Override
	public void didDownloadProgress(double progress, String subscriptionToken) {
	}
	
	@Override
	public void didReceiveChange(FeedEntryVO vo, FeedVO subscriptionVO) {
		String type = vo.getFeedType();
		
		if(type.equals("Table"))
		{			
			int listenerCount = vitualTablesListener.size();
			for(int counter = 0; counter < listenerCount; counter++)
			{
				VirtualTablesListenerDelegate virtualTablesCounterListener = vitualTablesListener.get(counter);
				try
				{
					FeedEntryVTablesVO feedEntryVTablesVO = new FeedEntryVTablesVO();
					feedEntryVTablesVO.fromFeedEntryVO(vo);
					virtualTablesCounterListener.virtualTablesDidReceiveChange(feedEntryVTablesVO,subscriptionVO);
				}
				catch(Exception ex)
				{
					Logger.log(1, this,ex.toString());
				}
				}		
		}
	}
	
	/**
	 * This overload always subscribes as managed (true) and hands the resulting FeedVO to the
	 * delegate's success callback.
	 */
	@Override
	public void subscribeToTableFeed(final String feedId, final VirtualTablesServiceDelegate delegate) {
	
		Thread timeoutThread = new Thread(){
			
			public void run() {
				
					try {
						FeedVO feedVO = 	FeedingModuleFactory.getInstance().getFeedService().subscribeToFeed(feedId, true ,1);
						try {
							delegate.subscribeToTableFeedSuccessful(feedVO);
						} catch(Exception e) {
							Logger.log(1, this, e.toString());
						}
					} catch (LeapException e) {
							LeapError leapError = new LeapError(e);
							try {
								delegate.subscribeToTableFeedFailed(leapError);
							} catch(Exception ex) {
								Logger.log(1, this, ex.toString());
							}
					}
				
			}
		};
		
		timeoutThread.start();
	}
	
	@Override
	public void didDetectOnlyWiFiContent(LeapException exc) {
		
	}
	
	@Override
	public void notifyFeedingSynchronizationStarted(int feedsNumber,int maxDownloadLevel)
	{
		try
		{
			// Synchronization notices have no type filter and go to every table listener, whatever
			// feeds are being synced.
			int listenerCount = vitualTablesListener.size();
			for(int counter = 0; counter < listenerCount; counter++)
			{
				VirtualTablesListenerDelegate realTimeFListenerDelegate = vitualTablesListener.elementAt(counter);
				try 
				{
					realTimeFListenerDelegate.virtualTablesDidFeedingSynchronizationStart(feedsNumber,maxDownloadLevel);
				} 
				catch(Exception ex) 
				{			
					Logger.log(1, this, ex.toString());
				}
			}
		}
		catch(Exception ex) 
		{			
			Logger.log(1, this, ex.toString());
		}
	}
	
	@Override
	public void notifyFeedingFeedSyncFinished(String feedId, boolean willReconcile, LeapException exc)
	{
		try
		{
			int listenerCount = vitualTablesListener.size();
			for(int counter = 0; counter < listenerCount; counter++)
			{
				VirtualTablesListenerDelegate realTimeFListenerDelegate = vitualTablesListener.elementAt(counter);
				try 
				{
					// exc is passed through unchanged and may be null when the feed synced without
					// error, as far as this code is concerned.
					realTimeFListenerDelegate.virtualTablesDidFeedingFeedSyncFinish(feedId, willReconcile, exc);
				} 
				catch(Exception ex) 
				{			
					Logger.log(1, this, ex.toString());
				}
			}
		}
		catch(Exception ex) 
		{			
			Logger.log(1, this, ex.toString());
		}
	}
	
	
	@Override
	public void notifyFeedingFeedSyncStarted(String feedId, boolean willReconcile)
	{
		try
		{
			int listenerCount = vitualTablesListener.size();
			for(int counter = 0; counter < listenerCount; counter++)
			{
				VirtualTablesListenerDelegate realTimeFListenerDelegate = vitualTablesListener.elementAt(counter);
				try 
				{
					// Sent per feed, unlike notifyFeedingSynchronizationStarted, which is sent
					// once with the feed count.
					realTimeFListenerDelegate.virtualTablesDidFeedingFeedSyncStart(feedId, willReconcile);
				} 
				catch(Exception ex) 
				{			
					Logger.log(1, this, ex.toString());
				}
			}
		}
		catch(Exception ex) 
		{			
			Logger.log(1, this, ex.toString());
		}
	}
	
	@Override
	public void feedingSynchronizationFinishedWithPendingNotification(int display)
	{
		
	}
	
	
	@Override
	public void notifyFeedingFeedsAvailableForSync(int feedsAvailable)
	{
		try
		{
			int listenerCount = vitualTablesListener.size();
			for(int counter = 0; counter < listenerCount; counter++)
			{
				VirtualTablesListenerDelegate realTimeFListenerDelegate = vitualTablesListener.elementAt(counter);
				try 
				{
					// The count is passed through unchanged to each listener.
					realTimeFListenerDelegate.virtualTablesFeedingFeedsAvailableForSync(feedsAvailable);
				} 
				catch(Exception ex) 
				{			
					Logger.log(1, this, ex.toString());
				}
			}
		}
		catch(Exception ex) 
		{			
			Logger.log(1, this, ex.toString());
		}
	}
	
	@Override
	public void notifyFeedingSynchronizationFinish()
	{
		try
		{
			int listenerCount = vitualTablesListener.size();
			for(int counter = 0; counter < listenerCount; counter++)
			{
				VirtualTablesListenerDelegate realTimeFListenerDelegate = vitualTablesListener.elementAt(counter);
				try 
				{
					// Closes the cycle opened by notifyFeedingSynchronizationStarted. Both go to
					// every table listener.
					realTimeFListenerDelegate.virtualTablesDidFeedingSynchronizationFinish();
				} 
				catch(Exception ex) 
				{			
					Logger.log(1, this, ex.toString());
				}
			}
		}
		catch(Exception ex) 
		{			
			Logger.log(1, this, ex.toString());
		}
	}
	
	@Override
	public void notifyDetectedClearanceChanges(String feedId,String keyId, ClearanceLevelVOList list)
	{
	}
	
	
	@Override
	public void notifyDownloadSize(int available, int total)
	{
	}
	
	@Override
	public void notifyReconcileStarted()
	{
	}
	

	
	@Override
	public void notifyDownloaError(LeapException exc, FeedEntryVO feedVO, FeedVO subscriptionVO)
	{
	}
	
	@Override
	public void notifyDetectedClearanceChanges()
	{
	}
	@Override
	public void notifyReconcileFinished()
	{
	}

	
	
	@Override
	public void notifyReceiveFeedUpdate(StatusFeed status)
	{
		try
		{
			int listenerCount = vitualTablesListener.size();
			for(int counter = 0; counter < listenerCount; counter++)
			{
				VirtualTablesListenerDelegate vtListenerDelegate = vitualTablesListener.elementAt(counter);
				try{
					// The status entity is forwarded as is, with no type filter and no conversion
					// to a value object.
					vtListenerDelegate.notifyReceiveFeedUpdate(status);
				}
				catch(Exception exe)
				{
					Logger.log(1, this,exe.toString());
				}
			}
		}
		catch(Exception ex)
		{
			Logger.log(1, this,ex.toString());
		}
	}
	
	
	@Override	
	public void didDetectOnlyWiFiFeed(LeapException le) 
	{
		try
		{
			int listenerCount = vitualTablesListener.size();
			for(int counter = 0; counter < listenerCount; counter++)
			{
				VirtualTablesListenerDelegate realTimeFListenerDelegate = vitualTablesListener.elementAt(counter);
				try 
				{
					// Maps the feed-level Wi-Fi-only notice to the listeners'
					// virtualTablesDidDetectOnlyWiFiContent callback.
					realTimeFListenerDelegate.virtualTablesDidDetectOnlyWiFiContent(le);
				} 
				catch(Exception ex) 
				{			
					Logger.log(1, this, ex.toString());
				}
			}
		}
		catch(Exception ex) 
		{			
			Logger.log(1, this, ex.toString());
		}
	}
	
	@Override
	public void notifyConciliationDetected(FeedEntryVO feedVO,FeedVO subscriptionVO)
	{
		
		
	}
	
	@Override
	public void notifyVTClean(String feedId)
	{
		// A null feedId is dropped without notifying listeners.
		if(feedId!=null)
		{
			try
			{
				int listenerCount = vitualTablesListener.size();
				for(int counter = 0; counter < listenerCount; counter++)
				{
					VirtualTablesListenerDelegate virtualTableDelegate = vitualTablesListener.elementAt(counter);
					try 
					{
						virtualTableDelegate.virtualTablesDidReceiveVTClean(feedId);
					}
					catch(Exception ex) 
					{			
						Logger.log(1, this, ex.toString());
					}
				}
			}
			catch(Exception ex)
			{
				Logger.log(1, this,ex.toString());
			}
		}
	}
	
	@Override
	public void didReceiveOnlyWifiFeed(LeapException le)
	{
		try
		{
			int listenerCount = vitualTablesListener.size();
			for(int counter = 0; counter < listenerCount; counter++)
			{
				VirtualTablesListenerDelegate realTimeFListenerDelegate = vitualTablesListener.elementAt(counter);
				try 
				{
					// This notice reaches listeners as a synchronization error, not through the
					// Wi-Fi-only callback used by didDetectOnlyWiFiFeed.
					realTimeFListenerDelegate.virtualTablesDidDetectedFeedSynchronizationError(le);
				} 
				catch(Exception ex) 
				{			
					Logger.log(1, this, ex.toString());
				}
			}
		}
		catch(Exception ex) 
		{			
			Logger.log(1, this, ex.toString());
		}
	}
	

	@Override
	public void downloadOnDemandSubscribedTableFeed(String feedId) throws LeapException {
		// Always asks for the "Table" feed type with the flag set to true. A LeapException reaches
		// the caller.
		FeedingModuleFactory.getInstance().getFeedService().downloadOnDemandFeed(feedId, true, "Table");
	}

	@Override
	public void downloadAllOnDemand() {
		try {
			// Unlike downloadOnDemandSubscribedTableFeed, failures here are only logged, so the
			// caller gets no signal.
			FeedingModuleFactory.getInstance().getFeedService().downloadAllOnDemand(true);
		} catch(Exception e) {
			Logger.log(1, this, e.toString());
		}
	}

	@Override
	public FeedVOList retrieveOnDemandSubscribedTableFeeds() throws LeapException{
		// Filters the full subscription list in order. For example, three subscribed feeds of
		// which only the second isOnDemand give a one-element list holding that feed. An empty
		// list gives an empty result.
		FeedVOList allTableSubscriptions = retrieveSubscribedTableFeeds();
		FeedVOList onDemandSubscribedFeeds = new FeedVOList();
		Iterator<FeedVO> allSubscribedFeedsIterator = allTableSubscriptions.iterator();
		while(allSubscribedFeedsIterator.hasNext()) {
			FeedVO aFeedVO = allSubscribedFeedsIterator.next();
			if(aFeedVO.isOnDemand()) {
				onDemandSubscribedFeeds.add(aFeedVO);
			}
		}
		return onDemandSubscribedFeeds;
	}

	@Override
	public FeedVOList retrieveSubscribedTableFeeds() throws LeapException{
		// Subscriptions are looked up by the module name string here, not by the numeric argument
		// the asynchronous variant uses.
		return FeedingModuleFactory.getInstance().getFeedService().retrieveSubscribedFeeds("VIRTUAL_TABLES_MODULE");
	}

	@Override
	public void didDownloadProgress(float downloadInPercentage,
			int timeRemaining, AssetContentVO assetContentVO, FeedVO feedVO) {
		
	}

	@Override
	public void notifyCancelDownload(AssetContentVO assetContentVO, FeedVO feedVO) {
		
	}

	@Override
	public boolean confirmConciliationDownload(AssetContentVO assetVO,
			FeedVO subscriptionVO) {
		// Always answers false, whatever asset or subscription is offered.
		return false;
	}

	@Override
	public void notifyCancelDownload(AssetInfoVO assetInfoVO,
			FeedVO subscriptionVO) {
		
	}
}
