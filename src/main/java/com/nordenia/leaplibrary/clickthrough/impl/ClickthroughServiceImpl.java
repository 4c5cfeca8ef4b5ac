package com.nordenia.leaplibrary.clickthrough.impl;

import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.clickthrough.api.ClickthroughService;
import com.nordenia.leaplibrary.clickthrough.api.vo.UseReportVO;
import com.nordenia.leaplibrary.clickthrough.impl.communication.CommunicationClickthroughHubSync;
import com.nordenia.leaplibrary.clickthrough.impl.dao.UseReportDAO;
import com.nordenia.leaplibrary.clickthrough.impl.dao.UseReportDAOImpl;
import com.nordenia.leaplibrary.clickthrough.impl.entities.UseReport;
import com.nordenia.leaplibrary.clickthrough.impl.entities.UseReportList;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.AccountHandlingServiceImpl;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.ServiceBase;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.log.Logger;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The counters, the sending flag and the last id are static, so all instances share one queue
 * state.
 */
public class ClickthroughServiceImpl
		extends ServiceBase
				implements ClickthroughService {
	public static final int ACTUAL_ACCOUNT = 0;
	public static final int ALL_ACOUNTS = 1;
	public static final int MAX_USE_REPORTS_BATCH_SIZE = 4;
	private static int actualUseReportsBatchSize;
	private static int actualUseReportsQueueSize;
	public static boolean isSending;
	private static long lastUseReportId;
	private int maxUseReportsQueueSize = 20;

	/**
	 * Builds a new instance on every call. The constructor resets the shared static counters and
	 * isSending to their initial values.
	 */
	public static ClickthroughServiceImpl getInstance() {
		return new ClickthroughServiceImpl();
	}

	/*
	 * Private constructor to avoid any instantiation apart from those
	 * that we build here
	 */
	private ClickthroughServiceImpl() {
		super(LocalizedStringClickthrough.getInstance());
		maxUseReportsQueueSize = ClickthroughModuleFactory.getInstance().getMaxUseReportsQueueSize();
		actualUseReportsBatchSize = 0;
		actualUseReportsQueueSize = 0;
		isSending = false;
	}

	@Override
	public void registerUseReport(UseReportVO useReportVO)
			throws LeapException {
		Logger.log(0, this, "postUseReport(useReportVO:\"" + useReportVO + "\")");
		try {
			ProfileServiceImpl profileService = new ProfileServiceImpl();

			// Checks run in order: not logged in 700, null report 706, empty action 707, no
			// current account 701, account not subscribed or inactive 702.
			if (!profileService.isLogged()) {
				throw processException(700);
			} else if (useReportVO == null) {
				throw processException(706);
			} else if ((useReportVO.action == null) || (useReportVO.action.length() == 0)) {
				throw processException(707);
			} else {
				// get account code and check subscribed account and license
				AccountHandlingServiceImpl accountHandlingService = new AccountHandlingServiceImpl();
				String accountCode = accountHandlingService.getCurrentAccount();

				if ((accountCode == null) || (accountCode.length() == 0)) {
					throw processException(701);
				} else {
					// check subscribed accounts
					Profile profileVO = profileService.getCurrentProfile();
					SubscribedAccountVO subscribedAccountVO	= null;
					int size = profileVO.subscribedAccounts.size();

					for (int i = 0; i < size; i++) {
						SubscribedAccountVO currentSubscribedAccount = profileVO.subscribedAccounts.get(i);
						if (currentSubscribedAccount.getAccountCode().equals(accountCode)) {
							subscribedAccountVO = currentSubscribedAccount;
							break;
						}
					}

					if ((subscribedAccountVO == null) || (!subscribedAccountVO.isActive())) {
						throw processException(702);
					} else {
						String susbcriberId = profileService.getCurrentSubscriber();
						UseReportDAO useReportDAO = new UseReportDAOImpl();
						UseReport useReport = new UseReport();
						useReport.fromVO(useReportVO);
						// the id keys the queued report: two reports of the same millisecond (one tap) must not share it
						useReport.id = Long.valueOf(lastUseReportId = Math.max(lastUseReportId + 1, new Date().getTime()));
						useReport.accountCode = accountCode;
						useReport.susbcriberId = susbcriberId;

						// -1 disables the limit. When the queue is full the report is dropped, and
						// a send starts only if the batch counter is above zero.
						if ((actualUseReportsQueueSize < maxUseReportsQueueSize)
								|| (maxUseReportsQueueSize == -1)) {
							useReportDAO.saveUseReport(useReport);
							actualUseReportsQueueSize = actualUseReportsQueueSize + 1;
							actualUseReportsBatchSize = actualUseReportsBatchSize + 1;
							// With a batch size of 4, the fourth report saved since the last
							// recount starts a send.
							if (actualUseReportsBatchSize >= MAX_USE_REPORTS_BATCH_SIZE) {
								sendUseReport(ALL_ACOUNTS);
							}
						} else if (actualUseReportsBatchSize > 0) {
							sendUseReport(ALL_ACOUNTS);
						}
					}
				}
			}
		} catch (LeapException leapException) {
			// LeapExceptions pass through unchanged. Any other failure is wrapped as code 0 with
			// the cause attached.
			Logger.log(1, this, leapException.toString());
			throw processException(leapException);
		} catch (Exception exception) {
			LeapException leapException = processException(0);
			leapException.exception = exception;
			Logger.log(1, this, leapException.toString());
			throw processException(leapException);
		}
	}

	/*
	 * This method gets the counters as they were at the startup moment. There can be new records being inserted in the DB in the meantime,
	 * this is why we do not actually get the exact number. But in any case, the next date access will modify the counter accordingly.
	 */
	public void initializeRecordsCounter() {
		Logger.log(0, this, "initializeRecordsCounter()");
		UseReportDAO useReportDAO = new UseReportDAOImpl();
		try {
			actualUseReportsQueueSize = useReportDAO.getUseReportFullSize();
			// Reports already queued count toward the batch: with 3 queued, the next registration
			// starts a send.
			actualUseReportsBatchSize = actualUseReportsQueueSize;
		} catch (Exception e) {
			Logger.log(1, this, e.toString());
			// On a database failure the queue counts as full, so new reports are dropped until a
			// recount succeeds.
			actualUseReportsBatchSize = 0;
			actualUseReportsQueueSize = maxUseReportsQueueSize;
		}
	}

	/**
	 * Posts the queued use reports to the server in batches, in a separate
	 * thread, removing each posted batch from the use reports queue. If the
	 * server responds with an exception, sending stops.
	 */
	public void sendUseReport(final int	accountType) {
		Logger.log(0, this, "sendUseReport()");

		// When there is no network or a send is already running, the reports stay queued for a
		// later call.
		if ((!DeviceConnection.networkReachable())
				|| (isSending)) {
			return;
		}

		// Set before the thread starts so a second call in the meantime returns early.
		isSending = true;

		new Thread() {
			@Override
			public void run() {
				try {
					UseReportDAO useReportDAO = new UseReportDAOImpl();
					String applicationCode = MobileLibraryFactory.getInstance().getApplicationCode();
					String subscriberId = MobileLibraryFactory.getInstance().getProfileService().getCurrentSubscriber();
					String accountCode = MobileLibraryFactory.getInstance().getAccountHandlingService().getCurrentAccount();

					// when sending for all accounts, take the account code from the queued records
					if (accountType == ALL_ACOUNTS) {
						// Hashtable key order is unspecified, so the account sent first is
						// arbitrary. One account is drained per pass.
						Hashtable<String, Integer> countInfo = useReportDAO
								.countRecordsGroupByAccount(subscriberId);
						Enumeration<String> enumeration = countInfo.keys();
						if (enumeration.hasMoreElements()) {
							accountCode = enumeration.nextElement();
						}
					}
					UseReportList useReportList = useReportDAO.getUseReport(MAX_USE_REPORTS_BATCH_SIZE, accountCode, subscriberId);

					while ((useReportList != null) && (!useReportList.isEmpty())) {
						CommunicationClickthroughHubSync.getInstance()
						.getLCClickthroughService().postUseReportList(useReportList.toLCVO(), accountCode, applicationCode);

						// Deleted only after the post returns. If the post throws, the loop ends
						// and the batch stays queued.
						useReportDAO.cleanUseReport(useReportList);

						// we need to update the account code for the next iteration
						if (accountType == ALL_ACOUNTS) {
							// we need to re-obtain the number of records...
							actualUseReportsQueueSize = useReportDAO.getUseReportFullSize();
							actualUseReportsBatchSize = actualUseReportsQueueSize;

							Hashtable<String, Integer> countInfo = useReportDAO.countRecordsGroupByAccount(subscriberId);
							Enumeration<String> enumeration = countInfo.keys();
							if (enumeration.hasMoreElements()) {
								accountCode = enumeration.nextElement();
							}
						} else {
							/*
							 * We need to update the counters here, in order to avoid to request the current
							 * values from the DB.
							 */
							actualUseReportsQueueSize = actualUseReportsQueueSize - useReportList.size();
							actualUseReportsBatchSize = actualUseReportsBatchSize - useReportList.size();
						}
						/*
						 * At this point the service is ok. So we need to get the next records in queue
						 */
						useReportList = useReportDAO.getUseReport(MAX_USE_REPORTS_BATCH_SIZE, accountCode, subscriberId);
					}
				} catch (Exception exception) {
					Logger.log(1, this, exception.toString());
				} finally {
					// Always cleared, even on failure, so the next sendUseReport can start.
					isSending = false;
				}

			}
		}.start();

	}

}
