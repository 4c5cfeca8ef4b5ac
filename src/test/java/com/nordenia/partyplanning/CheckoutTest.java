package com.nordenia.partyplanning;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A guest's order checked out through the wizard and paid by card through the Optimal gateway */
public class CheckoutTest extends PartyPlanningTest {

	/** A party with Bea's guest order (2 lipsticks, an eyeliner: 26.00), taken in the catalog */
	private void partyWithGuestOrder() throws Exception {
		loginToMain();
		newParty();
		openCatalog();
		// Two lipsticks at 10.00 and an eyeliner at 6.00 = 26.00.
		takeOrder("Spring Party", "Bea", "Rose Lipstick", "Rose Lipstick", "Night Eyeliner");
		leaveCatalog();
	}

	/** Customer, a special, the summary's totals and a card payment; the order is placed on the platform */
	@Test
	public void checkoutWithSpecialPaidByCard() throws Exception {
		partyWithGuestOrder();
		checkoutBea();
		tap("Aloe Day Cream");
		app.press("Next").press("Next");
		payApproved("Bea Cruz", "4111111111111111");
		app.waitForText("Your order of 43.88 has been placed.");
		JSONObject order = party.orders().get(0);
		// The two lipsticks are sent as one line with quantity 2.
		assertEquals("[EYE-200 x1, LIP-100 x2]", lines(order, "Items"));
		// The special goes in its own list, not among Items.
		assertEquals("[SKN-300 x1]", lines(order, "Specials"));
		assertEquals("bea@example.com", order.getJSONObject("Customer").getString("Email"));
		assertEquals(43.88, order.getDouble("Paid"), 0.001);
		assertEquals("SETTLED", gateway.auths().get(0).getString("status"));
	}

	/** A declined card: the wizard says so and voids, no order is placed; the same card approved next time pays */
	@Test
	public void declinedCardThenApproved() throws Exception {
		partyWithGuestOrder();
		checkoutBea();
		app.press("Next").press("Next");
		card("Bea Cruz", "4111111111111111", "123");
		app.press("Finish");
		// The decline is shown first, then the failed void; both dialogs are dismissed.
		app.waitForText("One or more cards were not authorized.").press("OK");
		app.waitForText("The card authorizations could not be voided.").press("OK");
		assertTrue(party.orders().isEmpty());
		assertEquals("FAILED", gateway.auths().get(0).getString("status"));
		gateway.setApprove(true);
		// Finish again on the same step; no card details are typed anew.
		app.press("Finish");
		app.waitForText("Your order of 33.08 has been placed.");
		assertEquals(33.08, party.orders().get(0).getDouble("Paid"), 0.001);
	}

	/** An address the platform can't verify keeps the wizard on the customer's step */
	@Test
	public void unverifiedAddressStops() throws Exception {
		partyWithGuestOrder();
		guestCheckout();
		fillPerson("Dee", "Moss", "dee@example.com");
		// A four-digit zip is not verified.
		app.type("partyplanning__ship_zip", "7330").press("Next");
		app.waitForText("The zip code 7330 is not valid.").press("OK");
		// Still on the customer's step: the host field is there and the next step's text is not.
		assertTrue(screen(), app.has("partyplanning__host_first_name") && !app.has("Gift at half price"));
	}

	/** The party's host can't be a guest customer of the party */
	@Test
	public void hostIsNoCustomer() throws Exception {
		partyWithGuestOrder();
		guestCheckout();
		app.type("partyplanning__host_first_name", "Hal").press("Search customer").press("Hal Host");
		app.waitForText("The customer cannot be the host of the party.").press("OK");
		// The typed name stays and the e-mail field is left empty.
		assertTrue(screen(), screen().contains("[Hal] #partyplanning__host_first_name") && screen().contains("[(E-mail)]"));
	}

	/** A guest who books a party at the checkout gets it registered and listed as the distributor's party */
	@Test
	public void guestBooksAParty() throws Exception {
		partyWithGuestOrder();
		checkoutBea();
		// Back to the booking step; three Nexts follow instead of two.
		app.press("Back");
		app.type("partyplanning__booking_name", "Bea Party").type("partyplanning__booking_date", "06/01/2026");
		app.press("Next").press("Next").press("Next");
		payApproved("Bea Cruz", "4111111111111111");
		app.waitForText("has been placed.").press("OK");
		assertTrue(screen(), screen().contains("Bea Party") && screen().contains("Bea Cruz"));
		// The booked party is listed after Spring Party, at index 1.
		assertEquals("Bea Party", party.parties().get(1).getString("PartyName"));
	}

	/** The order lines of an order's list: "SKU xQty" */
	static String lines(JSONObject order, String list) throws Exception {
		// Renders lines as "SKU xQty" in list order; a missing list, Sku or Qty throws a
		// JSONException.
		StringBuilder s = new StringBuilder("[");
		for (int i = 0; i < order.getJSONArray(list).length(); i++) {
			JSONObject line = order.getJSONArray(list).getJSONObject(i);
			s.append(i > 0 ? ", " : "").append(line.getString("Sku")).append(" x").append(line.getInt("Qty"));
		}
		return s.append("]").toString();
	}
}
