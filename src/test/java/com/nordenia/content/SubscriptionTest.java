package com.nordenia.content;

import com.nordenia.stencil.lib.ui.activity.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** An expired subscription blocks what the code gates and offers the purchase, which stays unpaid */
public class SubscriptionTest extends ContentTest {

	@Test
	public void expiredSubscriptionBlocksDownloadsAndSuggestionsAndTheUnpaidPurchaseChangesNothing() throws Exception {
		expiredLogin();
		open("Messages");
		// Messages still sync with an expired subscription, but catalogs are not downloaded.
		sync("Spring is here");
		open("Catalogs");
		assertFalse("catalogs are not downloaded", app.texts().toString().contains("Spring collection"));

		suggest("More videos, please");
		assertTrue(app.describe(), app.texts().toString().contains("Your subscription has expired."));
		buy("subscription_test ()");
		// No Subscription message and no mail: the unpaid purchase does not lift the block on the
		// suggestion.
		assertTrue(received("Subscription").isEmpty());
		assertEquals("the suggestion was not sent", 0, app.server.mails().size());
	}

	/** Ann, whose subscription ended, logs in */
	private void expiredLogin() throws Exception {
		seed();
		// An expiration date in the past makes the subscription expired at login.
		ann.setExtension("purchaseExpirationDate", "2020-01-01 00:00:00", application, account);
		app.login(EMAIL, PIN);
		app.waitFor(MainActivity.class);
		// back to the app: the main screen is the one resumed last (the harness pauses the screen that
		// opened it after the main screen came up; Android pauses it before)
		app.leave().comeBack();
	}

	private void suggest(String text) {
		open("Messages");
		click("actionbar_right");
		app.type("stencil__suggestions_edit", text);
		app.press("stencil__suggestions_buttonsend");
	}

	/** Chooses a subscription in the purchase dialog and buys it */
	private void buy(String subscription) {
		// The first Purchase opens the dialog; the second buys the chosen subscription, whose
		// label must match the dialog's text exactly.
		app.press("Purchase");
		app.press(subscription);
		app.press("Purchase");
		relayout();
	}
}
