package com.nordenia.partyplanning;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Single orders, taken in the catalog for no party, listed and checked out */
public class SingleOrdersTest extends PartyPlanningTest {

	@Test
	public void singleOrder() throws Exception {
		loginToMain();
		openCatalog();
		takeOrder("Single Orders", "Cy", "Rose Lipstick", "Night Eyeliner");
		leaveCatalog();
		open("Single Orders");
		// Before checkout the row shows the products' amount of $ 16. The checkout total below is
		// 22.28.
		assertTrue(screen(), screen().contains("2 item(s)") && screen().contains("$ 16"));
		app.press(cart("Cy")).press("Checkout");
		fillPerson("Cy", "Dale", "cy@example.com");
		app.press("Next").press("Next").press("Next");
		payApproved("Cy Dale", "4111111111111111");
		app.waitForText("Your order of 22.28 has been placed.").press("OK");
		org.json.JSONObject order = party.orders().get(0);
		assertEquals("SingleOrder", order.getString("OrderType"));
		assertEquals("[EYE-200 x1, LIP-100 x1]", CheckoutTest.lines(order, "Items"));
		// The list row writes the paid amount with a comma between the whole part and the cents.
		assertTrue(screen(), screen().contains(cart("Cy") + ", 2 item(s), $ 22, 28"));
		// The paid cart is missing under "Not synchronized" and shown under "Synchronized".
		app.press("actionbar_right").press("Not synchronized");
		assertFalse(screen(), screen().contains("Cy - "));
		app.press("actionbar_right").press("Synchronized");
		assertTrue(screen(), screen().contains("Cy - "));
	}
}
