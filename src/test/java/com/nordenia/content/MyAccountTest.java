/*
 * Covers the My account screen. It updates the profile and the PIN and proves the new PIN by
 * restarting and logging in again. It checks that a name with a disallowed character disables
 * Update. Reset badges must blank the unread counts, and Reconcile must switch the library into
 * reconciliation mode. It also checks that at least one language must be saved and that the chosen
 * ones become platform clearances. The last test checks that the merchant-account request form
 * opens with the user's email filled in.
 */
package com.nordenia.content;

import android.widget.TextView;

import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stubs.platform.Subscriber;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** My account: my data, PIN, badges, reconcile, languages, merchant-account request */
public class MyAccountTest extends ContentTest {

	@Test
	public void myDataAndPinAreChanged() throws Exception {
		myAccount();
		app.type("stencil__myaccount_last_name_edit", "Lane");
		app.press("Update");
		app.waitForText("Your data has been updated.");
		// The platform profile is read through reflection, not through the screen.
		assertEquals("Lane", profile(ann).getString("LastName"));
		app.press("OK");

		app.type("stencil__pin", "246813").type("stencil__confirmpin", "246813");
		app.press("Change PIN");
		app.waitForText("Your PIN has been changed.");
		// The restart proves the new PIN was stored, not just shown.
		app.restart();
		app.login(EMAIL, "246813");
		app.waitFor(MainActivity.class);
	}

	@Test
	public void invalidNameIsRefused() throws Exception {
		myAccount();
		app.type("stencil__myaccount_first_name_edit", "Ann!");
		// The exclamation mark disables Update; a valid name enables it again.
		assertFalse(app.find("Update").isEnabled());
		app.type("stencil__myaccount_first_name_edit", "Anna");
		assertTrue(app.find("Update").isEnabled());
	}

	@Test
	public void resetBadgesMarksTheContentRead() throws Exception {
		loginWithContent();
		assertEquals("1 1 3", count("Messages") + " " + count("Videos") + " " + count("Documents"));
		open("My account");
		app.press("Reset badges");
		app.press("OK");
		app.waitForText("All content is marked as read.");
		// All three counts are blank, which leaves only the two separating spaces.
		assertEquals("  ", count("Messages") + " " + count("Videos") + " " + count("Documents"));
	}

	@Test
	public void reconcileStartsTheLibrarysReconciliation() throws Exception {
		myAccount();
		app.press("Reconcile");
		app.press("OK");
		assertFalse(app.find("Reconcile").isEnabled());
		// The library's singleton is checked directly, since the screen only shows a disabled
		// button.
		assertTrue(com.nordenia.leaplibrary.impl.MobileLibraryFactory.getInstance().isConciliationMode());
	}

	@Test
	public void languagesNeedOneAndAreAssignedOnThePlatform() throws Exception {
		myAccount();
		app.press("Languages");
		app.press("English");
		app.press("Save");
		// Deselecting the only language and saving is refused with a prompt.
		assertTrue(app.describe(), app.texts().contains("Choose at least one language."));
		app.press("OK");
		app.press("English");
		app.press("Spanish");
		app.press("Save");
		app.waitForText("Spanish");
		assertEquals("MyAccountFragment", screen());
		String clearances = ann.clearances(account).toString();
		// The saved clearances name both realms.
		assertTrue(clearances, clearances.contains("\"Realm\":\"English\"") && clearances.contains("\"Realm\":\"Spanish\""));
	}

	@Test
	public void merchantAccountRequestOpensUntilRequested() throws Exception {
		// No earlier merchant-account request is recorded, so Cancel first dismisses what the main
		// screen shows after login.
		seed(false);
		app.login(EMAIL, PIN);
		app.waitFor(MainActivity.class);
		app.press("Cancel");
		open("My account");
		app.press("Request a merchant account");
		assertEquals("MerchantAccountRequestFragment", screen());
		// The form is filled in with the logged-in email.
		assertEquals(EMAIL, ((TextView) app.find("networkbuilder__email")).getText().toString());
	}

	/** Logs Ann in and opens My account */
	private void myAccount() throws Exception {
		seed();
		app.login(EMAIL, PIN);
		app.waitFor(MainActivity.class);
		open("My account");
	}

	/** The profile the platform keeps for a subscriber (the stand-in holds it to itself) */
	private static JSONObject profile(Subscriber s) throws Exception {
		// Reflection on a private field, so renaming that field breaks this helper.
		Field profile = Subscriber.class.getDeclaredField("profile");
		profile.setAccessible(true);
		return (JSONObject) profile.get(s);
	}
}
