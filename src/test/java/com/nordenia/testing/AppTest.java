package com.nordenia.testing;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A test of the app from its start: each test gets {@code app}, an {@link AppHarness} with the platform
 * stand-in started (empty: load data or seed it, then {@code app.start()}) and the host's parts Robolectric
 * leaves undone or does otherwise (downloads, the PDF renderer, a field's filter); after the test the app, the library
 * and the stand-in are shut down and the statics put back, so the next test is a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostDownloads.class, HostPdfRenderer.class, HostPdfRenderer.HostPage.class, HostFilter.class })
public abstract class AppTest {

	protected AppHarness app;

	@Before
	public void openApp() throws Exception {
		// A new harness for every test, so nothing carries over from one test to the next.
		app = new AppHarness();
	}

	@After
	public void closeApp() throws Exception {
		// JUnit runs @After even when @Before failed; app is then null because AppHarness's
		// constructor threw, and there is nothing to close.
		if (app != null) {
			app.close();
		}
	}
}
