package com.nordenia.networkbuilder;

import android.database.Cursor;
import android.widget.EditText;

import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stubs.platform.NetworkBuilderGateways;
import com.nordenia.stubs.platform.NetworkBuilderMessages;
import com.nordenia.testing.AppTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The distributor places her own order to the company from a cart of hers (the order table's
 * checkout, on a tablet): ship-to found by her member id, summary priced by the company, saved card; then
 * the checks of the ship-to and payment steps, reached from the menu's My order.
 */
public class MyOrderJobTest extends AppTest {

	@Test
	@Config(qualifiers = NbApp.TABLET)
	public void placesMyOrderFromACart() throws Exception {
		NetworkBuilderMessages nb = NbApp.login(app);
		// Type order 1 makes the cart her own order: 3 x 4.50 + 2 x 6.00 = 25.50.
		NbApp.cart(app, "500001", "Bars for me", 1, new String[] { "BAR-5", "Protein Bar", "3", "4.50" },
				new String[] { "TEA-7", "Green Tea", "2", "6.00" });
		NbApp.open(app, "Orders");
		app.press("Checkout");
		// the ship-to is hers, found by her member id
		assertEquals("12 OAK ST", text("networkbuilder__address1"));
		NbApp.choose(app, "stencil__myorder_personal_shipping_method", "FedEx 2nd Day");
		app.press("Next");
		app.press("Next");
		// 25.50 + 2.04 tax (8%) + 20.00 FedEx = 47.54.
		app.press("Finish");

		// 25.50 + 8% CA tax + 20.00 FedEx
		assertTrue(app.describe(), app.texts().contains("Your order of 47.54 has been placed. Order number: SO1001"));
		JSONObject order = nb.orders().get(0);
		assertEquals("SubmitOrder", order.getString("MessageType"));
		// Her member id is sent as the order's CorporateID.
		assertEquals("D100", order.getJSONObject("Order").getString("CorporateID"));
		// The order pays with the token of her saved card.
		assertEquals("PM-ANN-1", order.getJSONObject("Payment").getJSONArray("Cards").getJSONObject(0).getString("Token"));
		// the cart is closed on the device
		Cursor cart = new ContentUriCarts(app.application).query(new String[] { "sincronized" }, "cart_id=?", new String[] { "500001" }, null);
		// sincronized 1 marks the cart closed.
		assertTrue(cart.moveToFirst());
		assertEquals(1, cart.getInt(0));
		cart.close();
	}

	@Test
	public void shipToChecks() throws Exception {
		NetworkBuilderMessages nb = NbApp.login(app);
		NbApp.open(app, "My order");
		// no product chosen: the order can't go on
		app.press("Next");
		assertTrue(app.describe().contains("ProductsFragment"));
		// Clicks the add view itself, which lies inside a list row.
		NbApp.click(app, "linearLayoutAddItem");
		app.press("Next");
		// a member the company doesn't know
		app.press("Clear customer");
		// An id the company has no member for.
		app.type("networkbuilder__member_id", "X9");
		app.press("Search customer");
		assertTrue(app.describe(), app.texts().contains("No customer was found."));
		app.press("OK");
		// empty fields are refused with their messages
		app.press("Next");
		assertEquals("The first name is required.", error("networkbuilder__first_name"));
		assertEquals("Please select a shipping method.", error("stencil__myorder_personal_shipping_method"));
		assertEquals("Address is required.", error("networkbuilder__address1"));
		// an address the company can't verify
		app.type("networkbuilder__first_name", "Ann").type("networkbuilder__last_name", "Lee").type("networkbuilder__email", "ann@example.com")
				.type("networkbuilder__phone", "9165550100");
		NbApp.choose(app, "stencil__myorder_personal_shipping_method", "UPS Ground");
		// A zip with a hyphen is refused by the company.
		NbApp.address(app, "networkbuilder__ship_address", "12 Oak St", "Sacramento", "California", "95-814");
		app.press("Next");
		assertTrue(app.describe(), app.texts().contains("3004-The zip code 95-814 is not valid"));
		assertTrue(nb.orders().isEmpty());
	}

	@Test
	public void paysWithANewCardOnceTheGatewayTakesIt() throws Exception {
		NetworkBuilderMessages nb = NbApp.login(app);
		NbApp.open(app, "My order");
		NbApp.click(app, "linearLayoutAddItem");
		app.press("Next");
		NbApp.choose(app, "stencil__myorder_personal_shipping_method", "UPS Ground");
		app.press("Next");
		app.press("Next");
		app.press("networkbuilder__payment__new_card");
		app.type("stencil__payment_credit_card_name", "Ann Lee").type("stencil__payment_credit_card_number", "5555555555554444")
				.type("stencil__payment_verification", "321");
		NbApp.choose(app, "stencil__payment_exp_date", "Done");
		NbApp.choose(app, "stencil__payment_card_type", "MasterCard");
		// the card gateway declines it: nothing is ordered
		app.press("Finish");
		assertTrue(app.describe(), app.texts().contains("The card could not be registered."));
		app.press("OK");
		assertTrue(nb.orders().isEmpty());
		// once the gateway takes it, the order goes with the new card's token, saved for her next orders
		NetworkBuilderGateways.approve(app.server, true);
		// The same filled form is sent again.
		app.press("Finish");
		assertTrue(app.describe(), app.texts().contains("Your order of 14.86 has been placed. Order number: SO1001"));
		// The new card is added after her saved one.
		assertEquals(2, nb.member("D100").getJSONArray("Cards").length());
		assertEquals("555555******4444", nb.member("D100").getJSONArray("Cards").getJSONObject(1).getString("Number"));
	}

	private String text(String id) {
		return ((EditText) app.find(id)).getText().toString();
	}

	private String error(String id) {
		CharSequence error = ((EditText) app.find(id)).getError();
		return error == null ? null : error.toString();
	}
}
