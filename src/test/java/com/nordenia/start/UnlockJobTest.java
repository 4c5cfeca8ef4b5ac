/*
 * Checks the lock that follows a session timeout. leave() sends the app to the background,
 * fireAlarms() fires the alarms the app set, and comeBack() must show the unlock screen with the
 * user name as its first text. The PIN is only typed, with no button pressed, and a second timeout
 * must lock again. Switch user leads to the login screen, where another seeded user logs in.
 */
package com.nordenia.start;

import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.stencil.lib.ui.authenticator.UnlockActivity;
import com.nordenia.testing.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Unlock after the session timed out in the background; switch user */
public class UnlockJobTest extends AppTest {

	@Test
	public void unlocksWithThePinAfterTheTimeout() throws Exception {
		app.load("start/data.json");
		app.loginToMain("ann@example.com", "135792");
		app.press("Cancel").leave().fireAlarms().comeBack();
		assertTrue(app.describe(), app.top() instanceof UnlockActivity);
		assertEquals("ann@example.com", app.texts().get(0));
		// The wrong PIN is refused as soon as all six digits are typed, with no button pressed.
		app.type("stencil__authenticator_login_pin_edit", "111111");
		assertEquals("[Error, The login failed. Please check your user name and PIN., <OK>]", app.texts().toString());
		app.press("OK").type("stencil__authenticator_login_pin_edit", "135792");
		app.waitFor(MainActivity.class);
		app.leave().fireAlarms().comeBack();
		assertTrue("a second timeout locks again: " + app.describe(), app.top() instanceof UnlockActivity);
	}

	@Test
	public void switchesUser() throws Exception {
		app.load("start/data.json");
		app.addUser("kim@example.com", "246810", "Kim", "Park");
		app.loginToMain("ann@example.com", "135792");
		app.press("Cancel").leave().fireAlarms().comeBack();
		app.press("Switch user");
		app.waitFor(LoginActivity.class);
		app.type("stencil__authenticator_login_username_edit", "kim@example.com").type("stencil__authenticator_login_pin_edit", "246810");
		app.press("Close");
		app.waitFor(MainActivity.class);
	}
}
