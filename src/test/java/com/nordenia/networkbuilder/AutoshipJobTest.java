package com.nordenia.networkbuilder;

import android.widget.EditText;

import com.nordenia.stubs.platform.NetworkBuilderMessages;
import com.nordenia.testing.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The distributor edits her autoship from the menu: its shipping address, products, summary and the
 * payment with her saved card; then the checks of the steps and a member without an autoship.
 */
public class AutoshipJobTest extends AppTest {

	@Test
	public void editsMyAutoshipAndPaysWithTheSavedCard() throws Exception {
		// The returned messages show what the company stored, for the checks after paying.
		NetworkBuilderMessages nb = NbApp.login(app);
		NbApp.open(app, "My autoship");
		assertTrue(app.describe(), app.texts().contains("Autoship AS-77 of Ann Lee"));
		// The address is shown upper-cased, as the company holds it.
		assertEquals("12 OAK ST", text("networkbuilder__address1"));
		app.press("Next");
		app.press("limu__add_button"); // two monthly packs
		app.press("Next");
		// The third Next reaches the summary: 2 x 45.00 = 90.00, + 7.20 tax (8%) + 10.00 UPS =
		// 107.20.
		app.press("Next");
		// priced by the company: 2 x 45.00 + 8% CA tax + 10.00 UPS
		assertTrue(app.describe(), app.texts().contains("$ 107.20"));
		// The saved card is shown masked: its first six and last four digits.
		assertEquals("411111******1111", text("networkbuilder__autoship_card"));
		app.press("Pay");

		assertTrue(app.describe(), app.texts().contains("Your autoship has been saved. Order number: AS-77"));
		// The stored autoship holds the new quantity, the summary's total and the saved card's
		// token.
		JSONObject autoship = nb.member("D100").getJSONObject("Autoship");
		assertEquals(2, autoship.getJSONArray("OrderItems").getJSONObject(0).getInt("Qty"));
		assertEquals(107.20, autoship.getJSONObject("OrderTotal").getDouble("TotalAmount"), 0.001);
		assertEquals("PM-ANN-1", autoship.getJSONArray("Cards").getJSONObject(0).getString("Token"));
	}

	@Test
	public void addressAndNewCardChecks() throws Exception {
		NetworkBuilderMessages nb = NbApp.login(app);
		NbApp.open(app, "My autoship");
		// the company can't verify the address
		NbApp.address(app, "networkbuilder__ship_address", "12 Oak St", "Sacramento", null, "958");
		app.press("Next");
		// The company's error comes with its code in front.
		assertTrue(app.describe(), app.texts().contains("3004-The zip code 958 is not valid"));
		app.press("OK");
		NbApp.address(app, "networkbuilder__ship_address", "12 Oak St", "Sacramento", null, "95814");
		app.press("Next");
		app.press("Next");
		app.press("Next");
		// a new card: its fields are checked before anything is sent
		app.press("networkbuilder__autoship__new_card");
		app.type("stencil__payment_credit_card_number", "4111111111111112");
		app.press("Pay");
		assertEquals("Name on card is required.", error("stencil__payment_credit_card_name"));
		assertEquals("Card number is not valid.", error("stencil__payment_credit_card_number"));
		// No order reached the company.
		assertTrue(nb.orders().isEmpty());
	}

	@Test
	public void aMemberWithoutAutoshipIsTold() throws Exception {
		NetworkBuilderMessages nb = NbApp.login(app);
		JSONObject ann = nb.member("D100");
		// Reloading the data without Ann's Autoship leaves her a member with no autoship order.
		ann.remove("Autoship");
		nb.load(new JSONObject().put("members", new JSONArray().put(ann)));
		NbApp.open(app, "My autoship");
		assertTrue(app.describe(), app.texts().contains("The member D100 has no autoship order"));
	}

	private String text(String id) {
		return ((EditText) app.find(id)).getText().toString();
	}

	/**
	 * Null when the field shows no error.
	 */
	private String error(String id) {
		CharSequence error = ((EditText) app.find(id)).getError();
		return error == null ? null : error.toString();
	}
}
