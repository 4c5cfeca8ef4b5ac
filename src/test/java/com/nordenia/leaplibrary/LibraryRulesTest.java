/*
 * Checks rules shared by the library's jobs, mostly as an error code paired with the library's own
 * text: an email in use, a malformed PIN, no server and no local profile, the lock-out after five
 * wrong PINs and the remote wipe. It also checks the renewal of an ended session and GUIDs derived
 * from text. assertError runs a Call and requires a LeapException whose code matches and whose
 * description equals the string resource read through the context.
 */
package com.nordenia.leaplibrary;

import com.nordenia.leaplibrary.api.AccountNamedService;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.commons.utils.Validator;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the jobs rest on: error texts, the lock-out, session renewal, remote wipe, name-based GUIDs */
public class LibraryRulesTest extends LibraryTestBase {

	@Test
	public void errorsCarryTheirLfdkTexts() throws Exception {
		server.addSubscriber("bob@example.com", account, PIN, "Bob", "Stone");
		assertError(6, R.string.LFDK_ERROR__EMAIL_IN_USE, new Call() {
			public void run() throws Exception {
				signup("bob@example.com");
			}
		});
		assertError(303, R.string.LFDK_ERROR__PIN_FORMAT_NOT_CORRECT, new Call() {
			public void run() throws Exception {
				library.getAccountNamedService().login("bob@example.com", account, "12", false);
			}
		});
		// With the server stopped and no successful login of bob before, there is neither
		// connectivity nor a local profile, which gives 317.
		server.stop();
		assertError(317, R.string.LFDK_ERROR__LOCAL_PROFILE_NOR_CONNECTIVITY, new Call() {
			public void run() throws Exception {
				library.getAccountNamedService().login("bob@example.com", account, PIN, false);
			}
		});
	}

	@Test
	public void failedLoginsLockOutForTenSecondsAfterTheFifth() throws Exception {
		server.addSubscriber("bob@example.com", account, PIN, "Bob", "Stone");
		final AccountNamedService accounts = library.getAccountNamedService();
		Call wrongPin = new Call() {
			public void run() throws Exception {
				accounts.login("bob@example.com", account, "246801", false);
			}
		};
		// Five wrong PINs in a row each fail with 22; the sixth attempt is refused with 363 even
		// though its PIN is right.
		for (int i = 0; i < 5; i++) {
			assertError(22, R.string.LFDK_ERROR__AUTHENTICATION_CREDENTIALS_NOT_VALID, wrongPin);
		}
		long lockedAt = System.currentTimeMillis();
		assertError(363, R.string.LFDK_ERROR__RELOGIN_ERROR, new Call() {
			public void run() throws Exception {
				accounts.login("bob@example.com", account, PIN, false);
			}
		});
		// Sleeps until 10.5 seconds after the lock began, half a second past the ten-second
		// lock-out, so the right PIN must be accepted again.
		Thread.sleep(10500 - (System.currentTimeMillis() - lockedAt));
		accounts.login("bob@example.com", account, PIN, false);
	}

	@Test
	public void anEndedSessionIsRenewedWithTheDevicePassword() throws Exception {
		server.addSubscriber("bob@example.com", account, PIN, "Bob", "Stone");
		library.getAccountNamedService().login("bob@example.com", account, PIN, true);
		// The server ends every session after the login, so the push registration only succeeds if
		// the library opens a new session by itself.
		server.endSessions();
		library.getUtilityService().registerPushToken("token-2");
		assertEquals("token-2", server.pushTokens("bob@example.com").get(0));
	}

	@Test
	public void aRemoteWipeRefusesTheLoginAndRemovesTheLocalProfile() throws Exception {
		server.addSubscriber("bob@example.com", account, PIN, "Bob", "Stone");
		final AccountNamedService accounts = library.getAccountNamedService();
		accounts.login("bob@example.com", account, PIN, true);
		library.getProfileService().logout();
		// The wipe is set after logout and takes effect at the next login. That login is refused
		// with 367 and removes the stored profile, and the login after it is accepted again.
		server.wipe("bob@example.com");
		assertError(367, R.string.LFDK_ERROR__CANNOT_LOGIN_POISONPILL_EXECUTED, new Call() {
			public void run() throws Exception {
				accounts.login("bob@example.com", account, PIN, true);
			}
		});
		assertFalse(accounts.existProfile("bob@example.com", account));
		accounts.login("bob@example.com", account, PIN, true);
	}

	@Test
	public void guidsOfATextAreAlwaysTheSame() {
		// The same text always gives the same GUID and a different subscriber gives another, so
		// ids built from a feed and a subscriber can be recomputed.
		String feedTable = GUID.string2GUID("feed-1" + "subscriber-1");
		assertEquals(feedTable, GUID.string2GUID("feed-1" + "subscriber-1"));
		assertNotEquals(feedTable, GUID.string2GUID("feed-1" + "subscriber-2"));
		assertTrue(Validator.isValidGuid(feedTable));
		// A GUID built from a number prints that number in hex first: 0x1234abcd gives
		// "1234abcd-".
		assertTrue(new GUID(0x1234abcdL).toString().startsWith("1234abcd-"));
	}

	interface Call {
		void run() throws Exception;
	}

	/**
	 * A call that returns without throwing fails the test; e.toString() makes a wrong code
	 * readable in the failure.
	 */
	private void assertError(int code, int text, Call call) throws Exception {
		try {
			call.run();
			fail("no error " + code);
		} catch (LeapException e) {
			assertEquals(e.toString(), code, e.code);
			assertEquals(context.getString(text), e.description);
		}
	}
}
