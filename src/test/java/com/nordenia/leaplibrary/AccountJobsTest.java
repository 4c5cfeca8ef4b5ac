/*
 * Calls the library's account services directly against the server that the base class starts, one
 * job per test: sign-up, online and offline login, profile update with an extension, PIN change,
 * PIN recovery by mail, clearances, the version check and push registration. A subscriber comes
 * either from signup, which uses the WELCOME activation code the base class adds, or from adding
 * one on the server. Each result is checked in the library's local profile or on the server.
 */
package com.nordenia.leaplibrary;

import android.content.Context;
import android.net.ConnectivityManager;

import com.nordenia.leaplibrary.api.AccountNamedService;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.delegates.UtilityServiceDelegate;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs: sign up, log in online and offline, profile, PIN, clearances, version, push */
public class AccountJobsTest extends LibraryTestBase {

	@Test
	public void signupRegistersActivatesAndLogsIn() throws Exception {
		signup("ann@example.com");
		Profile profile = library.getProfileService().getCurrentProfile();
		assertEquals("ann@example.com#" + account, profile.email);
		assertTrue(server.subscriber("ann@example.com").isActiveIn(account));
		assertEquals(account, library.getAccountHandlingService().getCurrentAccount());
	}

	@Test
	public void loginOnline() throws Exception {
		server.addSubscriber("bob@example.com", account, PIN, "Bob", "Stone");
		library.getAccountNamedService().login("bob@example.com", account, PIN, true);
		Profile profile = library.getProfileService().getCurrentProfile();
		assertEquals("Bob", profile.firstName);
		assertEquals(server.subscriber("bob@example.com").id, library.getProfileService().getCurrentSubscriber());
	}

	@Test
	public void loginOfflineChecksTheStoredHashedPin() throws Exception {
		server.addSubscriber("bob@example.com", account, PIN, "Bob", "Stone");
		AccountNamedService accounts = library.getAccountNamedService();
		accounts.login("bob@example.com", account, PIN, true);
		// The online login before this line is what the offline logins below check the PIN
		// against.
		library.getProfileService().logout();
		// Clearing the active network in Robolectric's ConnectivityManager shadow makes the
		// library see no connectivity for the logins that follow.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		try {
			accounts.login("bob@example.com", account, "246801", true);
			fail("wrong PIN taken");
		} catch (LeapException e) {
			// Offline, the wrong PIN gives 316; online, a wrong PIN gives 22, as the PIN change
			// test below shows.
			assertEquals(316, e.code);
		}
		accounts.login("bob@example.com", account, PIN, true);
		assertEquals("Bob", library.getProfileService().getCurrentProfile().firstName);
	}

	@Test
	public void profileReadAndUpdate() throws Exception {
		signup("ann@example.com");
		ProfileService profiles = library.getProfileService();
		Profile profile = profiles.getCurrentProfile();
		profile.mobilePhone = "555-0101";
		// The key, application and account code set here are the same three values findExtension
		// uses to read the extension back after the profile is updated and retrieved.
		Extension extension = (Extension) profile.createExtensionVO();
		extension.key = "AutoPin";
		extension.type = "String";
		extension.value = "false";
		extension.application = "SALESFACTOR";
		extension.accountCode = account;
		profile.writeExtension(extension);
		profiles.updateProfile(profile);
		Profile read = profiles.retrieveProfile();
		assertEquals("555-0101", read.mobilePhone);
		assertEquals("false", read.findExtension("AutoPin", "SALESFACTOR", account).value);
	}

	@Test
	public void changePinTakesTheNewPinAtTheNextLogin() throws Exception {
		signup("ann@example.com");
		library.getProfileService().changePassword("975310", "975310");
		library.getProfileService().logout();
		try {
			library.getAccountNamedService().login("ann@example.com", account, PIN, true);
			fail("old PIN taken");
		} catch (LeapException e) {
			// 22 is the code that LibraryRulesTest pairs with the text for credentials that are
			// not valid.
			assertEquals(22, e.code);
		}
		library.getAccountNamedService().login("ann@example.com", account, "975310", true);
	}

	@Test
	public void recoverAndResetPinMailATemporaryPin() throws Exception {
		server.addSubscriber("bob@example.com", account, PIN, "Bob", "Stone");
		AccountNamedService accounts = library.getAccountNamedService();
		accounts.recoverPassword("bob@example.com", account);
		accounts.resetPassword("bob@example.com", account, "");
		// Recovery and reset each send one mail, so the second mail holds the temporary PIN.
		assertEquals(2, server.mails().size());
		String body = server.mails().get(1).getString("body");
		// Keeps the first run of six digits: a body such as "Your PIN is 482913." yields 482913.
		String pin = body.replaceAll("\\D*(\\d{6}).*", "$1");
		accounts.login("bob@example.com", account, pin, true);
		// A login with the mailed temporary PIN succeeds but flags the profile as needing a PIN
		// change.
		assertTrue(library.getProfileService().getCurrentProfile().requiresPwdChange);
	}

	@Test
	public void clearancesOfTheAccount() throws Exception {
		signup("ann@example.com");
		// The base class's activation code gives signup a Distributor clearance at ring 1. This
		// adds an English one at ring 2, so the list holds two entries, Distributor first.
		server.setClearance("ann@example.com", account, "English", 2);
		ClearanceLevelVOList clearances = library.getAccountHandlingService().getClearances(account);
		assertEquals(2, clearances.size());
		assertEquals("Distributor", clearances.get(0).realm);
		assertEquals(2, clearances.get(1).ring);
	}

	@Test
	public void checkVersionReportsARequiredUpdate() throws Exception {
		server.setApplicationVersion(account, "SALESFACTOR", 2, "Catalogs of the new season", true);
		Answer answer = new Answer();
		// checkVersion answers through a delegate. Answer keeps its first callback so the test can
		// wait for that method and read its three arguments: two flags, both true here, and a
		// LeapException whose description is the server's version text.
		library.getUtilityService().checkVersion(account, "SALESFACTOR", "Android", "Android phone", answer.as(UtilityServiceDelegate.class));
		answer.await("checkVersionSuccessfulILocalVersionIsMinor");
		assertEquals(true, answer.args[0]);
		assertEquals(true, answer.args[1]);
		assertEquals("Catalogs of the new season", ((LeapException) answer.args[2]).description);
	}

	@Test
	public void pushTokenIsRegistered() throws Exception {
		signup("ann@example.com");
		library.getUtilityService().registerPushToken("token-1");
		assertEquals("token-1", server.pushTokens("ann@example.com").get(0));
	}
}
