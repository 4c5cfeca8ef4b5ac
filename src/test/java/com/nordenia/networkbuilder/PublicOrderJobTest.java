package com.nordenia.networkbuilder;

import com.nordenia.stubs.platform.NetworkBuilderGateways;
import com.nordenia.stubs.platform.NetworkBuilderMessages;
import com.nordenia.testing.AppTest;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A guest makes a cart in a catalog and checks it out as a cash &amp; carry public order: the buyer's
 * information, the summary priced by the company, and the card payment (SmartPayments), first declined.
 */
public class PublicOrderJobTest extends AppTest {

	@Test
	public void aGuestOrdersAndPaysByCard() throws Exception {
		NetworkBuilderMessages nb = NbApp.guest(app);
		NbApp.cartFromCatalog(app, "My cart", "Green Tea");
		app.press("stencil__checkout_background");
		app.type("networkbuilder__distributor_id", "D999").type("networkbuilder__first_name", "Gus").type("networkbuilder__last_name", "Ray")
				.type("networkbuilder__email", "gus@example.com").type("networkbuilder__phone", "9165550500");
		NbApp.address(app, "networkbuilder__bill_address", "3 Bay St", "Davis", "California", "95616");
		// a distributor id the company doesn't know stops the order there
		app.press("Next");
		assertTrue(app.describe(), app.texts().contains("The sponsor ID is not valid."));
		app.press("OK");
		app.type("networkbuilder__distributor_id", "D100");
		app.press("Next");
		app.press("Next");
		// 8.00 + 8% CA tax
		assertTrue(app.describe(), app.texts().contains("Pending payment: 8.64"));
		// the device turns and back: the card's form made again by the system doesn't stop the app, which shows the cart
		app.turn().turn();
		app.press("My cart").press("stencil__checkout_background");
		app.press("Next");
		app.press("Next");
		assertTrue(app.describe(), app.texts().contains("Pending payment: 8.64"));
		app.type("stencil__payment_credit_card_name", "Gus Ray").type("stencil__payment_credit_card_number", "4111111111111111")
				.type("stencil__payment_verification", "123");
		NbApp.choose(app, "stencil__payment_exp_date", "Done");
		NbApp.choose(app, "stencil__payment_card_type", "Visa");
		app.type("cashcarry__order_card_credit_amount_popup", "8.64");
		app.press("Pay");
		assertTrue(app.describe(), app.texts().contains("Declined"));
		app.press("OK");
		assertTrue(nb.orders().isEmpty());

		NetworkBuilderGateways.approve(app.server, true);
		// the total split over two cards: each is paid
		app.type("cashcarry__order_card_credit_amount_popup", "4.00").press("cashcarry__payment_new_card");
		app.type("cashcarry__order_card_credit_amount_popup@2", "4.64").type("stencil__payment_credit_card_name@2", "Gus Ray")
				.type("stencil__payment_credit_card_number@2", "5500000000000004").type("stencil__payment_verification@2", "123");
		NbApp.choose(app, "stencil__payment_exp_date@2", "Done");
		NbApp.choose(app, "stencil__payment_card_type@2", "MasterCard");
		app.press("Pay");
		assertTrue(app.describe(), app.texts().contains("Your order of 8.64 has been placed. Order number: CC1001"));
		assertEquals("[4111111111111111 4.0, 5500000000000004 4.64]", NetworkBuilderGateways.captures(app.server).toString());
		JSONObject order = nb.orders().get(0);
		assertEquals("CCSubmitOrder", order.getString("MessageType"));
		assertEquals("D100", order.getJSONObject("Order").getString("SponsorID"));
		assertEquals("DAVIS", order.getJSONObject("Consumer").getJSONObject("BillAddress").getString("City"));
	}
}
