package com.nordenia.start;

import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.authenticator.ForgotPinActivity;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.testing.AppTest;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Forgot PIN, by e-mail and by distributor id (the forgot-PIN web call) */
public class ForgotPinJobTest extends AppTest {

	@Test
	public void sendsANewPinByEmail() throws Exception {
		app.load("start/data.json");
		// With no known user, start() stops at the first-run screen, so back() is needed to reach
		// the login screen that holds the Forgot PIN link.
		app.start().back().press("Forgot PIN");
		app.type("popupEditTextEmail", "ann@example.com").press("Reset PIN");
		assertEquals("[Forgot PIN, We have sent you an e-mail with the steps to reset your PIN., <OK>]", app.texts().toString());
		app.press("OK");
		app.waitFor(LoginActivity.class);
		loginWithTheMailedPin();
	}

	@Test
	public void sendsANewPinByDistributorId() throws Exception {
		app.load("start/data.json");
		app.start().back().press("Forgot PIN");
		app.type("popupEditTextDistributorId", "D100").type("popupEditTextPassword", "ann-web").press("Next");
		assertEquals("[Forgot PIN, We have sent you an e-mail with the steps to reset your PIN., <OK>]", app.texts().toString());
		app.press("OK");
		app.waitFor(LoginActivity.class);
		loginWithTheMailedPin();
	}

	@Test
	public void refusesAnUnknownUserOrAWrongDistributorPassword() throws Exception {
		app.load("start/data.json");
		app.start().back().press("Forgot PIN");
		app.type("popupEditTextEmail", "nobody@example.com").press("Reset PIN");
		assertEquals("[Subscriber not found., <OK>]", app.texts().toString());
		// Pressing Next with the distributor id and password still empty gets the form's
		// fields-marked-in-red error.
		app.press("OK").press("Next");
		assertEquals("[Error, Please review the fields marked in red., <OK>]", app.texts().toString());
		app.press("OK").type("popupEditTextDistributorId", "D100").type("popupEditTextPassword", "guess").press("Next");
		assertEquals("[Invalid distributor id or password, <OK>]", app.texts().toString());
		app.press("OK");
		assertTrue(app.top() instanceof ForgotPinActivity);
		assertEquals(0, app.server.mails().size());
	}

	/** The platform mailed a new PIN; the user logs in with it */
	private void loginWithTheMailedPin() throws Exception {
		assertEquals(1, app.server.mails().size());
		JSONObject mail = app.server.mails().get(0);
		assertEquals("ann@example.com", mail.getString("to"));
		// The regex keeps only the six digits after "PIN is": a body "Your new PIN is 482913."
		// yields "482913", while a body without that phrase comes back whole and the login fails.
		String pin = mail.getString("body").replaceAll(".*PIN is (\\d{6}).*", "$1");
		app.type("stencil__authenticator_login_username_edit", "ann@example.com").type("stencil__authenticator_login_pin_edit", pin);
		app.press("Close").waitFor(MainActivity.class);
	}
}
