/*
 * Serves as the messaging module's entry point to the wider library. The three getters hand out
 * lazily fetched service singletons, each guarded by startupFlag. startup prepares the report and
 * last-sync tables and reports the result to a delegate. dependencyInjection passes the shared
 * Proxy to CommunicationMessagingHubSync, and handleEvent deletes report records when a
 * "PoisonPill" event names a subscriber and account. The Context stored by startup is what
 * handleEvent checks before acting.
 */
package com.nordenia.leaplibrary.messaging.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.LocalizedStringBase;
import com.nordenia.leaplibrary.impl.ServiceBase;
import com.nordenia.leaplibrary.impl.communications.Proxy;
import com.nordenia.leaplibrary.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.log.Logger;
import com.nordenia.leaplibrary.messaging.api.EventLogService;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.MessagingService;
import com.nordenia.leaplibrary.messaging.api.UserMessageService;
import com.nordenia.leaplibrary.messaging.impl.comunications.CommunicationMessagingHubSync;
import com.nordenia.leaplibrary.messaging.impl.dao.M4ULastSyncDAO;
import com.nordenia.leaplibrary.messaging.impl.dao.M4ULastSyncDAOImp;
import com.nordenia.leaplibrary.messaging.impl.dao.ReportActionDAO;
import com.nordenia.leaplibrary.messaging.impl.dao.ReportActionDAOImp;

import java.util.ArrayList;
import java.util.Hashtable;

class MessagingModuleManagerImpl implements MessagingModuleManager
{
	/**
	 * Starts as true; the getters throw code 360 from the base string table only when it is false.
	 */
	private Boolean startupFlag = true;
	private MessagingService messagingService;
	private EventLogService reportReportEvent;
	/**
	 * Public, unlike the other two service fields; any non-null value set from outside is returned
	 * as is by getUserMessageService.
	 */
	public UserMessageService userMessageService;
	private Context context;

	@Override
	public MessagingService getMessagingService() throws LeapException
	{
		Logger.log(0, this, "getMessagingService()");
		if (!startupFlag)
		{
			ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
			throw serviceBase.processException(360);
		}
		if (messagingService == null)
		{
			messagingService = MessagingServiceImpl.getInstance();
		}
		return messagingService;
	}

	@Override
	public EventLogService getReportEventService() throws LeapException
	{
		Logger.log(0, this, "getReportActionService()");
		if (!startupFlag)
		{
			ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
			throw serviceBase.processException(360);
		}
		if (reportReportEvent == null)
		{
			reportReportEvent = EventLogServiceImpl.getInstance();
		}
		return reportReportEvent;
	}

	@Override
	public UserMessageService getUserMessageService() throws LeapException
	{
		Logger.log(0, this, "getUserMessageService()");
		if (!startupFlag)
		{
			ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
			throw serviceBase.processException(360);
		}
		if (userMessageService == null)
		{
			userMessageService = UserMessageServiceImpl.getInstance();
		}
		return userMessageService;
	}

	@Override
	public void startup(Context ctx, Hashtable<String, String> params, JSONRPCClient jsonRPCMock, ModuleManagerDelegate delegate)
	{
		// delegate must be non-null, because the log line calls its toString before the try block.
		Logger.log(0, this, "startup(delegate:\"" + delegate.toString() + "\")");
		ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
		try
		{
			M4ULastSyncDAO m4uLastSyncDAO = new M4ULastSyncDAOImp();
			m4uLastSyncDAO.create();
			ReportActionDAO reportActionDAO = new ReportActionDAOImp();
			reportActionDAO.create();
			this.context = ctx;
			SharedPreferences sPrefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
			// A missing "currentVersion" yields "-1", and since -1 < 3600 both tables are dropped
			// and recreated empty; a stored "3600" or higher keeps them. A non-numeric value makes
			// parseInt throw NumberFormatException, which the outer catch reports through
			// startupFailed with code 360.
			String version = sPrefs.getString("currentVersion", "-1");
			int ver = Integer.parseInt(version);
			if (3600 > ver)
			{
				m4uLastSyncDAO.drop();
				m4uLastSyncDAO.create();
				reportActionDAO.drop();
				reportActionDAO.create();
			}
			try
			{
				// If the delegate throws in startupSuccessful, the exception is only logged and
				// does not trigger startupFailed.
				delegate.startupSuccessful(this);
			}
			catch (Exception exception)
			{
				Logger.log(1, this, exception.toString());
			}
		}
		catch (Exception exception)
		{
			// Any failure above, including storage errors, becomes a 360 error in the
			// "LeapMobileLibrary" domain and passes through processError before reaching the
			// delegate.
			LeapError error = new LeapError(360, "LeapMobileLibrary", exception);
			try
			{
				delegate.startupFailed(this, serviceBase.processError(error));
			}
			catch (Exception exception1)
			{
				Logger.log(1, this, exception1.toString());
			}
		}
	}
	@Override
	public void shutdown(ModuleManagerDelegate delegate)
	{
		Logger.log(0, this, "shutdown(delegate:\"" + delegate.toString() + "\")");
		// Nothing is released; the delegate is told of success, and its exceptions are logged.
		try
		{
			delegate.shutdownSuccessful(this);
		}
		catch (Exception exception)
		{
			Logger.log(1, this, exception.toString());
		}
	}
	@Override
	public Object handleQuery(String query, Object object)
	{
		// Answers null to every query.
		return null;
	}
	@Override
	public void handleEvent(String event, Object object)
	{
		Logger.log(0, this, "handleEvent(event:\"" + event + "\")");
		// Events that arrive before startup has stored the context are ignored.
		if(context != null){
			if(event.equals("PoisonPill"))
			{
				@SuppressWarnings("unchecked")
				ArrayList<String> vector = (ArrayList<String>) object;
				if (vector.size() == 2)
				{
					String subscriberId = vector.get(0);
					String accountCode = vector.get(1);
					ReportActionDAO reportActionDAO = new ReportActionDAOImp();
					try
					{
						reportActionDAO.remove(subscriberId, accountCode);
					}
					catch (DataAccessException e)
					{
						// A storage failure is printed and swallowed, so the event handler still
						// returns normally.
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void dependencyInjection(Object object)
	{
		Logger.log(0, this, "dependencyInjection(object:\"" + object.toString() + "\")");
		// object must be a Hashtable whose "proxy" entry holds the Proxy given to
		// CommunicationMessagingHubSync.create, the hub that EventLogServiceImpl reaches through
		// getInstance.
		Hashtable<String,Object> table = (Hashtable<String,Object>) object;
		Proxy proxy = (Proxy) table.get("proxy");
		CommunicationMessagingHubSync.create(proxy);
	}

	@Override
	public com.nordenia.leaplibrary.api.Module getModule()
	{
		return this;
	}

	@Override
	public String[] getDBTableCreate()
	{
		// Returns null; this module's tables are created and rebuilt by the DAO calls in startup.
		return null;
	}

	@Override
	public String[] getDBTableUpdate()
	{
		// Also null; table rebuilds happen through the drop and create calls in startup.
		return null;
	}
}
