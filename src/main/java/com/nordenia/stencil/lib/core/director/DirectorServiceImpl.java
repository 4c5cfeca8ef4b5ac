/*
 * Coordinates registered modules around the mobile library's lifecycle. Modules are added first;
 * start sorts them by ascending priority, calls prepare on each, registers this object as the
 * poison-pill delegate and starts the library with settings read from app resources. Library
 * results arrive asynchronously through anonymous delegates that forward to the caller's optional
 * callbacks, each guarded against null. A successful startup sets isStarted, after which addModule
 * throws, and poison pills for the configured account and login notices are passed to every module
 * in turn.
 */
package com.nordenia.stencil.lib.core.director;

import android.app.Application;
import android.content.Context;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.UtilityService;
import com.nordenia.leaplibrary.api.delegates.MobileLibraryManagerDelegate;
import com.nordenia.leaplibrary.api.delegates.PoisonPillDelegate;
import com.nordenia.leaplibrary.api.delegates.UtilityServiceDelegate;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.callback.CheckVersionCallback;
import com.nordenia.stencil.lib.core.director.callback.StartCallback;
import com.nordenia.stencil.lib.core.director.callback.StopCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectorServiceImpl implements DirectorService, PoisonPillDelegate {

	private static final Logger LOG = LoggerFactory.getLogger(DirectorServiceImpl.class);

	@Inject
	private Context context;

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	/**
	 * Holds modules in registration order until start or execute sorts it in place; start, execute
	 * and notifyLogin all read it.
	 */
	private List<Module> modulesList = new ArrayList<Module>();

	/**
	 * Sorts by ascending priority, so 1 runs first; Collections.sort is stable, so equal
	 * priorities keep registration order. E.g. priorities 3, 1, 3 become 1, 3, 3, and the two 3s
	 * keep their original relative order.
	 */
	private static final Comparator<Module> MODULES_COMPARATOR = new Comparator<Module>() {
		@Override
		public int compare(Module object1, Module object2) {
			return object1.getPriority() < object2.getPriority() ? -1 : object1.getPriority() == object2
					.getPriority() ? 0 : 1;
		}

	};

	/**
	 * Set only through the startup success path, including the non-critical error path, and read
	 * by addModule to refuse late registrations.
	 */
	private boolean isStarted = false;
	/**
	 * Both codes are read once in the constructor and sent with version checks; configAccountCode
	 * also filters poison pills in execute.
	 */
	private final String configAccountCode;
	private final String configApplicationCode;

	/**
	 * Reads the codes from the Application passed in, because Guice fills the injected context
	 * field only after the constructor returns.
	 */
	@Inject
	public DirectorServiceImpl(Application context) {
		super();
		configAccountCode = context.getString(R.string.ACCOUNT_CODE);
		configApplicationCode = context.getString(R.string.APPLICATION_CODE);
	}

	public void addModule(Module module) {
		// By this point start has already run the prepare loop, so a module added now would never
		// be prepared.
		if (isStarted) {
			throw new RuntimeException("You can't add a module when the director object has already been started");
		}
		this.modulesList.add(module);
	}

	public void start(final StartCallback callback) {
		// Sorting first makes prepare run in priority order.
		Collections.sort(modulesList, MODULES_COMPARATOR);

		for (Module module : modulesList) {
			module.prepare();
		}

		// registered before the startup of the MobileLibrary
		this.mobileLibraryManager.registerPoisonPill(this);

		// Every startup setting comes from a string or boolean resource; booleans are stored as
		// "true" or "false" text because the table holds only strings.
		Hashtable<String, String> parameterTable = new Hashtable<String, String>();
		parameterTable.put("debug", String.valueOf(context.getResources().getBoolean(R.bool.debug)));
		parameterTable.put("applicationcode", context.getString(R.string.APPLICATION_CODE));
		parameterTable.put("urlleapcentral", context.getString(R.string.URL_CENTRAL));
		parameterTable.put("applicationversion", context.getString(R.string.APPLICATION_VERSION));

		parameterTable.put("urlwebsocket", context.getString(R.string.URL_WEBSOCKET));

		parameterTable.put("priorityfeeds", context.getString(R.string.PRIORITY_FEEDS));
		parameterTable.put("logMode", String.valueOf(context.getResources().getBoolean(R.bool.LOG_MODE)));
		parameterTable.put("accountcode", context.getString(R.string.ACCOUNT_CODE));
		parameterTable.put("activationcode", context.getString(R.string.ACTIVATION_CODE));
		parameterTable.put("max_use_reports_queue_size", context.getString(R.string.MAX_USE_REPORTS_QUEUESIZE));
		parameterTable.put("excludedreports", context.getString(R.string.EXCLUDED_REPORTS));
		parameterTable.put("autoacceptoondemand", String.valueOf(context.getResources().getBoolean(
				R.bool.AUTOACCEPT_ONDEMAND)));
		parameterTable.put("timeoutinseconds", context.getString(R.string.BackgroundTimeoutInSeconds));

		this.mobileLibraryManager.startup(context, parameterTable, null, new MobileLibraryManagerDelegate() {

			// Reached on library success and also from the non-critical error handler below, so
			// both mark the director started before the caller is told.
			public void startupSuccessful() {
				DirectorServiceImpl.this.isStarted = true;
				if (callback != null) {
					callback.startSuccess();
				}
			}

			// This delegate ignores shutdown events; stop supplies its own delegate for those.
			public void shutdownSuccessful() {
			}

			public void startupFailed(final LeapError aError) {
				if (callback != null) {
					callback.startFailed(aError);
				}
			}

			public void shutdownFailed(LeapError aError) {
			}

			// A non-critical error is only logged, then handled exactly like a successful startup.
			public void startupDetectedNonCriticalError(final LeapError aError) {
				LOG.error("non critical error in startup {}", aError);
				startupSuccessful();
			}
		});
	}

	/**
	 * Only the shutdown outcomes reach the caller; startup events on this delegate are ignored.
	 */
	public void stop(final StopCallback callback) {
		this.mobileLibraryManager.shutdown(new MobileLibraryManagerDelegate() {
			public void startupSuccessful() {
			}

			public void startupFailed(final LeapError aError) {
			}

			public void shutdownSuccessful() {
				if (callback != null) {
					callback.stopSucessful();
				}
			}

			public void shutdownFailed(LeapError error) {
				if (callback != null) {
					callback.stopFailed(error);
				}
			}

			public void startupDetectedNonCriticalError(final LeapError aError) {
			}
		});
	}

	@Override
	public void checkVersion(final CheckVersionCallback callback) {
		LOG.info("checkVersion");

		// Without network reachability no library call is made. Instead, a locally built error
		// with description "No network" is sent, and nothing happens at all when callback is null.
		if (DeviceConnection.networkReachable()) {
			UtilityService utilityService;
			try {
				// Fetching the utility service can throw LeapException, which the catch below
				// wraps in a LeapError for the failure callback.
				utilityService = this.mobileLibraryManager.getUtilityService();
				// Of the delegate's callbacks, only the three version-check outcomes do anything;
				// all other utility callbacks are empty.
				utilityService.checkVersion(configAccountCode, configApplicationCode,
						"Android", "Android phone", new UtilityServiceDelegate() {

							@Override
							public void isDeviceInUseSuccessful(boolean arg0) {
								// DO NOTHING
							}

							@Override
							public void isDeviceInUseFailed(LeapError arg0) {
								// DO NOTHING
							}

							@Override
							public void getTermsURLSuccessful(String arg0) {
								// DO NOTHING
							}

							@Override
							public void getTermsURLFailed(LeapError arg0) {
								// DO NOTHING
							}

							@Override
							public void getBaseURLSuccessful(String arg0) {
								// DO NOTHING
							}

							@Override
							public void getBaseURLFailed(LeapError arg0) {
								// DO NOTHING
							}

							@Override
							public void registerPushTokenSuccesful() {
								// DO NOTHING
							}

							@Override
							public void registerPushTokenFailed(LeapError arg0) {
								// DO NOTHING
							}

							@Override
							public void checkVersionFailed(LeapError error) {
								if (callback != null) {
									callback.sendCheckVersionFailed(error);
								}
							}

							@Override
							public void checkVersionSuccessful() {
								if (callback != null) {
									callback.sendCheckVersionSuccessfulWithoutUpdate();
								}
							}

							@Override
							public void checkVersionSuccessfulILocalVersionIsMinor(boolean isMinor, boolean update,
									LeapException versionMessage) {
								String message = "";
								String url = "";
								if (versionMessage != null) {
									message = versionMessage.description;
								}

								if (message.length() > 0) {

									// The marker "AdditionalData=" is 15 characters, hence the
									// offset. E.g. "Please updateAdditionalData=xyz" gives ind 13,
									// url "xyz" and message "Please update". A description
									// starting with the marker leaves only the url, and one
									// without the marker stays whole as the message with an empty
									// url.
									int ind = message.indexOf("AdditionalData=");
									if (ind == 0) {
										url = message.substring(ind + 15, message.length());
										message = "";
									} else if (ind > 0) {
										url = message.substring(ind + 15, message.length()); // the element 15 is the length of the word
										message = message.substring(0, ind);
									}
								}

								// Only a minor local version reports an update, with the update
								// flag and the parsed message and url; otherwise the parsed text
								// is dropped.
								if (isMinor) {
									if (callback != null) {
										callback.sendCheckVersionSuccessfulWithUpdate(update, message, url);
									}
								} else {
									if (callback != null) {
										callback.sendCheckVersionSuccessfulWithoutUpdate();
									}
								}
							}
						});
			} catch (LeapException exception) {
				if (callback != null) {
					callback.sendCheckVersionFailed(new LeapError(exception));
				}
			}
		} else {
			if (callback != null) {
				LeapError leapError = new LeapError(789, "Application");
				leapError.description = "No network";
				callback.sendCheckVersionFailed(leapError);
			}
		}
	}

	/**
	 * PoisonPillDelegate entry point; pills for other account codes are ignored. Re-sorting here
	 * keeps priority order even if start never ran.
	 */
	public void execute(String accountCode, String subscriberCode) {
		if (accountCode.equals(configAccountCode)) {
			Collections.sort(modulesList, MODULES_COMPARATOR);

			for (Module module : modulesList) {
				module.executePoissonPill(subscriberCode);
			}
		}
	}

	/**
	 * Calls modules in the list's current order, which is priority order only after start or
	 * execute has sorted it.
	 */
	public void notifyLogin(String subscriberCode) {
		for (Module module : modulesList) {
			module.notifyLogin(subscriberCode);
		}
	}

	@Override
	public SubscriberInfoVO getLastSubscriberLoggedIn() {
		SubscriberInfoVO lastSubsc = null;
		try {
			UtilityService utilityService = this.mobileLibraryManager.getUtilityService();
			lastSubsc = utilityService.getLastSubscriberLoggedIn();
		} catch (LeapException e) {
			e.printStackTrace();
		}
		return lastSubsc;
	}

	public boolean isConciliationMode() {
		return this.mobileLibraryManager.isConciliationMode();
	}
}
