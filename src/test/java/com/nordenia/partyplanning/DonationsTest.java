package com.nordenia.partyplanning;

import android.widget.AdapterView;

import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;

import org.junit.Test;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Donations and the round-up, chosen at a checkout's summary, are paid and sent with the order */
public class DonationsTest extends PartyPlanningTest {

	@Test
	public void donationAndRoundUp() throws Exception {
		loginToMain();
		newParty();
		openCatalog();
		takeOrder("Spring Party", "Bea", "Rose Lipstick", "Rose Lipstick", "Night Eyeliner");
		leaveCatalog();
		checkoutBea();
		app.press("Next");
		click("networkbuilder__myorder_totals_button");
		app.press("Donations");
		// A donation product must show as exactly one row in the donations list.
		assertEquals("one row a donation product", 1, app.texts().stream().filter(t -> t.equals("Kids Fund")).count());
		// a donation chosen and accepted twice counts once
		tap("Kids Fund");
		// The list is opened again so the same donation is chosen and accepted a second time.
		app.press("OK").press("Donations");
		tap("Kids Fund");
		app.press("OK");
		// Screen texts are joined with ", ", so this checks the 5.00 donation sits right after
		// 38.08 and its "Donations" label.
		assertTrue(screen(), screen().contains("38.08, <Donations>, 5.00"));
		app.press("Donations");
		tap("Kids Fund");
		app.press("Round up");
		// Round up keeps the 5.00 donation and brings the new total to the whole 39.00.
		assertTrue(screen(), screen().contains("Donations, 5.00, New total, 39.00"));
		app.press("OK");
		app.press("Next");
		payApproved("Bea Cruz", "4111111111111111");
		// The amount placed is the rounded-up total, not 38.08.
		app.waitForText("Your order of 39.00 has been placed.");
		org.json.JSONObject order = party.orders().get(0);
		assertEquals("[DON-5 x1]", CheckoutTest.lines(order, "Donations"));
		assertTrue(order.getBoolean("RoundUp"));
		assertEquals(39.00, order.getDouble("Paid"), 0.001);
	}

	/**
	 * The catalogs come while the screen has yet to run what the download loop posted (the start of
	 * each download is seen after its file is in); the donations catalog, once in, is no "Download" tile
	 */
	@Test
	public void catalogsComeInWithNoDownloadTileLeft() throws Exception {
		app.load("partyplanning/data.json");
		app.loginToMain(USER, PIN);
		CatalogsService catalogs = RoboGuice.getInjector(app.application).getInstance(CatalogsService.class);
		// The donations catalog id is null until its feed is in; at most 60 s, then the test fails
		// instead of hanging.
		for (long end = System.currentTimeMillis() + 60000; catalogs.getDonationsCatalogId() == null;) {
			assertTrue("waited for the donations catalog", System.currentTimeMillis() < end);
			FeedServiceSync.getInstance().resumeDownloads();
			Thread.sleep(200);
		}
		// The idle lets the screen run the download starts posted before it, so a stale tile would
		// show now.
		app.waitForText("Party Collection").idle(2000);
		// Only one tile is expected; a leftover "Download" tile for donations would make two.
		assertEquals(app.describe(), 1, ((AdapterView<?>) app.find("gridview")).getAdapter().getCount());
	}
}
