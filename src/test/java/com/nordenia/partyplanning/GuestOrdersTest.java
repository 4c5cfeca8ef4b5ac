/*
 * Takes two guest orders into one party and checks the party's order count and total in the list.
 * It then deletes Bea's cart by long press and confirmation, and checks that the counts fall to
 * Cal's order alone.
 */
package com.nordenia.partyplanning;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A party's guest orders, taken in the catalog, listed with the party and deleted */
public class GuestOrdersTest extends PartyPlanningTest {

	@Test
	public void guestOrdersListedAndDeleted() throws Exception {
		loginToMain();
		newParty();
		openCatalog();
		takeOrder("Spring Party", "Bea", "Rose Lipstick", "Rose Lipstick", "Night Eyeliner");
		takeOrder("Spring Party", "Cal", "Aloe Day Cream");
		leaveCatalog();
		open("My Parties");
		// Three items from Bea plus one from Cal, worth 26 + 16 = 42.
		assertTrue(screen(), screen().contains("3 Orders, $ 42"));
		app.press("Spring Party");
		// The cart is shown with a date suffix, so its displayed name is looked up once and
		// reused.
		String bea = cart("Bea");
		assertTrue(screen(), screen().contains(bea + ", 3 items, $ 26") && screen().contains(cart("Cal") + ", 1 items, $ 16"));
		longPress(bea);
		app.press(app.application.getString(android.R.string.yes));
		assertFalse(screen(), screen().contains(bea));
		app.press("Back");
		assertTrue(screen(), screen().contains("2 Orders, $ 16"));
	}
}
