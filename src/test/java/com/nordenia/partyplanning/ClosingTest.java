package com.nordenia.partyplanning;

import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.stubs.platform.MessageHandler;
import com.nordenia.stubs.platform.PlatformError;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A party closed with its host's order, through the closing wizard */
public class ClosingTest extends PartyPlanningTest {

	/** Host cart, specials, party info and rewards (a free product), summary with the host's credit, payment; the party is closed */
	@Test
	public void closeParty() throws Exception {
		loginToMain();
		newParty();
		openCatalog();
		takeOrder("Spring Party", "Bea", "Rose Lipstick", "Rose Lipstick", "Night Eyeliner");
		select("Hal");
		addItem("Aloe Day Cream");
		leaveCatalog();
		checkoutBea();
		app.press("Next").press("Next");
		payApproved("Bea Cruz", "4111111111111111");
		app.press("OK");
		app.press("Spring Party").press("Checkout");
		assertTrue(screen(), screen().contains("Aloe Day Cream"));
		app.press("Next").press("Next");
		assertTrue(screen(), screen().contains("Guest orders, 26.00, Host order, 16.00, Outside orders, 0.00, Total sales, 42.00"));
		assertTrue(screen(), screen().contains("Host credit") && screen().contains("Free product"));
		app.press("Next");
		// the free product is picked from the field's suggestions
		app.type("partyplanning_rewards_search_item", "Aloe").press("Aloe Day Cream");
		assertTrue(screen(), screen().contains("0 free items left, Aloe Day Cream, SKN-300"));
		// taken off, it is free to pick again (a step back and on shows the rewards anew)
		app.press("stencil__party_reward_delete");
		assertTrue(screen(), screen().contains("1 free items left"));
		app.back().press("Next");
		app.type("partyplanning_rewards_search_item", "Aloe").press("Aloe Day Cream");
		assertTrue(screen(), screen().contains("0 free items left, Aloe Day Cream, SKN-300"));
		app.press("Next").press("Next");
		payApproved("Hal Host", "5500000000000004");
		app.waitForText("Your order of 17.74 has been placed.").press("OK");
		assertTrue(screen(), screen().contains("View"));
		JSONObject order = party.orders().get(1);
		assertTrue(order.getBoolean("Host"));
		assertEquals(17.74, order.getDouble("Paid"), 0.001);
		assertEquals("SKN-300", order.getJSONArray("Rewards").getJSONObject(0).getString("Sku"));
		assertTrue(party.parties().get(0).getBoolean("Closed"));
	}

	/** A party with no orders is closed with its host's empty order */
	@Test
	public void partyWithNoOrdersIsClosed() throws Exception {
		loginToMain();
		openCatalog();
		leaveCatalog();
		newParty();
		app.press("Spring Party").press("Checkout");
		app.press("Next").press("Next").press("Next");
		// the totals can't be had: after the error the summary doesn't go on to the payment
		MessageHandler totals = app.server.handlers().put("PPGetTotals", m -> { throw new PlatformError(500, "Server Error"); });
		app.press("Next").press("OK").press("Next");
		assertTrue(app.describe(), app.describe().contains("PartyClosingSummaryFragment"));
		app.server.handlers().put("PPGetTotals", totals);
		app.back().press("Next").press("Next");
		// the device turns and back on the payment: its card's form made again doesn't stop the wizard, which starts over
		app.turn().turn();
		app.press("Next").press("Next").press("Next").press("Next").press("Next").press("Finish");
		app.waitForText("Your order of 0.00 has been placed.").press("OK");
		assertTrue(party.parties().get(0).getBoolean("Closed"));
	}

	/** A party with a guest order not paid yet is not ready to be closed */
	@Test
	public void unpaidGuestOrderKeepsPartyOpen() throws Exception {
		loginToMain();
		newParty();
		openCatalog();
		takeOrder("Spring Party", "Bea", "Rose Lipstick");
		leaveCatalog();
		open("My Parties");
		app.press("Spring Party").press("Checkout");
		app.waitForText("This party is not ready to be closed yet.");
		assertFalse(app.top() instanceof PartyClosingActivity);
	}
}
