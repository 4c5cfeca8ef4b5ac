/*
 * Module manager for use-report tracking. startup reads the excluded-report list and the queue
 * limit, saves the limit to the "Session" preferences and prepares the use-report table.
 * handleEvent turns lifecycle events into use reports, or into queue flushes, on
 * ClickthroughServiceImpl. Every event path needs startup to have set the context first. Sending
 * also needs dependencyInjection to have handed the proxy to CommunicationClickthroughHubSync. The
 * queue counters and the isSending flag are statics in ClickthroughServiceImpl, and each event
 * path reloads the counters from the stored row count before an explicit flush.
 */
package com.nordenia.leaplibrary.clickthrough.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.util.Log;

import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate;
import com.nordenia.leaplibrary.clickthrough.api.ClickthroughModuleManager;
import com.nordenia.leaplibrary.clickthrough.api.ClickthroughService;
import com.nordenia.leaplibrary.clickthrough.api.vo.UseReportVO;
import com.nordenia.leaplibrary.clickthrough.impl.communication.CommunicationClickthroughHubSync;
import com.nordenia.leaplibrary.clickthrough.impl.dao.UseReportDAO;
import com.nordenia.leaplibrary.clickthrough.impl.dao.UseReportDAOImpl;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.LocalizedStringBase;
import com.nordenia.leaplibrary.impl.ServiceBase;
import com.nordenia.leaplibrary.impl.communications.Proxy;
import com.nordenia.leaplibrary.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

public class ClickthroughModuleManagerImpl
		implements ClickthroughModuleManager {
	private static String TAG = "@@@"
			+ ClickthroughModuleManagerImpl.class.getSimpleName();
	/**
	 * Holds action names whose reports handleEvent suppresses, compared by exact string equality.
	 */
	private Vector<String> excludedReports;
	public ClickthroughService clickthroughService;
	/**
	 * Kept as the raw string so it can be stored in and restored from SharedPreferences; it is
	 * parsed only in getMaxUseReportsQueueSize.
	 */
	private String maxUseReportsQueueSize;
	/**
	 * Set by startup. handleEvent drops every event while it is null, and loadProperties and the
	 * preference fallback read through it.
	 */
	private Context context;

	public ClickthroughModuleManagerImpl() {
		super();
	}

	@Override
	public void startup(Context ctx, Hashtable<String, String> params,
			JSONRPCClient jsonRPCMock, ModuleManagerDelegate delegate) {
		Logger.log(0, this, "startup( delegate:\"" + delegate.toString() + "\")");

		// Built before the try so the catch block can turn a failure into the error handed to
		// startupFailed.
		ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());

		try {
			// check parameters
			this.context = ctx;
			String excludedReportsString = params.get("excludedreports");
			this.excludedReports = new Vector<>();
			if (excludedReportsString != null && excludedReportsString.length() > 0) {
				// Splits on commas without trimming: "Sleep,Wakeup" gives Sleep and Wakeup, while
				// "Sleep, Wakeup" gives " Wakeup", which never matches an action name.
				String[] priorities = excludedReportsString.split(",");
				this.excludedReports.addAll(Arrays.asList(priorities));
			}

			this.maxUseReportsQueueSize = params.get("max_use_reports_queue_size");
			
			// A missing parameter falls back to 20; ClickthroughServiceImpl treats -1 as no limit.
			if (this.maxUseReportsQueueSize == null) {
				maxUseReportsQueueSize = "20";
			}

			UseReportDAO useReportDAO = new UseReportDAOImpl();

			// Creates the use-report table before the version check below, which may drop and
			// recreate it.
			useReportDAO.create();

			SharedPreferences sharedPreferences = this.context.getSharedPreferences("Session", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Saved so getMaxUseReportsQueueSize can recover the limit when the field is null.
			// commit writes synchronously, so the value is stored before startup reports success.
			editor.putString("maxUseReportsQueueSize", this.maxUseReportsQueueSize);
			editor.commit();

			String version = sharedPreferences.getString("currentVersion", "-1");
			// A missing version reads as -1 and a non-numeric one throws into the outer catch. Any
			// version below 3600, -1 included, takes the drop-and-recreate path.
			int ver = Integer.parseInt(version);
			// verify if an upgrade needs to be made in place
			if (3600 > ver) {
				// drop any table if available
				useReportDAO.drop();
				// then (re) create all the tables
				useReportDAO.create();
			}
			// A separate try, so an exception from the delegate's success callback is only logged
			// and never turned into a startupFailed call.
			try {
				Log.d(TAG, "startup cta ok ");
				delegate.startupSuccessful(this);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		} catch (Exception exception) {

			Log.e(TAG, "startup cta fail " + exception.getMessage());

			// Every startup failure, such as a non-numeric stored version or a DAO error, is
			// reported as error code 360.
			LeapError error = new LeapError(
					360, "LeapMobileLibrary", exception);

			try {
				delegate.startupFailed(this, serviceBase.processError(error));
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}

	@Override
	public void shutdown(ModuleManagerDelegate delegate) {
		Logger.log(0, this, "shutdown( delegate:\"" + delegate + "\")");

		try {
			// Nothing is released here; the method only reports success and logs any exception
			// from the delegate.
			delegate.shutdownSuccessful(this);
		} catch (Exception e) {
			Logger.log(1, this, e.toString());
		}

	}

	@Override
	public Object handleQuery(String query, Object param) {
		// No queries are supported, so every query returns null.
		return null;
	}

	@Override
	public void handleEvent(String event, Object param) {
		Logger.log(0, this, "handleEvent(event:\"" + event.toString() + "\")");
		if (context != null) {
			if (event.equals("Login")) {
				// Each getInstance call builds a new service whose constructor zeroes the static
				// counters and isSending. initializeRecordsCounter then reloads the counters from
				// the stored rows before the all-accounts flush.
				ClickthroughServiceImpl clickthroughServiceSync = ClickthroughServiceImpl
						.getInstance();
				clickthroughServiceSync.initializeRecordsCounter();
				clickthroughServiceSync.sendUseReport(ClickthroughServiceImpl.ALL_ACOUNTS);
			} else if (event.equals("PoisonPill")) {
				@SuppressWarnings("unchecked")
				List<String> vector = (List<String>) param;
				if (vector.size() == 2) {
					String subscriberId = vector.get(0);
					String accountCode = vector.get(1);
					try {
						UseReportDAO useReportDAO = new UseReportDAOImpl();
						// Deletes that pair's stored reports, then recounts so the queue counters
						// reflect the removal.
						useReportDAO.cleanUseReport(accountCode, subscriberId);
						ClickthroughServiceImpl clickthroughServiceSync = ClickthroughServiceImpl
								.getInstance();
						clickthroughServiceSync.initializeRecordsCounter();
					} catch (DataAccessException e) {
						e.printStackTrace();
					}
				}
			} else if (event.equals("OfflineLogon")) {
				// Excluded keys are action names, not event names: OfflineLogon and Shutdown match
				// their events, but EnteredBackground checks Sleep and EnteredForeground checks
				// Wakeup.
				if (!excludedReports
						.contains("OfflineLogon")) {
					ClickthroughServiceImpl clickthroughServiceSync = ClickthroughServiceImpl
							.getInstance();

					UseReportVO useReportVO = new UseReportVO();
					useReportVO.postedAt = new Date();
					useReportVO.view = "";
					useReportVO.action = "OfflineLogon";
					useReportVO.actionParameters = "tz=" + getTimeZoneOffset();
					useReportVO.elementName = "";
					useReportVO.navigateTo = "";
					useReportVO.navigateFrom = "";
					useReportVO.location = "";
					useReportVO.position = 0;
					try {
						// Throws when no user is logged in or the current account is missing or
						// inactive; the report is then lost and only the trace is printed.
						clickthroughServiceSync.registerUseReport(useReportVO);
					} catch (LeapException e) {
						e.printStackTrace();
					}
				}
			} else if (event.equals("Logout")) {
				ClickthroughServiceImpl clickthroughServiceSync = ClickthroughServiceImpl
						.getInstance();
				clickthroughServiceSync.initializeRecordsCounter();
				// Flushes the same way as Login. sendUseReport returns at once if the network is
				// unreachable or a send is already running.
				clickthroughServiceSync.sendUseReport(ClickthroughServiceImpl.ALL_ACOUNTS);
			} else if (event.equals("SetCurrentAccount")) {
				ClickthroughServiceImpl clickthroughServiceSync = ClickthroughServiceImpl
						.getInstance();
				clickthroughServiceSync.initializeRecordsCounter();
				// Sends only the current account's queued reports.
				clickthroughServiceSync.sendUseReport(ClickthroughServiceImpl.ACTUAL_ACCOUNT);
			} else if (event.equals("Shutdown")) {
				if (!excludedReports
						.contains("Shutdown")) {
					ClickthroughServiceImpl clickthroughServiceSync = ClickthroughServiceImpl
							.getInstance();

					UseReportVO useReportVO = new UseReportVO();
					useReportVO.postedAt = new Date();
					useReportVO.view = "";
					useReportVO.action = "Shutdown";
					useReportVO.actionParameters = "tz=" + getTimeZoneOffset();
					useReportVO.elementName = "";
					useReportVO.navigateTo = "";
					useReportVO.navigateFrom = "";
					useReportVO.location = "";
					useReportVO.position = 0;
					try {
						// The failure is swallowed so the session record below is still attempted.
						clickthroughServiceSync.registerUseReport(useReportVO);
					} catch (LeapException e) {
					}
					// param must be a Long session duration in milliseconds. Excluding Shutdown
					// also skips this session record.
					this.trackSession(((Long) param).longValue());
				}
			} else if (event.equals("EnteredBackground")) {
				if (!excludedReports
						.contains("Sleep")) {
					ClickthroughServiceImpl clickthroughServiceSync = ClickthroughServiceImpl
							.getInstance();

					UseReportVO useReportVO = new UseReportVO();
					useReportVO.postedAt = new Date();
					useReportVO.view = "";
					useReportVO.action = "Sleep";
					useReportVO.actionParameters = "tz=" + getTimeZoneOffset();
					useReportVO.elementName = "";
					useReportVO.navigateTo = "";
					useReportVO.navigateFrom = "";
					useReportVO.location = "";
					useReportVO.position = 0;

					try {
						clickthroughServiceSync.registerUseReport(useReportVO);
					} catch (LeapException e) {
						e.printStackTrace();
					}
				}
			} else if (event.equals("EnteredForeground")) {
				if (!excludedReports
						.contains("Wakeup")) {
					ClickthroughServiceImpl clickthroughServiceSync = ClickthroughServiceImpl
							.getInstance();

					UseReportVO useReportVO = new UseReportVO();
					useReportVO.postedAt = new Date();
					useReportVO.view = "";
					useReportVO.action = "Wakeup";
					useReportVO.actionParameters = "tz=" + getTimeZoneOffset();
					useReportVO.elementName = "";
					useReportVO.navigateTo = "";
					useReportVO.navigateFrom = "";
					useReportVO.location = "";
					useReportVO.position = 0;

					try {
						clickthroughServiceSync.registerUseReport(useReportVO);
					} catch (LeapException e) {
						e.printStackTrace();
					}
				}
			} else if (event.equals("SessionExpired")) {
				// record the finished session and flush the queued use reports
				Log.d(TAG, "@@@ Begin Event session expired!");
				// The session length is recorded before the flush so the flush can include it;
				// param must be a Long. Unlike Shutdown, this record ignores excludedReports.
				this.trackSession(((Long) param).longValue());
				ClickthroughServiceImpl clickthroughServiceSync = ClickthroughServiceImpl
						.getInstance();
				clickthroughServiceSync.initializeRecordsCounter();
				clickthroughServiceSync.sendUseReport(ClickthroughServiceImpl.ALL_ACOUNTS);
				// Now let us wait for the sending process to end
				while (ClickthroughServiceImpl.isSending) {
					// Blocks the caller, polling each second, until the sending thread clears
					// isSending in its finally block. If no send started, the flag is already
					// false. An interrupt ends the wait early.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}

				Log.d(TAG, "@@@ End Event session expired!");
			}
		}

	}

	/**
	 * Builds a signed whole-hour offset in hhmm form. For UTC-5, offset -18000000 gives -5,
	 * negated to 5, then 0500 and -0500. UTC itself gives -0000, and UTC+5:30 gives 0500 because
	 * integer division drops the minutes.
	 */
	private String getTimeZoneOffset() {
		long actualDate = System.currentTimeMillis();
		TimeZone tz = TimeZone.getDefault();
		int offset = tz.getOffset(actualDate);
		int intOffset = offset / 3600000;
		if (offset <= 0)
			intOffset = -intOffset;
		String res = String.format(Locale.getDefault(), "%04d", intOffset * 100);
		if (offset <= 0)
			res = "-" + res;
		return res;
	}

	/**
	 * @param inMilis
	 *            duration of the session, in milliseconds
	 */
	private void trackSession(long inMilis) {
		ClickthroughServiceImpl clickthroughServiceSync = ClickthroughServiceImpl
				.getInstance();

		UseReportVO useReportVO = new UseReportVO();
		useReportVO.postedAt = new Date();
		useReportVO.view = "";
		useReportVO.action = "TrackingSession";
		// sessionInSeconds truncates, so 90500 ms becomes 90. The end date is the current clock
		// and is not derived from the duration.
		useReportVO.actionParameters = "sessionEndDate="
				+ DateFormat.format("yyyy-MM-dd'T'kk:mm:ssZ",
				System.currentTimeMillis()) + ";sessionInSeconds="
				+ (inMilis / 1000) + ";tz=" + getTimeZoneOffset();

		useReportVO.elementName = "";
		useReportVO.navigateTo = "";
		useReportVO.navigateFrom = "";
		useReportVO.location = "";
		useReportVO.position = 0;
		try {
			clickthroughServiceSync.registerUseReport(useReportVO);
		} catch (LeapException e) {

		}
	}

	@Override
	public void dependencyInjection(Object object) {
		Logger.log(0, this, "dependencyInjection()");
		@SuppressWarnings("unchecked")
		Proxy proxy = ((Hashtable<String, Proxy>) object).get("proxy");
		CommunicationClickthroughHubSync.create(proxy);

		return;
	}

	public String getModuleId() {
		// Every call throws, so no module id is available from this manager.
		throw new UnsupportedOperationException();
	}

	@Override
	public ClickthroughService getClickthroughService() {
		Logger.log(0, this, "getClickthroughService()");

		// The first service built is cached and returned by every later call.
		if (this.clickthroughService == null) {
			this.clickthroughService = ClickthroughServiceImpl.getInstance();
		}
		return this.clickthroughService;
	}

	@Override
	public Module getModule() {
		return this;
	}

	@Override
	public String[] getDBTableCreate() {
		// No table SQL is offered here; UseReportDAO creates and drops the use-report table during
		// startup.
		return null;
	}

	@Override
	public String[] getDBTableUpdate() {
		return null;
	}

	@Override
	public int getMaxUseReportsQueueSize() {
		// Restores the limit from preferences when the field is null, defaulting to 20; a
		// non-numeric value makes Integer.valueOf throw. Every ClickthroughServiceImpl constructor
		// calls this through the factory.
		if (this.maxUseReportsQueueSize == null) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(
					"Session", Context.MODE_PRIVATE);
			maxUseReportsQueueSize = sharedPreferences.getString(
					"maxUseReportsQueueSize", "20");
		}
		return Integer.valueOf(maxUseReportsQueueSize);
	}

	public Properties loadProperties() {
		Properties props = null;
		Resources resources = this.context.getResources();
		AssetManager am = resources.getAssets();

		props = new Properties();
		/*
		 * Properties configuration is stored in a file called leapconfig.prop, within assets
		 */
		try {
			// Reads leapconfig.prop from the app assets. If opening or loading fails, the trace is
			// printed and the returned Properties are empty or partly filled.
			InputStream rawProps = am.open("leapconfig.prop");
			props.load(rawProps);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return props;
	}
}
