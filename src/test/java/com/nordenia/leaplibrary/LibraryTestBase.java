package com.nordenia.leaplibrary;

import android.content.Context;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.delegates.MobileLibraryManagerDelegate;
import com.nordenia.leaplibrary.clickthrough.impl.ClickthroughModuleFactory;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.litecontent.impl.LiteContentMModuleFactory;
import com.nordenia.leaplibrary.messaging.impl.MessagingModuleFactory;
import com.nordenia.leaplibrary.virtualtables.impl.VirtualTablesModuleFactory;
import com.nordenia.stencil.lib.R;
import com.nordenia.stubs.platform.PlatformServer;
import com.nordenia.testing.HostDownloads;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.net.URI;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the platform stand-in on the port of the URL_CENTRAL setting and the library as the director
 * starts it (the modules the stencil services register, the parameters DirectorServiceImpl.start builds
 * from the settings); shuts both down after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloads.class)
public abstract class LibraryTestBase {

	/**
	 * A six-digit PIN; the library refuses a two-digit one.
	 */
	protected static final String PIN = "135792";

	protected Context context;
	protected PlatformServer server;
	protected MobileLibraryManager library;
	protected String account;

	/**
	 * The handler in place before the library starts, put back after each test.
	 */
	private final Thread.UncaughtExceptionHandler uncaught = Thread.getDefaultUncaughtExceptionHandler();

	@Before
	public void startLibrary() throws Exception {
		context = RuntimeEnvironment.getApplication();
		account = context.getString(R.string.ACCOUNT_CODE);
		// The server listens on URL_CENTRAL's port, so the library reaches it at its configured
		// URL.
		int port = URI.create(context.getString(R.string.URL_CENTRAL)).getPort();
		// the port is fixed: wait while another run on this machine holds it
		for (long end = System.currentTimeMillis() + 120000; server == null;) {
			try {
				// Retries every half second for up to two minutes, then rethrows the
				// BindException.
				server = PlatformServer.start(port);
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
		// Gives the account the WELCOME activation code, with the Distributor realm at ring 1;
		// signup uses it.
		server.addActivationCode(account, "WELCOME", "Distributor", 1);
		library = MobileLibraryFactory.getInstance();
		// The modules are registered before startup.
		library.registerModule(MessagingModuleFactory.getInstance());
		library.registerModule(LiteContentMModuleFactory.getInstance());
		library.registerModule(VirtualTablesModuleFactory.getInstance());
		library.registerModule(ClickthroughModuleFactory.getInstance());
		// The startup parameters come from the same resources the app uses; the keys must match
		// the names the library reads.
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("debug", String.valueOf(context.getResources().getBoolean(R.bool.debug)));
		params.put("applicationcode", context.getString(R.string.APPLICATION_CODE));
		params.put("urlleapcentral", context.getString(R.string.URL_CENTRAL));
		params.put("applicationversion", context.getString(R.string.APPLICATION_VERSION));
		params.put("urlwebsocket", context.getString(R.string.URL_WEBSOCKET));
		params.put("priorityfeeds", context.getString(R.string.PRIORITY_FEEDS));
		params.put("logMode", String.valueOf(context.getResources().getBoolean(R.bool.LOG_MODE)));
		params.put("accountcode", account);
		params.put("activationcode", context.getString(R.string.ACTIVATION_CODE));
		params.put("max_use_reports_queue_size", context.getString(R.string.MAX_USE_REPORTS_QUEUESIZE));
		params.put("excludedreports", context.getString(R.string.EXCLUDED_REPORTS));
		params.put("autoacceptoondemand", String.valueOf(context.getResources().getBoolean(R.bool.AUTOACCEPT_ONDEMAND)));
		params.put("timeoutinseconds", context.getString(R.string.BackgroundTimeoutInSeconds));
		Answer started = new Answer();
		// Startup runs asynchronously; the test waits until the delegate gets startupSuccessful.
		library.startup(context, params, null, started.as(MobileLibraryManagerDelegate.class));
		started.await("startupSuccessful");
	}

	@After
	public void stopLibrary() throws Exception {
		Answer stopped = new Answer();
		library.shutdown(stopped.as(MobileLibraryManagerDelegate.class));
		// Shutdown is awaited before the server stops.
		stopped.await("shutdownSuccessful");
		server.stop();
		// the library's startup makes any uncaught exception shut it down: not for the tests after this one
		Thread.setDefaultUncaughtExceptionHandler(uncaught);
	}

	/** Signs up a subscriber of the app's account with the activation code, as the sign-up screens do */
	protected void signup(String email) throws Exception {
		// Every signup uses PIN, so a later login with PIN works for it.
		library.getAccountNamedService().signup(email, "Ann", "Lee", PIN, "", "", account, "WELCOME", "D100");
	}

	interface Condition {
		boolean met() throws Exception;
	}

	/** Waits up to 30 seconds for what the library does on its own threads */
	static void await(String what, Condition condition) throws Exception {
		// The condition is checked before each sleep, so one already met returns at once; polling
		// is every 200 ms.
		for (long end = System.currentTimeMillis() + 30000; !condition.met();) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	/** A delegate of any interface that keeps the first call it gets (its method name and arguments) */
	static class Answer implements InvocationHandler {
		private final CountDownLatch done = new CountDownLatch(1);
		volatile String method;
		volatile Object[] args;

		<T> T as(Class<T> delegate) {
			// A dynamic proxy of the delegate interface routes every call to invoke.
			return delegate.cast(Proxy.newProxyInstance(delegate.getClassLoader(), new Class<?>[] { delegate }, this));
		}

		public Object invoke(Object proxy, Method called, Object[] arguments) throws Exception {
			// equals, hashCode and toString on the proxy are answered by this object and are not
			// recorded.
			if (called.getDeclaringClass() == Object.class) {
				return called.invoke(this, arguments);
			}
			// Only the first call is kept; later calls are ignored and return null.
			if (method == null) {
				method = called.getName();
				args = arguments;
				done.countDown();
			}
			return null;
		}

		void await(String expected) throws InterruptedException {
			// Waits at most 30 seconds for the first call.
			assertTrue("no answer", done.await(30, TimeUnit.SECONDS));
			// Comparing the method name joined with the args makes a failure show both calls with
			// their arguments.
			assertEquals(expected + Arrays.toString(args), method + Arrays.toString(args));
		}
	}
}
