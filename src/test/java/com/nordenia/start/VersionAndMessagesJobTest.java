package com.nordenia.start;

import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.authenticator.MessageToUserActivity;
import com.nordenia.stubs.platform.PlatformServer;
import com.nordenia.testing.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The version check and the messages to the user after login, then the main screen */
public class VersionAndMessagesJobTest extends AppTest {

	@Test
	public void pagesThroughTheMessagesThenOpensTheMainScreen() throws Exception {
		app.load("start/data.json");
		app.server.postMessage("ann@example.com", "JANGILMORE", "MessageForUser",
				PlatformServer.messageForUser("Jangilmore", "Your order 1001 has shipped.", ""));
		app.login("ann@example.com", "135792");
		assertTrue(app.top() instanceof MessageToUserActivity);
		// The order of the two messages is not fixed: one is posted here and the other is not, so
		// both texts are kept and checked together further down.
		String first = app.texts().get(1);
		assertEquals("<Next>", app.texts().get(2));
		app.press("Next");
		String second = app.texts().get(1);
		// The last page shows Close and Back instead of Next.
		assertEquals("[Messages, " + second + ", <Close>, <Back>]", app.texts().toString());
		app.press("Back");
		assertEquals("[Messages, " + first + ", <Next>]", app.texts().toString());
		assertTrue((first + second).contains("Your order 1001 has shipped.") && (first + second).contains("spring catalog"));
		app.press("Next").press("Close");
		app.waitFor(MainActivity.class);
	}

	@Test
	public void anOptionalUpdateIsOfferedAndCanBeLeftForLater() throws Exception {
		app.load("start/data.json");
		app.server.setApplicationVersion("JANGILMORE", "SALESFACTOR", 2, "Version 2 has a new catalog viewer.", false);
		app.login("ann@example.com", "135792");
		assertEquals("[New version, Version 2 has a new catalog viewer., <Accept>]", app.texts().toString());
		app.press("Accept").press("Close");
		app.waitFor(MainActivity.class);
	}

	@Test
	public void aRequiredUpdateClosesTheApp() throws Exception {
		app.load("start/data.json");
		app.server.setApplicationVersion("JANGILMORE", "SALESFACTOR", 2, "Please update the app.", true);
		app.login("ann@example.com", "135792");
		assertEquals("[New version, Please update the app., <Accept>]", app.texts().toString());
		app.press("Accept");
		assertTrue(app.closed());
	}
}
