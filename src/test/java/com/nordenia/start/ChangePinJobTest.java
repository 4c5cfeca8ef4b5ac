package com.nordenia.start;

import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.authenticator.ChangePinActivity;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.testing.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The forced change of PIN (a user who has not chosen a PIN yet) */
public class ChangePinJobTest extends AppTest {

	@Test
	public void changesThePinAtTheFirstLogin() throws Exception {
		app.load("start/data.json");
		app.server.addSubscriber("lee@example.com", "JANGILMORE", "112233", "Lee", "Wong");
		app.login("lee@example.com", "112233");
		assertTrue(app.describe(), app.top() instanceof ChangePinActivity);
		app.type("stencil__authenticator_changepin_newpin", "445566").type("stencil__authenticator_changepin_confirmpin", "445566");
		app.press("Next");
		assertEquals("[Change PIN, Your PIN has been changed., <OK>]", app.texts().toString());
		app.press("OK").press("Close");
		app.waitFor(MainActivity.class);
		app.restart();
		app.loginToMain("lee@example.com", "445566");
	}

	@Test
	public void refusesDifferentPinsAndBackLogsOut() throws Exception {
		app.load("start/data.json");
		app.server.addSubscriber("lee@example.com", "JANGILMORE", "112233", "Lee", "Wong");
		app.login("lee@example.com", "112233");
		app.type("stencil__authenticator_changepin_newpin", "445566").type("stencil__authenticator_changepin_confirmpin", "445567");
		app.press("Next");
		assertEquals("[Error, The PINs do not match., <OK>]", app.texts().toString());
		// After the mismatch nothing is typed again, so this second Next is expected to report a
		// missing PIN rather than a mismatch.
		app.press("OK").press("Next");
		assertEquals("[Error, The PIN is required., <OK>]", app.texts().toString());
		app.press("OK").press("Back");
		app.waitFor(LoginActivity.class);
		app.login("lee@example.com", "112233");
		assertTrue(app.describe(), app.top() instanceof ChangePinActivity);
	}
}
