/*
 * Connects the feeding module's feed service to lite content management, which mostly handles
 * "Document" feeds, in two directions. Requests go out: the methods that take a
 * LiteContentMServiceDelegate each start a new thread, call the feed service and report the result
 * or error through that delegate. The plain getters return the feed service's results directly on
 * the caller's thread. Events come in: the constructor registers the instance as a
 * FeedListenerDelegate, and most callbacks pass each event to every listener in
 * contentManagementListener. Each listener's exception is logged so the rest are still called.
 * Some callbacks pass on only "Document" feeds or entries, and some do nothing.
 */
package com.nordenia.leaplibrary.litecontent.impl;

import android.database.Cursor;

import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.delegates.FeedListenerDelegate;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVOList;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVOList;
import com.nordenia.leaplibrary.feeding.api.vo.AssetVOList;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.api.vo.RowActionVOList;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.feeding.impl.FeedingModuleFactory;
import com.nordenia.leaplibrary.feeding.impl.LocalizedStringFeeding;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedList;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.ServiceBase;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMService;
import com.nordenia.leaplibrary.litecontent.api.delegates.LiteContentMListenerDelegate;
import com.nordenia.leaplibrary.litecontent.api.delegates.LiteContentMServiceDelegate;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;
import com.nordenia.leaplibrary.log.Logger;

import java.util.Vector;

/**
 * Lite content management service. Forwards feed operations to the feed service and
 * relays the feed listener events to the registered lite content listeners.
 */
 class LiteContentMServiceImpl extends ServiceBase implements LiteContentMService,
		FeedListenerDelegate
{
	/**
	 * Listeners that receive the relayed feed events, kept in registration order;
	 * registerLiteContentMListener uses contains, so equal listeners are stored once. Vector's
	 * methods are each synchronized on the vector, so feed callbacks and client registration reach
	 * the same instance without extra locking per call.
	 */
	private Vector<LiteContentMListenerDelegate> contentManagementListener = new Vector<LiteContentMListenerDelegate>();

	/**
	 * Creates the service and registers it as listener of the feed service.
	 */
	public LiteContentMServiceImpl()
	{
		super(LocalizedStringFeeding.getInstance());
		// Field initializers run after super() and before this line, so contentManagementListener
		// already exists if the feed service calls back at once; until a listener registers, such
		// callbacks reach nobody.
		FeedingModuleFactory.getInstance().getFeedService().registerListener(this);
	}

	@Override
	public void retrieveAvailableAssetsFeeds(final LiteContentMServiceDelegate delegate)
	{
		// The work runs on a new thread, so the caller returns at once and the delegate is called
		// back on that thread, not on the caller's.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// The 0 argument is passed to the feed service unchanged here and in the other
					// asynchronous calls.
					FeedList feedList =
					FeedingModuleFactory.getInstance().getFeedService().retrieveAvailableFeeds(0);
					// The success callback has its own try so that an exception thrown by the
					// delegate is logged instead of reaching the outer catch and being reported
					// again as a failure.
					try
					{
						delegate.retrieveAvailableAssetsFeedsSuccessful(feedList.toVO());
					} catch(Exception e)
					{
						// Inside the anonymous Thread, this refers to the thread object, so the
						// log names the thread rather than the service.
						Logger.log(1, this, e.toString());
					}
				} catch(LeapException e)
				{
					// Only LeapException becomes a failure callback; any other exception from the
					// feed service ends the thread without calling the delegate.
					LeapError error = new LeapError(e);
					try
					{
						delegate.retrieveAvailableAssetsFeedsFailed(error);
					} catch(Exception el)
					{
						Logger.log(1, this, el.toString());
					}
				}
			}
		}.start();
	}

	@Override
	public void subscribeToAssetsFeed(final String feedId, final boolean isManaged,
									  final LiteContentMServiceDelegate delegate)
	{
		// isManaged is passed straight through to the feed service; the two-argument overload
		// below makes the same call with it fixed to true.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					FeedVO feedVO =
					FeedingModuleFactory.getInstance().getFeedService().subscribeToFeed(feedId,
																					isManaged,
																					0);
					try
					{
						delegate.subscribeToAssetsFeedSuccessful(feedVO);
					} catch(Exception e)
					{
						Logger.log(1, this, e.toString());
					}
				} catch(LeapException e)
				{
					LeapError error = new LeapError(e);
					try
					{
						delegate.subscribeToAssetsFeedFailed(error);
					} catch(Exception el)
					{
						Logger.log(1, this, el.toString());
					}
				}
			}
		}.start();
	}

	@Override
	public void subscribeToAssetsFeed(final String feedId, final LiteContentMServiceDelegate delegate)
	{
		// Same flow and callbacks as the overload above, with isManaged always true.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					FeedVO feedVO =
					FeedingModuleFactory.getInstance().getFeedService().subscribeToFeed(feedId,
																					true,
																					0);
					try
					{
						delegate.subscribeToAssetsFeedSuccessful(feedVO);
					} catch(Exception e)
					{
						Logger.log(1, this, e.toString());
					}
				} catch(LeapException e)
				{
					LeapError error = new LeapError(e);
					try
					{
						delegate.subscribeToAssetsFeedFailed(error);
					} catch(Exception el)
					{
						Logger.log(1, this, el.toString());
					}
				}
			}
		}.start();
	}

	@Override
	public void cancelAssetsFeedSubscription(final String feedId, 
											 final LiteContentMServiceDelegate delegate)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// The feed service returns nothing here, so the success callback carries no
					// data.
					FeedingModuleFactory.getInstance().getFeedService().cancelSubscription(feedId,0);
					try
					{
						delegate.cancelAssetsFeedSubscriptionSuccessful();
					} catch(Exception e)
					{
						Logger.log(1, this, e.toString());
					}
				} catch(LeapException e)
				{
					LeapError error = new LeapError(e);
					try
					{
						delegate.cancelAssetsFeedSubscriptionFailed(error);
					} catch(Exception el)
					{
						Logger.log(1, this, el.toString());
					}
				}

			}
		}.start();
	}

	/**
	 * Retrieves all the feeds which were previously subscribed.
	 * 
	 * @param delegate notified with the subscribed feeds list, or with the error on failure
	 */
	@Override
	public void retrieveSubscribedAssetsFeeds(final LiteContentMServiceDelegate delegate)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// Same flow as retrieveAvailableAssetsFeeds, reading the subscribed feeds
					// instead; the FeedList is turned into value objects before the delegate sees
					// it.
					FeedList feedList =
					FeedingModuleFactory.getInstance().getFeedService().retrieveSubscribedFeeds(0);
					try
					{
						delegate.retrieveSubscribedAssetsFeedsSuccessful(feedList.toVO());
					} catch(Exception e)
					{
						Logger.log(1, this, e.toString());
					}
				} catch(LeapException e)
				{
					LeapError error = new LeapError(e);
					try
					{
						delegate.retrieveSubscribedAssetsFeedsFailed(error);
					} catch(Exception el)
					{
						Logger.log(1, this, el.toString());
					}
				}
			}
		}.start();
	}

	@Override
	public void retrieveOnDemandSubscribedAssetsFeeds(final LiteContentMServiceDelegate delegate)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// Both lists come from the synchronous methods of this class, so a
					// LeapException from either goes to the failure callback and no partial list
					// is delivered.
					FeedVOList onDemandFeedList = retrieveOnDemandSubscribedAssetsFeeds();
					FeedVOList subsFeedList = retrieveSubscribedAssetsFeeds();
					// Subscribed feeds with pending on demand assets are added too
					for(FeedVO feedVO : subsFeedList)
					{
						// Example: the on-demand list holds A, the subscribed feeds are A, B and
						// C, B has two pending assets and C none. A is not added again, B is
						// appended and C is left out, giving A, B.
						int pendingAssets =
						FeedingModuleFactory.getInstance().getFeedService()
								.getPendingOnDemandDownloads(feedVO.getIdFeed()).length;	
						if(pendingAssets > 0)
						{
							boolean added = false;
							// A linear scan by feed id keeps a feed already in the on-demand list
							// from being added twice; the scan does not stop at the first match.
							for(FeedVO feedODVO :onDemandFeedList)
							{
								if(feedODVO.getIdFeed().equals(feedVO.getIdFeed())) added = true;
							}
							if(!added)
							{
								onDemandFeedList.add(feedVO);	
							}
							
						}	
					}
					
					try
					{
						// The merged list goes to the same success and failure callbacks that
						// retrieveSubscribedAssetsFeeds uses, so the delegate cannot tell the two
						// requests apart by callback.
						delegate.retrieveSubscribedAssetsFeedsSuccessful(onDemandFeedList);
					} catch(Exception e)
					{
						Logger.log(1, this, e.toString());
					}
				} catch(LeapException e)
				{
					LeapError error = new LeapError(e);
					try
					{
						delegate.retrieveSubscribedAssetsFeedsFailed(error);
					} catch(Exception el)
					{
						Logger.log(1, this, el.toString());
					}
				}
			}
		}.start();
	}

	@Override
	public FeedVOList retrieveSubscribedAssetsFeeds() throws LeapException
	{
		 // Blocks on the feed service and passes its LeapException to the caller; the string
		 // argument is forwarded unchanged.
		 return FeedingModuleFactory.getInstance().getFeedService().retrieveSubscribedFeeds("LITE_CONTENT_MANAGEMENT");
	}

	@Override
	public AssetContentVOList getAssetsList(String managedFeedId)
	throws LeapException
	{
		// This getter and the ones below call the feed service on the calling thread, with no
		// conversion or caching here.
		return FeedingModuleFactory.getInstance().getFeedService().getAssets(managedFeedId);
	}

	@Override
	public AssetInfoVOList getAssetsInfo(String managedFeedId)
	throws LeapException
	{
		return FeedingModuleFactory.getInstance().getFeedService().getAssetsInfo(managedFeedId);
	}

	@Override
	public AssetInfoVOList getUnobservedAssetsInfo(String managedFeedId)
	throws LeapException
	{
		return null;
	}

	@Override
	public AssetVOList getUnobservedAssets(String managedFeedId)
	throws LeapException
	{
		return FeedingModuleFactory.getInstance().getFeedService().
											getUnobservedAssents(managedFeedId);
	}

	@Override
	public AssetContentVOList getUnobservedAssetsList(String managedFeedId)
	throws LeapException
	{
		return FeedingModuleFactory.getInstance().getFeedService().
														 getUnobservedAssetsInfo(managedFeedId);
	}

	@Override
	public AssetContentVO getAsset(String managedFeedId, String assetId)
	throws LeapException
	{
		return FeedingModuleFactory.getInstance().getFeedService().getAsset(managedFeedId, assetId);
	}

	@Override
	public void pauseDownloads()
	{
		// Fire-and-forget: the caller receives no result, and a DataAccessException is only
		// logged. resumeDownloads and resetIgnoredDownloads below follow the same pattern.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					FeedServiceSync.getInstance().pauseDownloads();
				} catch(DataAccessException e)
				{
					Logger.log(1, this, e.toString());
				}
			}
		}.start();
	}

	@Override
	public void resumeDownloads()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					FeedServiceSync.getInstance().resumeDownloads();
				} catch(DataAccessException e)
				{
					Logger.log(1, this, e.toString());
				}
			}
		}.start();
	}

	@Override
	public void resetIgnoredDownloads()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					FeedServiceSync.getInstance().resetIgnoredDownloads();
				} catch(DataAccessException e)
				{
					Logger.log(1, this, e.toString());
				}
			}
		}.start();
	}

	/**
	 * Only the library-wide flag is set here; no feed service call is made, and nothing in this
	 * body throws.
	 */
	@Override
	public void reconcileSubscribedFeeds() throws LeapException
	{
		// Switches the library into conciliation mode
		MobileLibraryFactory.getInstance().setInConciliationMode(true);		
	}

	@Override
	public void didReceiveUnanagedChange(FeedEntryVO feedEntryVO, FeedVO feedVO)
	{
		// Entries whose feed type is not "Document" are dropped before any listener is called.
		if(feedEntryVO.getFeedType().equals("Document"))
		{
			final int notifyVectorSize = this.contentManagementListener.size();
			for(int i = 0; i < notifyVectorSize; i++)
			{
				LiteContentMListenerDelegate delegate = this.contentManagementListener.get(i);
				try
				{
					// A new value object is built for each listener, so changes one listener makes
					// cannot reach the next; a conversion failure is logged and only skips that
					// listener.
					FeedEntryLiteContentMVO feedEntryLiteContentMVO = new FeedEntryLiteContentMVO();
					feedEntryLiteContentMVO.fromFeedEntryVO(feedEntryVO);
					feedEntryLiteContentMVO.setFeedVO(feedVO);
					delegate.liteContentMDidReceiveUnmanagedChange(feedEntryLiteContentMVO, feedVO);
				} catch(Exception e)
				{
					Logger.log(1, this, e.toString());
				}
			}
		}
	}

	@Override
	public void didReceiveManagedChange(FeedVO feedVO)
	{
		try
		{
			// A null feedVO or a type other than "Document" is ignored; a null type makes equals
			// throw, and the outer catch logs it.
			if(feedVO != null && feedVO.getType().equals("Document"))
			{
				// The count is read once before the loop. A listener added during dispatch is not
				// called this round. If one is removed, get runs past the end and throws, and the
				// outer catch logs it and ends the round. The other relays below behave the same
				// way.
				final int notifyVectorSize = this.contentManagementListener.size();

				for(int i = 0; i < notifyVectorSize; i++)
				{
					LiteContentMListenerDelegate delegate =
					this.contentManagementListener.get(i);
					try
					{
						delegate.liteContentMDidReceiveManagedChange(feedVO);
					} catch(Exception el)
					{
						Logger.log(1, this, el.toString());
					}
				}

			}

		} catch(Exception e)
		{
			Logger.log(1, this, e.toString());
		}
	}

	@Override
	public void registerLiteContentMListener(LiteContentMListenerDelegate delegate)
	{
		// Registering the same listener twice has no effect, so it is called once per event.
		if(!this.contentManagementListener.contains(delegate)) this.contentManagementListener
		.add(delegate);

	}

	@Override
	public void removeLiteContentMListener(LiteContentMListenerDelegate delegate)
	{
		if(this.contentManagementListener.contains(delegate)) this.contentManagementListener
		.remove(delegate);

	}

	/**
	 * The deprecated token-based calls through liteContentMDidDownloadEndWithToken exist only to
	 * satisfy the interfaces and do nothing; no delegate or listener is called.
	 */
	@Override
	@Deprecated
	public void startDownloadAllWithToken(LiteContentMListenerDelegate delegate)
	{	
	}
	
	@Override
	@Deprecated
	public void startDownloadWithToken(String assetId, LiteContentMListenerDelegate delegate)
	{
	}

	@Override
	@Deprecated
	public void stopDownloadWithToken(String cancelDownloadToken, LiteContentMListenerDelegate delegate)
	{
	}

	@Override
	@Deprecated
	public void cancelDownloadWithToken(String cancelDownloadToken, LiteContentMListenerDelegate delegate)
	{
	}

	@Override
	@Deprecated
	public void stopAllDownloads(LiteContentMListenerDelegate delegate)
	{
	}

	@Deprecated
	@Override
	public void didDownloadProgress(double progress, String token)
	{
	}

	@Deprecated
	@Override
	public void liteContentMDidDownloadEndWithToken(String token, String filePath)
	{
	}

	/**
	 * Progress is relayed for every feed type; this method has no "Document" filter.
	 */
	@Override
	public void didDownloadProgress(float progress, int speed,
			AssetContentVO assetContentVO, FeedVO feedVO)
	{		
		try
		{
			final int notifyVectorSize = this.contentManagementListener.size();

			for(int i = 0; i < notifyVectorSize; i++)
			{
				LiteContentMListenerDelegate delegate =
				this.contentManagementListener.elementAt(i);

				try
				{
					delegate.liteContentMDidReceiveDownloadProgress(progress, speed, assetContentVO, feedVO);
				} catch(Exception e)
				{
					Logger.log(1, this, e.toString());
				}
			}
		} catch(Exception e)
		{
			Logger.log(1, this, e.toString());
		}
		
	}

	@Override
	public void didReceiveOnDemandContent(FeedVO feedVO)
	{
		try
		{
			if(feedVO != null && feedVO.getType().equals("Document"))
			{
				final int notifyVectorSize = this.contentManagementListener.size();

				for(int i = 0; i < notifyVectorSize; i++)
				{
					LiteContentMListenerDelegate delegate =
					this.contentManagementListener.elementAt(i);

					try
					{
						delegate.liteContentMDidReceiveOnDemandContent(feedVO);
					} catch(Exception e)
					{
						Logger.log(1, this, e.toString());
					}
				}
			}
		} 
		catch(Exception e)
		{
			Logger.log(1, this, e.toString());
		}
	}
	
	/**
	 * Row action changes are not passed on to lite content listeners.
	 */
	@Override
	public void didReceiveRowActionChange(RowActionVOList rowActionsVOList) 
	{
	}
	
	/**
	 * Only signals that a change happened; the overload below also carries the feed, subscriber
	 * and clearance levels.
	 */
	@Override
	public void notifyDetectedClearanceChanges()
	{
		try
		{
			final int notifyVectorSize = this.contentManagementListener.size();

			for(int i = 0; i < notifyVectorSize; i++)
			{
				LiteContentMListenerDelegate delegate =
				this.contentManagementListener.elementAt(i);

				try
				{
					delegate.liteContentMDidDetectClearanceChanges();
				} catch(Exception e)
				{
					Logger.log(1, this, e.toString());
				}
			}
		} catch(Exception e)
		{
			Logger.log(1, this, e.toString());
		}
	}

	@Override
	public void notifyDetectedClearanceChanges(String feedId, String subscriberId,
											   ClearanceLevelVOList clearanceLevelsVOList)
	{
		try
		{
			final int notifyVectorSize = this.contentManagementListener.size();

			for(int i = 0; i < notifyVectorSize; i++)
			{
				LiteContentMListenerDelegate delegate =
				this.contentManagementListener.elementAt(i);

				try
				{
					delegate.liteContentMDidDetectClearanceChanges(feedId,
																   subscriberId,
																   clearanceLevelsVOList);
				} catch(Exception e)
				{
					Logger.log(1, this, e.toString());
				}
			}
		} catch(Exception e)
		{
			Logger.log(1, this, e.toString());
		}
	}

	/**
	 * The two overloads differ only in the asset value type, each forwarded to the listener method
	 * that takes the same type.
	 */
	@Override
	public void notifyCancelDownload(AssetInfoVO assetInfoVO, FeedVO feedVO)
	{
		try
		{
			final int notifyVectorSize = this.contentManagementListener.size();

			for(int i = 0; i < notifyVectorSize; i++)
			{
				LiteContentMListenerDelegate delegate =
				this.contentManagementListener.elementAt(i);

				try
				{
					delegate.liteContentMDidCancelDownload(assetInfoVO, feedVO);
				} catch(Exception e)
				{
					Logger.log(1, this, e.toString());
				}
			}
		} catch(Exception e)
		{
			Logger.log(1, this, e.toString());
		}
	}
	
	@Override
	public void notifyCancelDownload(AssetContentVO assetContentVO, FeedVO feedVO)
	{
		try
		{
			final int notifyVectorSize = this.contentManagementListener.size();

			for(int i = 0; i < notifyVectorSize; i++)
			{
				LiteContentMListenerDelegate delegate =
				this.contentManagementListener.elementAt(i);

				try
				{
					delegate.liteContentMDidCancelDownload(assetContentVO, feedVO);
				} catch(Exception e)
				{
					Logger.log(1, this, e.toString());
				}
			}
		} catch(Exception e)
		{
			Logger.log(1, this, e.toString());
		}
	}

	@Override
	public void didReceiveChange(FeedEntryVO feedEntryVO, FeedVO feedVO)
	{
		// A null entry is dropped before any listener is called; every listener gets its own
		// converted copy, as in didReceiveUnanagedChange, but there is no "Document" filter here.
		if(feedEntryVO != null)
		{
			try
			{
				final int notifyVectorSize = this.contentManagementListener.size();

				for(int i = 0; i < notifyVectorSize; i++)
				{
					LiteContentMListenerDelegate delegate =
					this.contentManagementListener.get(i);
					
					try
					{
						FeedEntryLiteContentMVO feedEntryLiteContentMVO = new FeedEntryLiteContentMVO();
						feedEntryLiteContentMVO.fromFeedEntryVO(feedEntryVO);
						feedEntryLiteContentMVO.setFeedVO(feedVO);
						delegate.liteContentMDidReceiveChange(feedEntryLiteContentMVO);

					} catch(Exception e)
					{
						Logger.log(1, this, e.toString());
					}
				}
			} catch(Exception e)
			{
				Logger.log(1, this, e.toString());
			}
		}
	}
	
	/**
	 * Not passed on to listeners.
	 */
	@Override
	public void notifyVTClean(final String feedId) 
	{
	}
	
	/**
	 * Both counts are forwarded unchanged; the listener method keeps the same name as this
	 * callback.
	 */
	@Override
	public void notifyDownloadSize(final int remaining, final int downloadSize)
	{
		try
		{
			final int notifyVectorSize = this.contentManagementListener.size();

			for(int i = 0; i < notifyVectorSize; i++)
			{
				LiteContentMListenerDelegate delegate =
				this.contentManagementListener.elementAt(i);

				try
				{
					delegate.notifyDownloadSize(remaining, downloadSize);
				} catch(Exception e)
				{
					Logger.log(1, this, e.toString());
				}
			}
		} catch(Exception e)
		{
			Logger.log(1, this, e.toString());
		}
	}
	
	@Override
	public void notifyConciliationDetected(FeedEntryVO feedEntryVO, FeedVO feedVO) 
	{
		// Same per-listener conversion as didReceiveChange, delivered through the listener's
		// conciliation method instead.
		if(feedEntryVO != null)
		{
			try
			{
				final int notifyVectorSize = this.contentManagementListener.size();

				for(int i = 0; i < notifyVectorSize; i++)
				{
					LiteContentMListenerDelegate delegate =
					this.contentManagementListener.get(i);
					try
					{
						FeedEntryLiteContentMVO feedEntryLiteContentMVO = new FeedEntryLiteContentMVO();
						feedEntryLiteContentMVO.fromFeedEntryVO(feedEntryVO);
						feedEntryLiteContentMVO.setFeedVO(feedVO);
						delegate.notifyConciliationDetected(feedEntryLiteContentMVO);

					} catch(Exception e)
					{
						Logger.log(1, this, e.toString());
					}
				}
			} catch(Exception e)
			{
				Logger.log(1, this, e.toString());
			}
		}
	}
	
	@Override
	public void notifyDownloaError(LeapException leapException, 
								   FeedEntryVO feedEntryVO, FeedVO feedVO)
	{
		try
		{
			final int notifyVectorSize = this.contentManagementListener.size();

			for(int i = 0; i < notifyVectorSize; i++)
			{
				LiteContentMListenerDelegate delegate =
				this.contentManagementListener.elementAt(i);

				try
				{
					// The asset content is read from the entry inside each listener's try, so a
					// null feedEntryVO makes every listener's call fail and be logged rather than
					// reaching the feed service.
					delegate.liteContentMDidDetectDownloadError(leapException,
																feedEntryVO.getAssetContent(),
																feedVO);
				} catch(Exception e)
				{
					Logger.log(1, this, e.toString());
				}
			}
		} catch(Exception e)
		{
			Logger.log(1, this, e.toString());
		}
	}
	
	@Override
	public boolean confirmConciliationDownload(AssetContentVO assetVO, FeedVO feedVO)
	{
		boolean result = true;
		try
		{
			final int notifyVectorSize = this.contentManagementListener.size();

			for(int i = 0; i < notifyVectorSize; i++)
			{
				LiteContentMListenerDelegate delegate =
				this.contentManagementListener.elementAt(i);
				// A listener is only asked while the result is already negative
				if(!result)
				{
					try
					{
						if(!delegate.confirmConciliationDownload(assetVO, feedVO))
						{
							result = false;
							continue;
						}
					} catch(Exception e)
					{
						Logger.log(1, this, e.toString());
						continue;
					}
				}
				result = true;
			}
		} 
		catch(Exception e)
		{
			Logger.log(1, this, e.toString());
		}
		return result;
	}
	
	@Override
	public void notifyFeedingSynchronizationStarted(int feedsNumber, int totalNumberOfFeedsToReconcile)
	{
		try
		{
			final int notifyVectorSize = this.contentManagementListener.size();

			for(int i = 0; i < notifyVectorSize; i++)
			{
				LiteContentMListenerDelegate delegate =
				this.contentManagementListener.elementAt(i);

				try
				{
					// Both counts are relayed unchanged; this class does not check or combine
					// them.
					delegate.liteContentMDidFeedingSynchronizationStart(feedsNumber, totalNumberOfFeedsToReconcile);
				} catch(Exception e)
				{
					Logger.log(1, this, e.toString());
				}
			}
		} catch(Exception e)
		{
			Logger.log(1, this, e.toString());
		}
	}
	
	@Override
	public void notifyFeedingFeedSyncStarted(String idFeed, boolean isReconcile)
	{
		try
		{
			final int notifyVectorSize = this.contentManagementListener.size();

			for(int i = 0; i < notifyVectorSize; i++)
			{
				LiteContentMListenerDelegate delegate =
				this.contentManagementListener.elementAt(i);

				try
				{
					delegate.liteContentMDidFeedingFeedSyncStart(idFeed, isReconcile);
				} catch(Exception e)
				{
					Logger.log(1, this, e.toString());
				}
			}
		} catch(Exception e)
		{
			Logger.log(1, this, e.toString());
		}
	}
	
	@Override
	public void notifyFeedingFeedSyncFinished(String idFeed, boolean isReconcile, LeapException error)
	{
		try
		{
			final int notifyVectorSize = this.contentManagementListener.size();

			for(int i = 0; i < notifyVectorSize; i++)
			{
				LiteContentMListenerDelegate delegate =
				this.contentManagementListener.elementAt(i);

				try
				{
					// The idFeed, isReconcile and error arguments are passed through exactly as
					// the feed service gave them.
					delegate.liteContentMDidFeedingFeedSyncFinish(idFeed, isReconcile, error);
				} catch(Exception e)
				{
					Logger.log(1, this, e.toString());
				}
			}
		} catch(Exception e)
		{
			Logger.log(1, this, e.toString());
		}
	}
	
	@Override
	public void notifyFeedingFeedsAvailableForSync(int totalNumberOfFeedToSync)
	{
		try
		{
			final int notifyVectorSize = this.contentManagementListener.size();

			for(int i = 0; i < notifyVectorSize; i++)
			{
				LiteContentMListenerDelegate delegate =
				this.contentManagementListener.elementAt(i);
				try
				{
					// This and the following synchronization notifications forward their arguments
					// to every listener with no filtering.
					delegate.liteContentMFeedingFeedsAvailableForSync(totalNumberOfFeedToSync);
				} catch(Exception e)
				{
					Logger.log(1, this, e.toString());
				}
			}
		} catch(Exception e)
		{
			Logger.log(1, this, e.toString());
		}
	}
	
	@Override
	public void notifyFeedingSynchronizationFinish()
	{
		try
		{
			final int notifyVectorSize = this.contentManagementListener.size();

			for(int i = 0; i < notifyVectorSize; i++)
			{
				LiteContentMListenerDelegate delegate =
				this.contentManagementListener.elementAt(i);

				try
				{
					delegate.liteContentMDidFeedingSynchronizationFinish();
				} catch(Exception e)
				{
					Logger.log(1, this, e.toString());
				}
			}
		} catch(Exception e)
		{
			Logger.log(1, this, e.toString());
		}
	}
	
	@Override
	public void notifyReconcileFinished()
	{
		try
		{
			final int notifyVectorSize = this.contentManagementListener.size();

			for(int i = 0; i < notifyVectorSize; i++)
			{
				// get and elementAt act the same on a Vector, so these relays match the ones that
				// use elementAt.
				LiteContentMListenerDelegate delegate =
				this.contentManagementListener.get(i);

				try
				{
					delegate.notifyReconcileFinished();
				} catch(Exception e)
				{
					Logger.log(1, this, e.toString());
				}
			}
		} catch(Exception e)
		{
			Logger.log(1, this, e.toString());
		}
	}
	
	@Override
	public void notifyReconcileStarted()
	{
		try
		{
			final int notifyVectorSize = this.contentManagementListener.size();

			for(int i = 0; i < notifyVectorSize; i++)
			{
				LiteContentMListenerDelegate delegate =
				this.contentManagementListener.get(i);

				try
				{
					delegate.notifyReconcileStarted();
				} 
				catch(Exception e)
				{
					Logger.log(1, this, e.toString());
				}
			}
		} catch(Exception e)
		{
			Logger.log(1, this, e.toString());
		}
	}

	@Override
	public void feedingSynchronizationFinishedWithPendingNotification(int totalNumberOfPendingFeeds)
	{
		try
		{
			final int notifyVectorSize = this.contentManagementListener.size();

			for(int i = 0; i < notifyVectorSize; i++)
			{
				LiteContentMListenerDelegate delegate =
				this.contentManagementListener.elementAt(i);
				try
				{
					delegate.feedingSynchronizationFinishedWithPendingNotification(totalNumberOfPendingFeeds);
				} 
				catch(Exception e)
				{
					Logger.log(1, this, e.toString());
				}
			}
		} 
		catch(Exception e)
		{
			Logger.log(1, this, e.toString());
		}
		
	}
	
	public Cursor queryAssets(String idFeed, String assetIdCol, String condition, String orderBy) throws LeapException
	{
		return FeedingModuleFactory.getInstance().getFeedService().queryAssets(idFeed,assetIdCol,condition,orderBy);
	}
	
	@Override
	public void notifyReceiveFeedUpdate(StatusFeed currentFeed)
	{
		try
		{
			final int notifyVectorSize = this.contentManagementListener.size();

			for(int i = 0; i < notifyVectorSize; i++)
			{
				LiteContentMListenerDelegate delegate =
				this.contentManagementListener.elementAt(i);
				try
				{
					// The StatusFeed entity is forwarded as is, without conversion to a value
					// object.
					delegate.notifyReceiveFeedUpdate(currentFeed);
				} 
				catch(Exception e)
				{
					Logger.log(1, this, e.toString());
				}
			}
		} 
		catch(Exception e)
		{
			Logger.log(1, this, e.toString());
		}
	}
	
	@Override
	public String[] getPendingOnDemandDownloads()
	{
		// Stays null if the feed service throws, so callers must check for null rather than expect
		// an empty array; only the error's description is logged.
		String[] pendingAssetsId = null;
		try
		{
			pendingAssetsId = FeedingModuleFactory.getInstance().getFeedService().getPendingOnDemandDownloads();
		} catch(LeapException e)
		{
			Logger.log(1, this, new LeapError(e).description);
		}

		return pendingAssetsId;
	}

	@Override
	public String[] pendingOnDemandAssetsId(String feedId)
	{
		// Same contract as getPendingOnDemandDownloads, limited to one feed: null when the lookup
		// fails.
		String[] pendingAssetsId = null;
		try
		{
			pendingAssetsId = FeedingModuleFactory.getInstance().getFeedService().getPendingOnDemandDownloads(feedId);
		} 
		catch(LeapException e)
		{
			Logger.log(1, this, new LeapError(e).description);
		}
		
		return pendingAssetsId;
	}

	@Override
	public FeedVOList retrieveOnDemandSubscribedAssetsFeeds() throws LeapException
	{
		// Keeps the subscribed feeds flagged on demand, in the feed service's order; an empty
		// subscription list gives an empty list, not null.
		FeedVOList subscribedOnDemandFeeds = new FeedVOList();
		FeedVOList totalSubscribedFeeds = FeedingModuleFactory.getInstance().getFeedService().
												retrieveSubscribedFeeds("LITE_CONTENT_MANAGEMENT");
		for(FeedVO feedVO : totalSubscribedFeeds)
		{
			if(feedVO.isOnDemand())
			{
				subscribedOnDemandFeeds.add(feedVO);
			}
		}
		
		return subscribedOnDemandFeeds;
	}
	
	@Override
	public void downloadOnDemandSubscribedAssetFeed(final String idFeed) throws LeapException
	{
		// Requests the whole on-demand feed on the calling thread, always with the "Document" type
		// and the flag set to true.
		FeedingModuleFactory.getInstance().getFeedService().downloadOnDemandFeed(idFeed, true, "Document");
	}
	
	@Override
	public void downloadPendingOnDemandAssets(String idFeed, String[] pendingAssetIdsToDownload) throws LeapException
	{
		// Only the given asset ids of the feed are requested, with the same fixed type and flag as
		// downloadOnDemandSubscribedAssetFeed.
		FeedingModuleFactory.getInstance().getFeedService().downloadOnDemandAsset
				(idFeed, pendingAssetIdsToDownload, true, "Document"); 
	}

	@Override
	public void acceptAutomaticallyOnDemandAssets() throws LeapException
	{
		// Always passes true; no method in this class passes false.
		FeedingModuleFactory.getInstance().getFeedService().downloadAllOnDemand(true);
	}
	
	@Override
	public boolean onDemandAssetsAceptedAutomatically() throws LeapException
	{
		return FeedingModuleFactory.getInstance().getFeedService().onDemandAssetsAceptedAutomatically();
	}

	/**
	 * Snapshots are not passed on to listeners.
	 */
	@Override
	public void didReceiveSnapshot(FeedVO feedVO) 
	{
	}

	/**
	 * This event is dropped, while didDetectOnlyWiFiContent and didDetectOnlyWiFiFeed below are
	 * relayed.
	 */
	@Override
	public void didReceiveOnlyWifiFeed(LeapException errorMessage)
	{
	}

	@Override
	public void didDetectOnlyWiFiContent(LeapException errorMessage)
	{
		try
		{
			final int notifyVectorSize = this.contentManagementListener.size();
			for(int i = 0; i < notifyVectorSize; i++)
			{
				LiteContentMListenerDelegate delegate =
				this.contentManagementListener.elementAt(i);
				try
				{
					// The LeapException goes to listeners as is; no LeapError is built, unlike in
					// the asynchronous failure paths.
					delegate.liteContentMDidDetectOnlyWiFiContent(errorMessage);
				} catch(Exception e)
				{
					Logger.log(1, this, e.toString());
				}
			}
		} catch(Exception e)
		{
			Logger.log(1, this, e.toString());
		}
	}

	@Override
	public void didDetectOnlyWiFiFeed(LeapException errorMessage)
	{
		try
		{
			final int notifyVectorSize = this.contentManagementListener.size();
			for(int i = 0; i < notifyVectorSize; i++)
			{
				LiteContentMListenerDelegate delegate =
				this.contentManagementListener.elementAt(i);
				try
				{
					delegate.liteContentMDidDetectOnlyWiFiFeed(errorMessage);
				} catch(Exception e)
				{
					Logger.log(1, this, e.toString());
				}
			}
		} catch(Exception e)
		{
			Logger.log(1, this, e.toString());
		}
	}

}
