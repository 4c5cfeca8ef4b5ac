/*
 * Stores records of user actions on items in local storage, then uploads the stored records for
 * the current subscriber and account and deletes them. registerReportEvent checks login and its
 * arguments, builds a ReportAction and saves it through the DAO. sendReportAction loads the stored
 * records, serializes them to XML, passes them to the gateway service, and then removes them.
 * sendReportEvents runs sendReportAction on a new thread and reports the result to a delegate. The
 * single shared instance holds a flag that rejects a second sendReportAction call while one is
 * already running.
 */
package com.nordenia.leaplibrary.messaging.impl;

import com.nordenia.leaplibrary.api.AccountHandlingService;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.AccountHandlingServiceImpl;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.ServiceBase;
import com.nordenia.leaplibrary.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.log.Logger;
import com.nordenia.leaplibrary.messaging.api.EventLogService;
import com.nordenia.leaplibrary.messaging.api.delegates.EventLogServiceDelegate;
import com.nordenia.leaplibrary.messaging.impl.comunications.CommunicationMessagingHubSync;
import com.nordenia.leaplibrary.messaging.impl.dao.ReportActionDAO;
import com.nordenia.leaplibrary.messaging.impl.dao.ReportActionDAOImp;
import com.nordenia.leaplibrary.messaging.impl.entities.ReportAction;
import com.nordenia.leaplibrary.messaging.impl.entities.ReportActionList;

import java.util.Date;

class EventLogServiceImpl extends ServiceBase implements EventLogService
{
	/**
	 * Created lazily by getInstance; the private constructor leaves that as the only way to obtain
	 * an instance.
	 */
	private static EventLogServiceImpl	instance;
	/**
	 * True while a sendReportAction call is running; only that method sets and clears it.
	 */
	private boolean						sendReportActionCallFlag;

	/**
	 * Creates the instance on the first call and returns the same object on every later call.
	 */
	public static EventLogServiceImpl getInstance()
	{
		if (instance == null)
		{
			instance = new EventLogServiceImpl();
		}
		return instance;
	}

	private EventLogServiceImpl()
	{
		// The messaging module's localized strings go to the base class, which processException
		// uses to build errors.
		super(LocalizedStringMessaging.getInstance());
	}

	/**
	 * Only saves the action locally; nothing is sent here. Checks run in this order: login,
	 * non-empty itemId, itemCreation, actionMoment, non-empty messageId. The first check that
	 * fails throws its error code, so later arguments are not examined.
	 */
	@Override
	public void registerReportEvent(String itemId, int actionId,
			Date itemCreation, Date actionMoment, String messageId,
			String applicationVersion) throws LeapException
	{
		Logger.log(0, this,
				"registerReportAction(itemId:\"" + itemId + "\", actionId:\""
						+ actionId + "\", itemCreation:\"" + itemCreation
						+ "\", actionMoment:\"" + actionMoment
						+ "\", messageId:\"" + messageId
						+ "\", applicationVersion:\"" + applicationVersion
						+ "\")");
		ProfileServiceImpl profileService = new ProfileServiceImpl();
		if (!profileService.isLogged())
		{
			throw processException(405);
		}
		if (itemId == null || itemId.length() == 0)
		{
			throw processException(409);
		}
		if (itemCreation == null)
		{
			throw processException(416);
		}
		if (actionMoment == null)
		{
			throw processException(417);
		}
		if (messageId == null || messageId.length() == 0)
		{
			throw processException(407);
		}
		AccountHandlingService accountService = MobileLibraryFactory.getInstance().getAccountHandlingService();
		String accountCode = accountService.getCurrentAccount();
		MobileLibraryManager mobileLibraryManager = MobileLibraryFactory.getInstance();
		ReportAction reportAction = new ReportAction();
		reportAction.subscriberId = profileService.getCurrentSubscriber();
		reportAction.application = mobileLibraryManager.getApplicationCode();
		// A null applicationVersion falls back to the library's own version string. An empty
		// string is kept as it is.
		reportAction.applicationVersion = applicationVersion != null ? applicationVersion : mobileLibraryManager.getApplicationVersion().toString();
		reportAction.itemId = itemId;
		reportAction.actionId = actionId;
		// Both dates are stored as epoch milliseconds; for example, one second after the epoch is
		// stored as 1000.
		reportAction.itemCreation = itemCreation.getTime();
		reportAction.actionMoment = actionMoment.getTime();
		reportAction.messageId = messageId;
		reportAction.accountCode = accountCode;
		ReportActionDAO reportActionDAO = new ReportActionDAOImp();
		try
		{
			reportActionDAO.save(reportAction);
		}
		catch (DataAccessException dataAccessException)
		{
			// A storage failure is wrapped with code 0 under the messaging domain, keeping the DAO
			// exception inside, and is then passed through processException.
			LeapException leapException = new LeapException(
					0,
					LocalizedStringMessaging.DOMAIN_MESSAGING_MODULE, dataAccessException);
			throw processException(leapException);
		}
	}

	/**
	 * Sends the queued actions synchronously and fails with code 419 if another call is already
	 * running.
	 */
	public void sendReportAction() throws LeapException
	{
		Logger.log(0, this, "sendReportAction()");
		// only the call that set the flag may clear it
		boolean callStarted = false;
		try
		{
			if (sendReportActionCallFlag)
			{
				throw processException(419);
			}
			// The flag is set before the login and network checks, so failures in those checks
			// still reach the finally block that clears it.
			sendReportActionCallFlag = true;
			callStarted = true;
			ProfileServiceImpl profileService = new ProfileServiceImpl();
			if (!profileService.isLogged())
			{
				throw processException(405);
			}
			if (!DeviceConnection.networkReachable())
			{
				throw processException(414);
			}
			AccountHandlingServiceImpl accountService = new AccountHandlingServiceImpl();
			String accountCode = accountService.getCurrentAccount();
			ReportActionDAO reportActionDAO = new ReportActionDAOImp();
			ReportActionList reportActionList = reportActionDAO.findBySubscriber(profileService.getCurrentSubscriber(), accountCode);
			// When the list is empty, nothing is sent or deleted and the call returns normally.
			if (!reportActionList.isEmpty())
			{
				String xmlReportActions = reportActionList.toXML();
				CommunicationMessagingHubSync.getInstance().getLCGatewayService().reportAction(xmlReportActions);
				// Deletion runs only after the gateway call returns. If sending throws, the stored
				// records remain for the next attempt.
				deleteReportActions(accountCode);
			}
		}
		catch (LeapException leapException)
		{
			// A LeapException is logged and passed on. Any other exception gets code 0 with the
			// original attached, as in the next block.
			Logger.log(1, this, leapException.toString());
			throw processException(leapException);
		}
		catch (Exception exception)
		{
			LeapException leapException = processException(0);
			leapException.exception = exception;
			Logger.log(1, this, leapException.toString());
			throw processException(leapException);
		}
		finally
		{
			if (callStarted)
			{
				sendReportActionCallFlag = false;
			}
		}
	}
	/**
	 * Removes every stored action for the current subscriber and the given account, wrapping DAO
	 * failures the same way registerReportEvent does.
	 */
	private void deleteReportActions(String accountCode) throws LeapException
	{
		Logger.log(0, this, "deleteReportActions()");
		ProfileService profileService = MobileLibraryFactory.getInstance().getProfileService();
		ReportActionDAO reportActionDAO = new ReportActionDAOImp();
		try
		{
			reportActionDAO.remove(profileService.getCurrentSubscriber(), accountCode);
		}
		catch (DataAccessException dataAccessException)
		{
			LeapException leapException = new LeapException(
					0,
					LocalizedStringMessaging.DOMAIN_MESSAGING_MODULE,
					dataAccessException);
			throw processException(leapException);
		}
	}

	/**
	 * Returns at once; the result reaches the delegate on the new thread, never on the caller's
	 * thread.
	 */
	@Override
	public void sendReportEvents(final EventLogServiceDelegate delegate)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				LeapError error;
				try
				{
					// Goes through getInstance so the shared call flag applies to this call too.
					getInstance().sendReportAction();
					try
					{
						// Exceptions from the delegate are only logged. A failing success callback
						// therefore never triggers sendReportActionFailed.
						delegate.sendReportActionSuccessful();
					}
					catch (Exception exception)
					{
						Logger.log(1, this, exception.toString());
					}
				}
				catch (LeapException leapException)
				{
					error = new LeapError(leapException);
					try
					{
						delegate.sendReportActionFailed(error);
					}
					catch (Exception exception)
					{
						Logger.log(1, this, exception.toString());
					}
				}
			}
		}.start();
	}
}
