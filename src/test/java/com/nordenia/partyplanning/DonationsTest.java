package com.nordenia.partyplanning;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 41: donations and the round-up, chosen at a checkout's summary, are paid and sent with the order */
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
		assertEquals("one row a donation product", 1, app.texts().stream().filter(t -> t.equals("Kids Fund")).count());
		tap("Kids Fund");
		app.press("Round up");
		assertTrue(screen(), screen().contains("Donations, 5.00, New total, 39.00"));
		app.press("OK");
		app.press("Next");
		payApproved("Bea Cruz", "4111111111111111");
		app.waitForText("Your order of 39.00 has been placed.");
		org.json.JSONObject order = party.orders().get(0);
		assertEquals("[DON-5 x1]", CheckoutTest.lines(order, "Donations"));
		assertTrue(order.getBoolean("RoundUp"));
		assertEquals(39.00, order.getDouble("Paid"), 0.001);
	}
}
