package com.nordenia.start;

import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.stencil.lib.ui.authenticator.SecurityCodeActivity;
import com.nordenia.testing.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The splash starts the library and routes to the first-run, login or (guest) main screen */
public class SplashJobTest extends AppTest {

	@Test
	public void startsTheLibraryAndOpensTheFirstRunScreen() throws Exception {
		app.load("start/data.json");
		app.start();
		assertTrue(MobileLibraryFactory.getInstance().isInitialized());
		assertTrue(app.describe(), app.top() instanceof SecurityCodeActivity);
		// The first-run screen starts before the splash finishes.
		assertEquals("[start: SplashActivity, started SplashActivity, started SecurityCodeActivity, finished SplashActivity]",
				app.log().toString());
	}

	@Test
	public void aKnownUserIsSentToTheLoginScreen() throws Exception {
		app.load("start/data.json");
		app.loginToMain("ann@example.com", "135792");
		// After one login, a restart opens the login screen, not the first-run screen.
		app.restart();
		assertTrue(app.describe(), app.top() instanceof LoginActivity);
	}

	@Test
	public void aSecondLaunchInTheSameProcessEndsIt() throws Exception {
		app.load("start/data.json");
		app.start();
		// A second launch in the same process closes the app.
		app.start();
		assertTrue(app.closed());
	}

	@Test
	public void theMainScreenWithoutTheLibraryGoesBackThroughTheSplash() throws Exception {
		app.load("start/data.json");
		app.loginToMain("ann@example.com", "135792");
		app.press("Cancel");
		// The app goes to the background; restartAtTop then brings the top screen back in a new
		// process, with the library not started.
		app.leave();
		// the process was ended in the background; Android brings the main screen back in a new process
		app.restartAtTop();
		// The main screen without the library hands over to the splash, which routes to login.
		assertTrue(app.describe(), app.top() instanceof LoginActivity);
	}
}
