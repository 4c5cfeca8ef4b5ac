/*
 * Checks the guest path from the login screen: the main screen opens anonymous with Log in in its
 * menu, and after a restart the app returns straight to an anonymous main screen.
 */
package com.nordenia.start;

import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.testing.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** Guest login */
public class GuestJobTest extends AppTest {

	@Test
	public void entersAsGuest() throws Exception {
		app.load("start/data.json");
		app.start().back().press("Enter as guest");
		MainActivity main = app.waitFor(MainActivity.class);
		assertTrue(main.isAnonymous());
		assertTrue(app.describe(), app.describe().contains("| Log in)"));
	}

	@Test
	public void aGuestIsLoggedInAgainAtTheNextStart() throws Exception {
		app.load("start/data.json");
		app.start().back().press("Enter as guest");
		app.waitFor(MainActivity.class);
		app.restart();
		assertTrue(app.waitFor(MainActivity.class).isAnonymous());
	}
}
