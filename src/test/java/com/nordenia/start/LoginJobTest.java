package com.nordenia.start;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.nordenia.leaplibrary.commons.device.DeviceInformation;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.testing.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in with user name and PIN; log out */
public class LoginJobTest extends AppTest {

	@Test
	public void logsInWithUserNameAndPin() throws Exception {
		app.load("start/data.json");
		app.login("ann@example.com", "135792");
		app.press("Close");
		app.waitFor(MainActivity.class);
		assertTrue(MobileLibraryFactory.getInstance().getProfileService().isLogged());
		assertTrue(app.describe(), app.describe().contains("(menu: SalesFactor | Catalogs | Messages"));
	}

	/** A device that does not let the app read the phone's id (as from Android 10) logs in, with an id of its own */
	@Test
	public void logsInWhenThePhonesIdCannotBeRead() throws Exception {
		// The phone-state permission is denied on the shadow TelephonyManager before anything
		// runs, so the app must use an id of its own; the test only requires that id to be
		// non-empty.
		shadowOf((TelephonyManager) app.application.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		app.load("start/data.json");
		app.login("ann@example.com", "135792");
		app.press("Close");
		app.waitFor(MainActivity.class);
		assertFalse("empty device id", DeviceInformation.getDeviceId(app.application).isEmpty());
	}

	@Test
	public void refusesAWrongPinWithThePlatformsMessage() throws Exception {
		app.load("start/data.json");
		app.login("ann@example.com", "111111");
		assertTrue(app.top() instanceof LoginActivity);
		assertEquals("[Error, Authentication credentials not valid., <OK>]", app.texts().toString());
		app.press("OK");
		app.type("stencil__authenticator_login_pin_edit", "135792").press("Close");
		app.waitFor(MainActivity.class);
	}

	@Test
	public void aDisabledDeviceIsRefusedAndTheAppCloses() throws Exception {
		app.load("start/data.json");
		app.server.wipe("ann@example.com");
		app.login("ann@example.com", "135792");
		assertEquals("[Error, This device has been disabled for this account. Please contact your sponsor., <OK>]", app.texts().toString());
		app.press("OK");
		assertTrue(app.closed());
	}

	@Test
	public void logsOut() throws Exception {
		app.load("start/data.json");
		app.loginToMain("ann@example.com", "135792");
		// Cancel dismisses the dialog that loginToMain leaves shown on the main screen; only then
		// is the drawer menu opened for Log out.
		app.press("Cancel").menu().press("Log out");
		app.press("OK");
		app.waitFor(LoginActivity.class);
		assertFalse(MobileLibraryFactory.getInstance().getProfileService().isLogged());
	}
}
